package com.Quatatix.DJAlokSongFF577;

/**
 * Opens dialog 2 with only the item's title and path, clears the other fields and removes dialog
 * 3.
 */
final class AudioPlayer$18 implements Runnable {
	final AudioPlayer this$0;
	final AudioItem val$audioItem;
	
	AudioPlayer$18(final AudioPlayer this$0, final AudioItem val$audioItem) {
		super();
		this.this$0 = this$0;
		this.val$audioItem = val$audioItem;
	}
	
	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		this.this$0.clearFields();
		this.this$0.unlockScreenRotation();
		this.this$0.infoTitle = this.val$audioItem.title;
		this.this$0.infoArtist = "";
		this.this$0.infoAlbum = "";
		this.this$0.infoYear = "";
		this.this$0.infoComment = "";
		this.this$0.infoPath = this.val$audioItem.path;
		this.this$0.registerIntents();
		this.this$0.infoDialogShown = true;
		this.this$0.showDialog(2);
	}
}
