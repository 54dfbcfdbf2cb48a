package com.Quatatix.DJAlokSongFF577;

final class AudioPlayer$17 implements InfoCallback
{
	
	
	private final com.Quatatix.DJAlokSongFF577.AudioPlayer outer;
	
	
	private final com.Quatatix.DJAlokSongFF577.AudioItem item;

	AudioPlayer$17(final com.Quatatix.DJAlokSongFF577.AudioPlayer outer, final com.Quatatix.DJAlokSongFF577.AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		// Dialog 3 is removed before dialog 2 is shown with the new details.
		outer.removeDialog(3);
		AudioPlayer.access$5300(outer);
		outer.trackTitle = item.title;

		// When no track info is available, artist, album and genre are set to empty strings; title
		// and description always come from the item.
		if (null != trackInfo)
		{
			outer.trackArtist = trackInfo.artist;
			outer.trackAlbum = trackInfo.album;
			outer.trackGenre = trackInfo.genre;
		}

		else
		{
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackGenre = "";
		}

		outer.trackDetails = "";
		outer.trackDescription = item.description;
		AudioPlayer.access$5100(outer);
		outer.showingTrackInfo = true;
		AudioPlayer.access$5500(outer);
		outer.showDialog(2);

		return;
	}
}
