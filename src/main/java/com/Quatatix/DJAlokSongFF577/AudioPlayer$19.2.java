package com.Quatatix.DJAlokSongFF577;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a toast. Duration 1 equals Toast.LENGTH_LONG.
 */
final class AudioPlayer$19 implements Runnable {
	final AudioPlayer this$0;
	
	AudioPlayer$19(final AudioPlayer this$0) {
		super();
		this.this$0 = this$0;
	}
	
	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
