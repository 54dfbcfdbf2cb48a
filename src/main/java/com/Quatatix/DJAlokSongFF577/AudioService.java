/*
 * Plays one local audio file at a time. Each start request releases any previous MediaPlayer,
 * prepares the file at EXTRA_PATH synchronously and starts it. The service then runs in the
 * foreground with a notification showing EXTRA_TITLE and the title of the playlist last reported
 * through onPlaylistLoaded or onPlaylistExpanded. It cannot be bound, and the system does not
 * restart it after killing it.
 */
package com.Quatatix.DJAlokSongFF577;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Plays a track's local file. The playlist services tell it the playlist it plays from, which its
 * playing notification names.
 */
public class AudioService extends Service {
    static final String EXTRA_PATH = "com.Quatatix.DJAlokSongFF577.AudioService.extra.PATH";
    static final String EXTRA_TITLE = "com.Quatatix.DJAlokSongFF577.AudioService.extra.TITLE";

    /**
     * Static so it can be set without a service instance; volatile so a write from another thread
     * is seen by onStartCommand, which reads it once into a local.
     */
    private static volatile Playlist playlist;

    MediaPlayer player;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Notification channels exist from Android O on; this id matches the one the playback
        // notification uses.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel("audio_playback", getString(R.string.audio_playback_notification_channel),
                            NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only one player lives at a time; starting a new track stops and frees the previous one.
        if (player != null) {
            player.release();
        }
        player = new MediaPlayer();
        try {
            player.setDataSource(intent.getStringExtra(EXTRA_PATH));
            // prepare blocks until the file is ready, on the thread that delivers start commands.
            player.prepare();
            player.start();
        } catch (IOException e) {
            e.printStackTrace();
            stopSelf();
            return START_NOT_STICKY;
        }
        Playlist current = playlist;
        startForeground(R.id.audio_playback_notification,
                new NotificationCompat.Builder(this, "audio_playback")
                        .setSmallIcon(android.R.drawable.ic_media_play)
                        .setContentTitle(intent.getStringExtra(EXTRA_TITLE))
                        .setContentText(current != null ? current.title : "")
                        .build());
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (player != null) {
            player.release();
        }
        super.onDestroy();
    }
}
