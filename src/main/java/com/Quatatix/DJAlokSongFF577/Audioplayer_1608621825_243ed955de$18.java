package com.Quatatix.DJAlokSongFF577;

final class Audioplayer_1608621825_243ed955de$18 implements Runnable
{
	final Audioplayer_1608621825_243ed955de this$0;
	final AudioItem item;
	Audioplayer_1608621825_243ed955de$18(Audioplayer_1608621825_243ed955de this$0, AudioItem item)
	{
		super();
		this.this$0 = this$0;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Fills only the title and location from the item. Artist, album, genre and comment are
		// blanked before dialog 2 is shown.
		this$0.removeDialog(3);
		Audioplayer_1608621825_243ed955de.access$5300(this$0);
		Audioplayer_1608621825_243ed955de.access$5500(this$0);
		this$0.infoTitle = item.title;
		this$0.infoArtist = "";
		this$0.infoAlbum = "";
		this$0.infoGenre = "";
		this$0.infoComment = "";
		this$0.infoLocation = item.location;
		Audioplayer_1608621825_243ed955de.access$5100(this$0);
		this$0.infoAvailable = true;
		this$0.showDialog(2);
	}
}
