/*
 * Turns one AudioCacheApi download request into exactly one LoadResult for a listener. start
 * registers for four service broadcasts and only then asks the cache to download. onReceive
 * filters those broadcasts by this URL. A DOWNLOADED or ALREADY_IN_CACHE reply yields the cached
 * path. A CANCELLED status or a refused request yields an onStatus call and a null path, while an
 * ERROR status arms the next ERROR broadcast to end with its message, and every ending unregisters
 * the receiver.
 */
package com.Quatatix.DJAlokSongFF577;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Gets one track's file through AudioCacheService and follows the service's broadcasts for its
 * URL until the file is there or the download failed.
 */
public class Downloader extends BroadcastReceiver {
    public interface DownloadListener {
        /**
         * Called once, with the local path or a failure.
         */
        void onLoaded(LoadResult result);

        /**
         * Called with a message and STATUS_ERROR or STATUS_CANCELLED.
         */
        void onStatus(String message, int code);
    }

    static final int STATUS_ERROR = -1;
    static final int STATUS_CANCELLED = -3;

    private final Context context;
    private final AudioCacheApi cache;
    private final String url;
    private final DownloadListener listener;
    /**
     * Set when the URL's status became ERROR; the service's ERROR broadcast with the message
     * follows.
     */
    private boolean failed;

    public Downloader(Context context, AudioCacheApi cache, String url, DownloadListener listener) {
        this.context = context;
        this.cache = cache;
        this.url = url;
        this.listener = listener;
    }

    public void start() {
        IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_DOWNLOADED);
        filter.addAction(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
        filter.addAction(AudioCacheService.BROADCAST_STATUS_CHANGE);
        filter.addAction(AudioCacheService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
        // A false return, e.g. while offline, ends the download at once with an error naming the
        // URL, and finish unregisters the receiver that was just registered.
        if (!cache.download(url)) {
            finish(context.getString(R.string.unable_to_download, url), STATUS_ERROR);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (AudioCacheService.BROADCAST_DOWNLOADED.equals(action)
                || AudioCacheService.BROADCAST_ALREADY_IN_CACHE.equals(action)) {
            // Completion broadcasts name the URL in EXTRA_FROM_URI and status changes name it in
            // EXTRA_FILE; broadcasts for other URLs are ignored.
            if (url.equals(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI))) {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
                listener.onLoaded(new LoadResult(cache.getPath(url)));
            }
        } else if (AudioCacheService.BROADCAST_STATUS_CHANGE.equals(action)) {
            if (url.equals(intent.getStringExtra(AudioCacheService.EXTRA_FILE))) {
                String status = intent.getStringExtra(AudioCacheService.EXTRA_STATUS);
                // Each status change for this URL overwrites the flag, so a later non-ERROR status
                // disarms it again.
                failed = CacheItem.Status.ERROR.name().equals(status);
                if (CacheItem.Status.CANCELLED.name().equals(status)) {
                    finish(status, STATUS_CANCELLED);
                }
            }
        } else if (failed) {
            finish(intent.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE), STATUS_ERROR);
        }
    }

    /**
     * Reports the message and code before the null-path LoadResult, so the listener learns the
     * reason before the empty result.
     */
    private void finish(String message, int code) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
        listener.onStatus(message, code);
        listener.onLoaded(new LoadResult(null));
    }
}
