/*
 * Holds one playlist track's fixed fields: AudioPlayer shows the title in the grid, downloads from
 * location, and puts the description or location into its info dialog.
 */
package com.Quatatix.DJAlokSongFF577;

/**
 * One track of a playlist.
 */
public class AudioItem {
    /**
     * The track's URL.
     */
    public final String location;
    public final String title;
    public final String description;
    public final String type;

    public AudioItem(String location, String title, String description, String type) {
        this.location = location;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}
