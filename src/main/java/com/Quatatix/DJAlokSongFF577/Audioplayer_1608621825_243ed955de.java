package com.Quatatix.DJAlokSongFF577;

/**
 * The player screen with its own pieces Audioplayer_1608621825_243ed955de$16 to $19.
 */
public class Audioplayer_1608621825_243ed955de extends AudioPlayer {
    /**
     * The message that the download listener recorded.
     */
    String redirectLocation;

    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoLocation;
    boolean infoAvailable;

    @Override
    Downloader.DownloadListener newDownloadListener(AudioItem item) {
        return new Audioplayer_1608621825_243ed955de$16(this, item);
    }

    @Override
    InfoCallback newInfoCallback(AudioItem item) {
        return new Audioplayer_1608621825_243ed955de$17(this, item);
    }

    @Override
    Runnable newInfoShowRunnable(AudioItem item) {
        return new Audioplayer_1608621825_243ed955de$18(this, item);
    }

    @Override
    Runnable newInfoFailureRunnable() {
        return new Audioplayer_1608621825_243ed955de$19(this);
    }

    @Override
    String infoText() {
        return lines(infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoLocation);
    }

    @Override
    boolean isInfoShowing() {
        return infoAvailable;
    }

    @Override
    String downloadMessage() {
        return redirectLocation;
    }

    @Override
    void clearFields() {
        super.clearFields();
        infoAvailable = false;
    }
}
