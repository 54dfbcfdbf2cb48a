package com.Quatatix.DJAlokSongFF577;

final class AudioPlayer$18 implements Runnable
{
	private final com.Quatatix.DJAlokSongFF577.AudioPlayer outer;

	private final com.Quatatix.DJAlokSongFF577.AudioItem item;

	AudioPlayer$18(final com.Quatatix.DJAlokSongFF577.AudioPlayer outer,
			final com.Quatatix.DJAlokSongFF577.AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Shows the info dialog using only the item's title and description; artist, album, genre
		// and details are blank.
		outer.removeDialog(3);
		AudioPlayer.access$5300(outer);
		AudioPlayer.access$5500(outer);
		outer.trackTitle = item.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackGenre = "";
		outer.trackDetails = "";
		outer.trackDescription = item.description;
		AudioPlayer.access$5100(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);

		return;
	}
}
