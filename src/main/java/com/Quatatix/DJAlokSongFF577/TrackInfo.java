/*
 * Reads the artist, album, genre and year tags of a local audio file once, at construction, with
 * MediaMetadataRetriever.
 */
package com.Quatatix.DJAlokSongFF577;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * The tags of an audio file. Reading a file that can't be read throws a RuntimeException.
 */
public class TrackInfo {
    public final String artist;
    public final String album;
    public final String genre;
    public final String year;

    public TrackInfo(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            // extractMetadata returns null for a tag the file lacks, so any of these fields may be
            // null.
            artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
