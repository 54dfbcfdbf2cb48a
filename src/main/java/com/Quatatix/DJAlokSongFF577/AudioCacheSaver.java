/*
 * Runs as a foreground IntentService. Each request names a cache file, and the map
 * AudioCacheService has registered under that name is written there as JSON. The outcome goes out
 * as a local broadcast ending in SAVED or ERROR that repeats the request's extras.
 * AudioCacheUpdater reuses its notification and broadcast helpers.
 */
package com.Quatatix.DJAlokSongFF577;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the cache map registered under EXTRA_FILENAME to that file in the app's files folder.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // AudioCacheService starts this in the foreground.
        startForeground(R.id.audio_save_notification, savingNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        // ERROR stays the result when no map is registered under the name or when the write
        // throws.
        String result = "ERROR";
        try {
            if (cache != null) {
                cache.writeTo(getFileStreamPath(filename));
                result = "SAVED";
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        broadcast(this, "com.Quatatix.DJAlokSongFF577.AudioCacheSaver.broadcast." + result, intent);
    }

    /**
     * The notification of a cache service that runs in the foreground.
     */
    static Notification savingNotification(Context context) {
        // Posted on the audio_cache channel, with the saving text as its title; AudioCacheUpdater
        // shows it under the same notification id.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build();
    }

    /**
     * Sends a local broadcast that echoes the request's extras.
     */
    static void broadcast(Context context, String action, Intent request) {
        Intent intent = new Intent(action);
        // The default category lets the broadcast match filters that add CATEGORY_DEFAULT, as
        // AudioPlayer's filter does.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request's extras lets a receiver tell which file or key the result belongs
        // to.
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
