/*
 * Supplies the player screen's per-item callbacks by overriding four factory methods from
 * AudioPlayer, and each object they return holds this screen and writes into its fields.
 * ItemInfoCallback and ItemShowRunnable take the same path: they close dialog 3, reset the fields,
 * fill the six info strings, set infoReady and open dialog 2. infoText and isInfoShowing then read
 * those fields back. ItemDownloadListener forwards load results and keeps the last cancel or error
 * message for downloadMessage. InfoFailureRunnable takes the other branch: it closes dialog 3 and
 * shows a toast, leaving the fields untouched.
 */
package com.Quatatix.DJAlokSongFF577;

import android.widget.Toast;

/**
 * The player screen with its own pieces ItemDownloadListener, ItemInfoCallback, ItemShowRunnable
 * and InfoFailureRunnable.
 */
public class Audioplayer_1608621830_64a4cae61c extends AudioPlayer {
    /**
     * The message that the download listener recorded.
     */
    String errorMessage;

    /**
     * The six info strings are read by infoText in this order, and in this class only the two info
     * paths write them.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoGenre;
    String infoDescription;
    /**
     * Set to true only after an info path has filled every field. It goes back to false in
     * clearFields, and isInfoShowing reports it.
     */
    boolean infoReady;

    @Override
    Downloader.DownloadListener newDownloadListener(AudioItem item) {
        // Each listener keeps the item it was made for, so a result that arrives later is still
        // passed on with the right item.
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
        // The text follows the order title, artist, album, year, genre, description, and any field
        // set to an empty string goes in as it is.
        return lines(infoTitle, infoArtist, infoAlbum, infoYear, infoGenre, infoDescription);
    }

    @Override
    boolean isInfoShowing() {
        return infoReady;
    }

    @Override
    String downloadMessage() {
        // Null until some listener receives a cancelled or error status, and each later status
        // with one of those codes overwrites it.
        return errorMessage;
    }

    @Override
    void clearFields() {
        // The superclass reset runs first, then infoReady is cleared, so isInfoShowing stays false
        // until an info path finishes refilling the fields.
        super.clearFields();
        infoReady = false;
    }

    /**
     * Forwards the load result for one item to its owner and records the message for certain status
     * codes.
     */
    static final class ItemDownloadListener implements Downloader.DownloadListener {
        final Audioplayer_1608621830_64a4cae61c owner;
        final AudioItem item;

        ItemDownloadListener(Audioplayer_1608621830_64a4cae61c owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onLoaded(LoadResult loadResult) {
            // The result goes to the owner unchanged, paired with the item this listener was
            // created for.
            this.owner.onDownloadFinished(this.item, loadResult);
        }

        @Override
        public final void onStatus(String message, int code) {
            // Only codes STATUS_CANCELLED and STATUS_ERROR store the message; every other code is
            // ignored.
            if ((code == Downloader.STATUS_CANCELLED) || (code == Downloader.STATUS_ERROR)) {
                this.owner.errorMessage = message;
            }
        }
    }

    /**
     * Fills the owner's info fields for one item from fetched track info, then replaces dialog 3 with
     * dialog 2.
     */
    static final class ItemInfoCallback implements InfoCallback {
        final Audioplayer_1608621830_64a4cae61c owner;
        final AudioItem item;

        ItemInfoCallback(Audioplayer_1608621830_64a4cae61c owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            this.owner.removeDialog(3);
            // clearFields also drops infoReady, so isInfoShowing reports false while the fields
            // below are being replaced.
            this.owner.clearFields();
            this.owner.infoTitle = this.item.title;
            // With no track info, the artist, album and year fields become empty strings instead of
            // null.
            if (trackInfo != null) {
                this.owner.infoArtist = trackInfo.artist;
                this.owner.infoAlbum = trackInfo.album;
                this.owner.infoYear = trackInfo.year;
            } else {
                this.owner.infoArtist = "";
                this.owner.infoAlbum = "";
                this.owner.infoYear = "";
            }
            // Genre is always cleared, even when track info is present.
            this.owner.infoGenre = "";
            this.owner.infoDescription = this.item.description;
            this.owner.registerIntents();
            // infoReady is set before unlockScreenRotation runs and before dialog 2 is shown.
            this.owner.infoReady = true;
            this.owner.unlockScreenRotation();
            this.owner.showDialog(2);
        }
    }

    /**
     * Shows dialog 2 with only the item's title and description, and every other info field empty.
     * unlockScreenRotation runs here before the fields are filled.
     */
    static final class ItemShowRunnable implements Runnable {
        final Audioplayer_1608621830_64a4cae61c owner;
        final AudioItem item;

        ItemShowRunnable(Audioplayer_1608621830_64a4cae61c owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void run() {
            this.owner.removeDialog(3);
            // Same steps as ItemInfoCallback, with every track-info field set to an empty string.
            this.owner.clearFields();
            this.owner.unlockScreenRotation();
            this.owner.infoTitle = this.item.title;
            this.owner.infoArtist = "";
            this.owner.infoAlbum = "";
            this.owner.infoYear = "";
            this.owner.infoGenre = "";
            this.owner.infoDescription = this.item.description;
            this.owner.registerIntents();
            this.owner.infoReady = true;
            this.owner.showDialog(2);
        }
    }

    /**
     * Closes dialog 3 and shows a long toast instead of the info dialog.
     */
    static final class InfoFailureRunnable implements Runnable {
        final Audioplayer_1608621830_64a4cae61c owner;

        InfoFailureRunnable(Audioplayer_1608621830_64a4cae61c owner) {
            this.owner = owner;
        }

        @Override
        public final void run() {
            this.owner.removeDialog(3);
            // The owning screen serves as the Context for the toast, and the message comes from a
            // string resource.
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
