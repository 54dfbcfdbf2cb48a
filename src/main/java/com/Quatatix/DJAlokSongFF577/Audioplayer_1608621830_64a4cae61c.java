package com.Quatatix.DJAlokSongFF577;

/**
 * The player screen with its own pieces ItemDownloadListener, ItemInfoCallback, ItemShowRunnable
 * and InfoFailureRunnable.
 */
public class Audioplayer_1608621830_64a4cae61c extends AudioPlayer {
    /**
     * The message that the download listener recorded.
     */
    String videoId;

    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoGenre;
    String infoDescription;
    boolean infoReady;

    @Override
    Downloader.DownloadListener newDownloadListener(AudioItem item) {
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
        return lines(infoTitle, infoArtist, infoAlbum, infoYear, infoGenre, infoDescription);
    }

    @Override
    boolean isInfoShowing() {
        return infoReady;
    }

    @Override
    String downloadMessage() {
        return videoId;
    }

    @Override
    void clearFields() {
        super.clearFields();
        infoReady = false;
    }
}
