package com.Quatatix.DJAlokSongFF577;

final class Audioplayer_1608621825_243ed955de$17 implements InfoCallback
{
	final Audioplayer_1608621825_243ed955de this$0;
	final AudioItem item;

	Audioplayer_1608621825_243ed955de$17(Audioplayer_1608621825_243ed955de this$0, AudioItem audioitem)
	{
		super();
		this.this$0 = this$0;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		// Dialog 3 is removed first, and dialog 2 is shown only after the fields are filled and
		// infoAvailable is set.
		this$0.removeDialog(3);
		Audioplayer_1608621825_243ed955de.access$5300(this$0);
		this$0.infoTitle = item.title;
		// A null trackinfo leaves artist, album and genre blank. The comment is always cleared.
		if (trackinfo != null)
		{
			this$0.infoArtist = trackinfo.artist;
			this$0.infoAlbum = trackinfo.album;
			this$0.infoGenre = trackinfo.genre;
		} else
		{
			this$0.infoArtist = "";
			this$0.infoAlbum = "";
			this$0.infoGenre = "";
		}
		this$0.infoComment = "";
		this$0.infoLocation = item.location;
		Audioplayer_1608621825_243ed955de.access$5100(this$0);
		this$0.infoAvailable = true;
		Audioplayer_1608621825_243ed955de.access$5500(this$0);
		this$0.showDialog(2);
	}
}
