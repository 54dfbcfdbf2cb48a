package com.Quatatix.DJAlokSongFF577;

final class Audioplayer_1608621825_243ed955de$16 implements Downloader.DownloadListener
{
	final Audioplayer_1608621825_243ed955de this$0;
	final AudioItem item;

	Audioplayer_1608621825_243ed955de$16(Audioplayer_1608621825_243ed955de this$0, AudioItem audioitem)
	{
		super();
		this.this$0 = this$0;
		item = audioitem;
	}

	@Override
	public final void onLoaded(LoadResult result)
	{
		Audioplayer_1608621825_243ed955de.access$3300(this$0, item, result);
	}

	@Override
	public final void onStatus(String newLocation, int redirectionTypeCode)
	{
		// Only redirect codes -3 and -1 store the new location. Any other code leaves
		// redirectLocation unchanged.
		if (redirectionTypeCode == -3 || redirectionTypeCode == -1)
		{
			this$0.redirectLocation = newLocation;
		}
	}
}
