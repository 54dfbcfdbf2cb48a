package com.Quatatix.DJAlokSongFF577;

import android.widget.Toast;

final class Audioplayer_1608621825_243ed955de$19 implements Runnable
{
	final Audioplayer_1608621825_243ed955de this$0;

	Audioplayer_1608621825_243ed955de$19(Audioplayer_1608621825_243ed955de this$0)
	{
		super();
		this.this$0 = this$0;
	}

	@Override
	public final void run()
	{
		// Removes dialog 3 and shows a long toast instead of the info dialog.
		this$0.removeDialog(3);
		Toast.makeText(this$0, com.Quatatix.DJAlokSongFF577.R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
