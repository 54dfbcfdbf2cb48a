package com.Quatatix.DJAlokSongFF577;

final class AudioPlayer$16 implements Downloader.DownloadListener
{
	
	private final com.Quatatix.DJAlokSongFF577.AudioPlayer outer;
	
	private final com.Quatatix.DJAlokSongFF577.AudioItem item;

	AudioPlayer$16(final com.Quatatix.DJAlokSongFF577.AudioPlayer outer, final com.Quatatix.DJAlokSongFF577.AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onLoaded(final LoadResult loadResult)
	{
		// Passes both the download result and the item it was started for on to the player.
		AudioPlayer.access$3300(outer, item, loadResult);

		return;
	}

	@Override
	public final void onStatus(final String name, final int id)
	{
		// Only ids -3 and -1 record the name as lastError; every other status is ignored.
		if ((-3 != id) && (-1 != id)) return;
		else outer.lastError = name;

		return;
	}
}
