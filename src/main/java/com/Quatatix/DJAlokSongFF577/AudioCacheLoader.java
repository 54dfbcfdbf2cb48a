/*
 * Runs on the IntentService worker thread and reads the JSON cache file named by the request from
 * the app's files folder. It registers the resulting map with AudioCacheService under the same
 * name and reports LOADED, FILE_NOT_FOUND or ERROR as a local broadcast carrying the request's
 * extras.
 */
package com.Quatatix.DJAlokSongFF577;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Loads the cache map saved in EXTRA_FILENAME and registers it under that name.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST_PREFIX = "com.Quatatix.DJAlokSongFF577.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        File file = getFileStreamPath(filename);
        String result = "LOADED";
        try {
            if (file.exists()) {
                AudioCacheService.registerCache(filename, AudioCacheMap.readFrom(file));
            } else {
                result = "FILE_NOT_FOUND";
            }
        } catch (IOException e) {
            result = "ERROR";
        }
        // The result word is appended to the prefix, so listeners filter on the full action; a
        // missing or unreadable file registers nothing.
        AudioCacheSaver.broadcast(this, BROADCAST_PREFIX + result, intent);
    }
}
