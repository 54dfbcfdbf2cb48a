package com.Quatatix.DJAlokSongFF577;

/**
 * Download listener for one audio item that passes the result to the player.
 */
final class AudioPlayer$16 implements Downloader.DownloadListener {
	final AudioPlayer this$0;
	final AudioItem val$audioItem;
	
	AudioPlayer$16(final AudioPlayer this$0, final AudioItem val$audioItem) {
		super();
		this.this$0 = this$0;
		this.val$audioItem = val$audioItem;
	}

	@Override
	public final void onFinished(final LoadResult loadResult) {
		this.this$0.onDownloadFinished(this.val$audioItem, loadResult);
	}
	
	@Override
	public final void onUpdate(final String cachedArtPath, final int degreesRotation) {
		// Only these two rotation values update the player's cached art path. Other values are
		// ignored.
		if ((degreesRotation == -3) || (degreesRotation == -1)) {
			this.this$0.cachedArtPath = cachedArtPath;
		}
	}
}
