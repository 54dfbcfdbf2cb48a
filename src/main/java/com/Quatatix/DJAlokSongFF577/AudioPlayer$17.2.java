package com.Quatatix.DJAlokSongFF577;

/**
 * Fills the player's info fields for one item, removes dialog 3 and shows dialog 2.
 */
final class AudioPlayer$17 implements InfoCallback {
	final AudioPlayer this$0;
	final AudioItem val$audioItem;
	
	AudioPlayer$17(final AudioPlayer this$0, final AudioItem val$audioItem) {
		super();
		this.this$0 = this$0;
		this.val$audioItem = val$audioItem;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		this.this$0.removeDialog(3);
		this.this$0.clearFields();
		this.this$0.infoTitle = this.val$audioItem.title;
		// Null track info still opens the dialog, with empty artist, album and year. Title and
		// path always come from the item.
		if (trackInfo != null) {
			this.this$0.infoArtist = trackInfo.artist;
			this.this$0.infoAlbum = trackInfo.album;
			this.this$0.infoYear = trackInfo.year;
		}
		else {
			this.this$0.infoArtist = "";
			this.this$0.infoAlbum = "";
			this.this$0.infoYear = "";
		}
		this.this$0.infoComment = "";
		this.this$0.infoPath = this.val$audioItem.path;
		this.this$0.registerIntents();
		this.this$0.infoDialogShown = true;
		this.this$0.unlockScreenRotation();
		this.this$0.showDialog(2);
	}
}
