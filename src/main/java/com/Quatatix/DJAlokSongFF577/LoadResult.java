/*
 * Immutable holder for a download's outcome, handed to DownloadListener.onLoaded exactly once.
 */
package com.Quatatix.DJAlokSongFF577;

/**
 * The outcome of a Downloader: the track's local path, or null when it failed.
 */
public class LoadResult {
    public final String path;

    LoadResult(String path) {
        this.path = path;
    }
}
