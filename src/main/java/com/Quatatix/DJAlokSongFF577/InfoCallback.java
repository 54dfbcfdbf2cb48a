/*
 * Callback that delivers a TrackInfo once an audio file's tags have been read.
 */
package com.Quatatix.DJAlokSongFF577;

/**
 * Receives the track info read from a file.
 */
public interface InfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
