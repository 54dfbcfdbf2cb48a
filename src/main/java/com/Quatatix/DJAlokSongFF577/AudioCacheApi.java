/*
 * Declares the calls that AudioCacheService serves to a bound client: tracking, downloading,
 * cancelling and deleting a URL's file, reading its cache item, paths and completion, and writing
 * progress, status and completion back. AudioPlayer calls openCache with its cache file name as
 * soon as the binding connects, before any isCached, getPath or download call.
 */
package com.Quatatix.DJAlokSongFF577;

import android.app.PendingIntent;

/**
 * What AudioCacheService offers a bound client.
 */
public interface AudioCacheApi {
    boolean isTracked(String fromUri);

    void openCache(String filename);

    boolean download(String fromUri);

    boolean download(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent);

    void cancelDownload(String fromUri);

    boolean deleteDownload(String fromUri);

    CacheItem getItem(String fromUri);

    boolean isCached(String fromUri);

    String getPath(String fromUri);

    String getFinalPath(String fromUri);

    String getDirectory();

    void setProgress(String fromUri, int progress);

    void setProgress(String fromUri, int progress, CacheItem.Status status);

    void setStatus(String fromUri, CacheItem.Status status);

    void setCompleted(String fromUri, boolean completed);

    void mergeAndDeleteFile(String filename);
}
