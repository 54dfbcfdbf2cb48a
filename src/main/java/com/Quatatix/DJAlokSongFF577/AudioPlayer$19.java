package com.Quatatix.DJAlokSongFF577;

import android.widget.Toast;

final class AudioPlayer$19 implements Runnable
{
	
	private final com.Quatatix.DJAlokSongFF577.AudioPlayer outer;

	AudioPlayer$19(final com.Quatatix.DJAlokSongFF577.AudioPlayer outer)
	{
		this.outer = outer;
	}

	@Override
	public final void run()
	{
		// On failure, dialog 3 is removed and a long toast is shown instead of dialog 2.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).
				show();

		return;
	}
}
