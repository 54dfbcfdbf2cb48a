/*
 * Handles SET_DOWNLOADED requests for a named cache file. It takes the map registered under that
 * name, or else reads the file, or else starts an empty map, then sets the key's path, marks it
 * complete and downloaded, and writes the whole map back. It then broadcasts SAVED with the
 * resulting path, or ERROR; requests with any other action are ignored.
 */
package com.Quatatix.DJAlokSongFF577;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Marks a finished download complete in a cache file other than the current one, and saves
 * that file.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String ACTION_SET_DOWNLOADED = "com.Quatatix.DJAlokSongFF577.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST_PREFIX = "com.Quatatix.DJAlokSongFF577.AudioCacheUpdater.broadcast.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // AudioCacheService starts this in the foreground.
        startForeground(R.id.audio_save_notification, AudioCacheSaver.savingNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
        File file = getFileStreamPath(filename);
        Intent result = new Intent(intent);
        String action = "SAVED";
        try {
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                // A map read or created here is not registered, so the change reaches only the
                // file.
                cache = file.exists() ? AudioCacheMap.readFrom(file) : new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            }
            // The path is set before completion so that setCompleted renames this file to the
            // key's final path.
            cache.setPath(key, intent.getStringExtra(AudioCacheService.EXTRA_PATH));
            cache.setCompleted(key, true);
            cache.setStatus(key, CacheItem.Status.DOWNLOADED);
            cache.writeTo(file);
            // Replaces the request's path extra with the stored path: the final path when the
            // rename succeeded, otherwise the path that was given.
            result.putExtra(AudioCacheService.EXTRA_PATH, cache.getPath(key));
        } catch (IOException e) {
            action = "ERROR";
        }
        AudioCacheSaver.broadcast(this, BROADCAST_PREFIX + action, result);
    }
}
