package com.Quatatix.DJAlokSongFF577;

/**
 * Shows dialog 2 with only the item's title and description, and every other info field empty.
 * access$5500 runs here before the fields are filled.
 */
final class ItemShowRunnable implements Runnable {
    final Audioplayer_1608621830_64a4cae61c owner;
    final AudioItem item;

    ItemShowRunnable(Audioplayer_1608621830_64a4cae61c audioplayer_1608621830_64a4cae61c, AudioItem aItem) {
        this.owner = audioplayer_1608621830_64a4cae61c;
        this.item = aItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Audioplayer_1608621830_64a4cae61c.access$5300(this.owner);
        Audioplayer_1608621830_64a4cae61c.access$5500(this.owner);
        this.owner.infoTitle = this.item.title;
        this.owner.infoArtist = "";
        this.owner.infoAlbum = "";
        this.owner.infoYear = "";
        this.owner.infoGenre = "";
        this.owner.infoDescription = this.item.description;
        Audioplayer_1608621830_64a4cae61c.access$5100(this.owner);
        this.owner.infoReady = true;
        this.owner.showDialog(2);
    }
}
