package com.Quatatix.DJAlokSongFF577;

/**
 * Fills the owner's info fields for one item from fetched track info, then replaces dialog 3 with
 * dialog 2.
 */
final class ItemInfoCallback implements InfoCallback {
    final Audioplayer_1608621830_64a4cae61c owner;
    final AudioItem item;

    ItemInfoCallback(Audioplayer_1608621830_64a4cae61c audioplayer_1608621830_64a4cae61c, AudioItem aItem) {
        this.owner = audioplayer_1608621830_64a4cae61c;
        this.item = aItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo paramTrackInfo) {
        this.owner.removeDialog(3);
        Audioplayer_1608621830_64a4cae61c.access$5300(this.owner);
        this.owner.infoTitle = this.item.title;
        // With no track info, the artist, album and year fields become empty strings instead of
        // null.
        if (paramTrackInfo != null) {
            this.owner.infoArtist = paramTrackInfo.artist;
            this.owner.infoAlbum = paramTrackInfo.album;
            this.owner.infoYear = paramTrackInfo.year;
        } else {
            this.owner.infoArtist = "";
            this.owner.infoAlbum = "";
            this.owner.infoYear = "";
        }
        // Genre is always cleared, even when track info is present.
        this.owner.infoGenre = "";
        this.owner.infoDescription = this.item.description;
        Audioplayer_1608621830_64a4cae61c.access$5100(this.owner);
        // infoReady is set before access$5500 runs and before dialog 2 is shown.
        this.owner.infoReady = true;
        Audioplayer_1608621830_64a4cae61c.access$5500(this.owner);
        this.owner.showDialog(2);
    }
}
