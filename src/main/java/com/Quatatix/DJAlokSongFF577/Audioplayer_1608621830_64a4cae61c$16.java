package com.Quatatix.DJAlokSongFF577;

/**
 * Forwards the load result for one item to its owner and records the video id for certain status
 * codes.
 */
final class ItemDownloadListener implements Downloader.DownloadListener {
    final Audioplayer_1608621830_64a4cae61c owner;
    final AudioItem item;

    ItemDownloadListener(Audioplayer_1608621830_64a4cae61c audioPlayer, AudioItem aItem) {
        this.owner = audioPlayer;
        this.item = aItem;
    }

    @Override
    public final void onLoaded(LoadResult paramLoadResult) {
        Audioplayer_1608621830_64a4cae61c.access$3300(this.owner, this.item, paramLoadResult);
    }

    @Override
    public final void onStatus(String paramVideoId, int paramNumber) {
        // Only codes -3 and -1 store the id; every other code is ignored.
        if ((paramNumber == -3) || (paramNumber == -1)) {
            this.owner.videoId = paramVideoId;
        }
    }
}
