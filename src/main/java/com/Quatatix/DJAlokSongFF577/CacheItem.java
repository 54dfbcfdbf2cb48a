/*
 * Holds one remote file's URL, local path, download status and progress. A new item starts READY
 * with an empty path.
 */
package com.Quatatix.DJAlokSongFF577;

/**
 * One remote file tracked by an AudioCacheMap.
 */
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public final String url;
    public String path = "";
    public Status status = Status.READY;
    public int progress;
    public boolean completed;

    public CacheItem(String url) {
        this.url = url;
    }

    public static CacheItem empty() {
        return new CacheItem("");
    }
}
