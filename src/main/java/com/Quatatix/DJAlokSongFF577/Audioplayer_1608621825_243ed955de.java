/*
 * Replaces the player screen's info and download pieces with its own, which write a separate set
 * of fields. Its download listener stores the message in errorMessage, and its info pieces fill
 * the info fields, including the track's location, and set infoAvailable. The overridden infoText,
 * isInfoShowing and downloadMessage read those fields, so the base class's dialog 2, state saving
 * and failure toast use them while the base track fields stay empty. clearFields still runs the
 * base reset and then clears infoAvailable.
 */
package com.Quatatix.DJAlokSongFF577;

import android.widget.Toast;

/**
 * The player screen with its own pieces ItemDownloadListener, ItemInfoCallback, ItemShowRunnable
 * and InfoFailureRunnable.
 */
public class Audioplayer_1608621825_243ed955de extends AudioPlayer {
    /**
     * The message that the download listener recorded.
     */
    String errorMessage;

    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoLocation;
    /**
     * True from the moment an info piece fills the fields until dialog 2 is dismissed;
     * onSaveInstanceState reads it through isInfoShowing.
     */
    boolean infoAvailable;

    @Override
    Downloader.DownloadListener newDownloadListener(AudioItem item) {
        // Hands out this class's listener, so the error lands in errorMessage instead of the base
        // lastError.
        return new ItemDownloadListener(this, item);
    }

    @Override
    InfoCallback newInfoCallback(AudioItem item) {
        return new ItemInfoCallback(this, item);
    }

    @Override
    Runnable newInfoShowRunnable(AudioItem item) {
        return new ItemShowRunnable(this, item);
    }

    @Override
    Runnable newInfoFailureRunnable() {
        return new InfoFailureRunnable(this);
    }

    @Override
    String infoText() {
        // Lines follow the order title, artist, album, genre, comment, location; lines drops empty
        // ones, so a track with no file info shows its title, description-free, and its URL.
        return lines(infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoLocation);
    }

    @Override
    boolean isInfoShowing() {
        return infoAvailable;
    }

    @Override
    String downloadMessage() {
        return errorMessage;
    }

    @Override
    void clearFields() {
        // The base reset empties only the base fields and removes dialog 2; the info fields keep
        // their values until the next piece overwrites all of them.
        super.clearFields();
        infoAvailable = false;
    }

    /**
     * Keeps the track with the listener so onLoaded can report which one finished.
     */
    static final class ItemDownloadListener implements Downloader.DownloadListener
    {
        final Audioplayer_1608621825_243ed955de owner;
        final AudioItem item;

        ItemDownloadListener(Audioplayer_1608621825_243ed955de owner, AudioItem item)
        {
            super();
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onLoaded(LoadResult result)
        {
            owner.onDownloadFinished(item, result);
        }

        @Override
        public final void onStatus(String message, int code)
        {
            // Only codes STATUS_CANCELLED and STATUS_ERROR store the message. Any other code leaves
            // errorMessage unchanged.
            if (code == Downloader.STATUS_CANCELLED || code == Downloader.STATUS_ERROR)
            {
                owner.errorMessage = message;
            }
        }
    }

    /**
     * Called on the UI thread once showInfo has read the file.
     */
    static final class ItemInfoCallback implements InfoCallback
    {
        final Audioplayer_1608621825_243ed955de owner;
        final AudioItem item;

        ItemInfoCallback(Audioplayer_1608621825_243ed955de owner, AudioItem item)
        {
            super();
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo)
        {
            // Dialog 3 is removed first, and dialog 2 is shown only after the fields are filled and
            // infoAvailable is set.
            owner.removeDialog(3);
            // This calls the override, so infoAvailable is reset here too before being set again
            // below.
            owner.clearFields();
            owner.infoTitle = item.title;
            // A null trackInfo leaves artist, album and genre blank. The comment is always cleared.
            if (trackInfo != null)
            {
                owner.infoArtist = trackInfo.artist;
                owner.infoAlbum = trackInfo.album;
                owner.infoGenre = trackInfo.genre;
            } else
            {
                owner.infoArtist = "";
                owner.infoAlbum = "";
                owner.infoGenre = "";
            }
            owner.infoComment = "";
            // The track's URL becomes the dialog's last line.
            owner.infoLocation = item.location;
            owner.registerIntents();
            // Set before showDialog, so isInfoShowing already holds while the dialog is up.
            owner.infoAvailable = true;
            owner.unlockScreenRotation();
            owner.showDialog(2);
        }
    }

    /**
     * Used when the track has no cached file, so no TrackInfo is read.
     */
    static final class ItemShowRunnable implements Runnable
    {
        final Audioplayer_1608621825_243ed955de owner;
        final AudioItem item;
        ItemShowRunnable(Audioplayer_1608621825_243ed955de owner, AudioItem item)
        {
            super();
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void run()
        {
            // Fills only the title and location from the item. Artist, album, genre and comment are
            // blanked before dialog 2 is shown.
            owner.removeDialog(3);
            owner.clearFields();
            owner.unlockScreenRotation();
            owner.infoTitle = item.title;
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
            owner.infoComment = "";
            owner.infoLocation = item.location;
            owner.registerIntents();
            owner.infoAvailable = true;
            owner.showDialog(2);
        }
    }

    /**
     * Unlike the other two info pieces it leaves rotation locked; showInfo unlocks it after
     * running this.
     */
    static final class InfoFailureRunnable implements Runnable
    {
        final Audioplayer_1608621825_243ed955de owner;

        InfoFailureRunnable(Audioplayer_1608621825_243ed955de owner)
        {
            super();
            this.owner = owner;
        }

        @Override
        public final void run()
        {
            // Removes dialog 3 and shows a long toast instead of the info dialog.
            owner.removeDialog(3);
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
