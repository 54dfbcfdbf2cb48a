/*
 * Runs playlist loading, expanding and saving as queued background work. IntentService hands each
 * LOAD, EXPAND or SAVE intent in turn to onHandleIntent on its worker thread. CANCEL is caught
 * earlier, in onStartCommand, so it can interrupt the job in progress. A load reads a stored
 * playlist through Playlist.PlaylistStorage and keeps it in a static field; an expand rebuilds
 * that playlist from four string-array resources through Playlist.PlaylistBuilder and may then
 * save it. Each step records a PlaylistStatus both in a volatile field and in private
 * SharedPreferences, which the static is... queries read, and results go out as local broadcasts.
 */
package com.Quatatix.DJAlokSongFF577;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1608621822_db814f3a55_PlaylistManager extends IntentService
{
	// intent actions
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	// intent extras
	private static final String EXTRA_FILENAME = "com.Quatatix.DJAlokSongFF577.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.Quatatix.DJAlokSongFF577.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.Quatatix.DJAlokSongFF577.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.Quatatix.DJAlokSongFF577.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.Quatatix.DJAlokSongFF577.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Quatatix.DJAlokSongFF577.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_STATUS = "com.Quatatix.DJAlokSongFF577.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.Quatatix.DJAlokSongFF577.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Quatatix.DJAlokSongFF577.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Broadcasts go through LocalBroadcastManager, so only receivers in this app process get them.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED =
		getActionPrefix() + "broadcast.PLAYLIST_LOADED";

	private static final String BROADCAST_PLAYLIST_SAVED =
		getActionPrefix() + "broadcast.PLAYLIST_SAVED";

	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
		getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

	private static final String BROADCAST_PLAYLIST_EXPANDED =
		getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
		
	private static final String BROADCAST_ERROR =
		getActionPrefix() + "broadcast.ERROR";

	/**
	 * Preferences file that holds the persisted status; STATUS_FIELD is the only key written to
	 * it.
	 */
	private final static String PREFS_FILENAME = "com.Quatatix.DJAlokSongFF577.Audioplayer_1608621822_db814f3a55.PlaylistManager";
	private final static String STATUS_FIELD = "STATUS";

	public static String getActionPrefix()
	{
		return "com.Quatatix.DJAlokSongFF577.Audioplayer_1608621822_db814f3a55.PlaylistManager.";
	}

	/**
	 * Static, so it outlives a single service instance: load and expand set it, expand uses it as
	 * its source, and save writes it out.
	 */
	private static Playlist loadedPlaylist;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Volatile because the main thread and the worker thread both use it; the NOT_LOADED and error
	 * broadcasts copy its name into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;

	/**
	 * Replaced by each load and each save; onStartCommand and onDestroy mark it cancelled from the
	 * main thread.
	 */
	private volatile Playlist.PlaylistStorage loader;
	private volatile Playlist.PlaylistBuilder expander;

	// Builds and returns an Intent
	static Intent createLoadIntent(Context aContext, String aFilename)
	{
		// A max age of 0 turns off the staleness check in loadPlaylist; without this extra,
		// onHandleIntent would default to one day.
		Intent theIntent = new Intent(ACTION_LOAD, null, aContext, Audioplayer_1608621822_db814f3a55_PlaylistManager.class);
		theIntent.putExtra(EXTRA_FILENAME, aFilename);
		theIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return theIntent;
	}

	static boolean isLoading(ContextWrapper aWrapper)
	{
		// Reads the persisted status rather than the field, so it works when no service instance
		// is running.
		PlaylistStatus theStatus = readStatus(aWrapper);

		return ((theStatus == PlaylistStatus.LOADING) || (theStatus == PlaylistStatus.EXPANDING));
	}

	/**
	 * Returns the playlist only when it opens without cancel or failure and is young enough;
	 * otherwise it returns null and leaves a status for the caller.
	 */
	private Playlist loadPlaylist(String aFilename, long aMaxAgeMilliSecs)
	{
		Playlist thePlaylist = null;
		loader = new Playlist.PlaylistStorage();
		if (loader != null)
		{
			try
			{
				long thePlaylistStartTime = System.currentTimeMillis();
				loader.open(this, aFilename);
				if (loader.isCancelled() == false && loader.isFailed() == false)
				{
					// Example: start 10,000, stored timestamp 4,000 gives an age of 6,000; with a
					// max of 5,000 it is STALE. A negative age, a timestamp in the future, is
					// stale too.
					long theAge = thePlaylistStartTime - loader.timestamp;
					if (aMaxAgeMilliSecs > 0 && (theAge < 0 || theAge > aMaxAgeMilliSecs))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						thePlaylist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist here, before onHandleIntent broadcasts
						// it.
						AudioService.onPlaylistLoaded(thePlaylist);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				// If open ends cancelled or failed without throwing, no status is set here and it
				// stays LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return thePlaylist;
	}

	static void setLoadedPlaylist(Playlist aPlaylist)
	{
		loadedPlaylist = aPlaylist;
	}

	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	static PlaylistStatus readStatus(ContextWrapper aWrapper)
	{
		// UNKNOWN is returned when no status has ever been written.
		PlaylistStatus theStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences thePrefs = null;
		thePrefs = aWrapper.getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
		if (thePrefs != null && thePrefs.contains(STATUS_FIELD))
		{
			theStatus = PlaylistStatus.valueOf(thePrefs.getString(STATUS_FIELD, PlaylistStatus.UNKNOWN.name()));
		}
		return theStatus;
	}

	private void saveStatus(String aKey, PlaylistStatus aValue)
	{
		SharedPreferences thePrefs = null;
		thePrefs = getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
		if (thePrefs != null)
		{
			SharedPreferences.Editor theEditor = thePrefs.edit();
			if (theEditor != null)
			{
				theEditor.putString(aKey, aValue.name());
				// commit writes synchronously, so readers of the preferences see the new status
				// before the next step runs.
				theEditor.commit();
			}
		}
	}

	/**
	 * Sets both the field and the stored copy; sendErrorBroadcast reads the field, so callers must
	 * call this first.
	 */
	private void setStatus(PlaylistStatus aNewStatus)
	{
		status = aNewStatus;
		saveStatus(STATUS_FIELD, aNewStatus);
	}

	public Audioplayer_1608621822_db814f3a55_PlaylistManager() {
	super("Audioplayer_1608621822_db814f3a55_PlaylistManager");
}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent anIntent, int someFlags, int aStartId)
	{
		// This runs on the main thread before the intent is queued, so a cancel reaches a job
		// already running on the worker thread.
		if (anIntent != null)
		{
			String theAction = anIntent.getAction();
			if (ACTION_CANCEL.equals(theAction))
			{
				// Never cleared, so every later intent handled by this same instance sees it set.
				cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
				}

				if (expander != null)
				{
					expander.cancel();
				}

				stopSelf();
			}
		}

		// The cancel intent is still queued; onHandleIntent then does nothing with it.
		return super.onStartCommand(anIntent, someFlags, aStartId);
	}

	@Override
	protected void onHandleIntent(Intent anIntent)
	{
		if (anIntent != null)
		{
			final String theAction = anIntent.getAction();
			if (ACTION_LOAD.equals(theAction))
			{
				// LOADING is stored before the filename is checked, so isLoading reports true
				// while this runs.
				setStatus(PlaylistStatus.LOADING);

				final String theFilename = anIntent.getStringExtra(EXTRA_FILENAME);
				// 86,400,000 ms is one day, used only when the intent carries no max age.
				final long theMaxAgeMilliSecs =
					anIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				if (theFilename != null && "".equals(theFilename) == false)
				{
					Playlist thePlaylist = loadPlaylist(theFilename, theMaxAgeMilliSecs);
					// Cancellation wins over any result: a playlist loaded before the cancel is
					// dropped and an error broadcast goes out instead.
					if (cancelled == true || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(theFilename, null);
					}
					else if (thePlaylist != null)
					{
						if (thePlaylist != null)
						{
							{
								// create and send a broadcast intent for the loaded playlist
								Intent theIntent = new Intent();
								theIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								theIntent.addCategory(Intent.CATEGORY_DEFAULT);

								// store the playlist in a field
								setLoadedPlaylist(thePlaylist);

								// and put its ID and file name in the intent descriptor
								theIntent.putExtra(EXTRA_FILENAME, theFilename);
								theIntent.putExtra(EXTRA_PLAYLIST_ID, thePlaylist.id);
								// Receivers get the file name and playlist ID; the playlist itself
								// is read through getLoadedPlaylist.
								broadcastManager.sendBroadcast(theIntent);
							}
						}
					}
					else
					{
						Intent theIntent = new Intent();
						theIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						theIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries why nothing loaded: STALE, NOT_FOUND, ERROR_LOADING, or LOADING
						// when storage failed without an exception.
						theIntent.putExtra(EXTRA_STATUS, status.name());
						theIntent.putExtra(EXTRA_FILENAME, theFilename);
						broadcastManager.sendBroadcast(theIntent);
					}
				}
				else
				{
					// Reached for a null or empty filename.
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(theFilename, null);
				}
			}
			else if (ACTION_EXPAND.equals(theAction))
			{
				setStatus(PlaylistStatus.EXPANDING);

				Playlist thePlaylist = null;
				// Taken once here, so a load finishing meanwhile cannot change the source partway
				// through.
				Playlist theSourcePlaylist = loadedPlaylist;
				if (theSourcePlaylist != null)
				{
					String theSourcePlaylistId = theSourcePlaylist.id;

					Resources theRes;
					// Each ID defaults to 0; getStringArray then throws
					// Resources.NotFoundException, so callers must pass all four.
					int theFilesResId = anIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int theTitlesResId = anIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int theDescriptionsResId = anIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int theTrackTypesResId = anIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String theFilename = anIntent.getStringExtra(EXTRA_FILENAME);
					// "".equals(null) is false, so a null filename with the flag set still gives
					// true; savePlaylist then rejects it with ERROR_SAVING.
					final boolean theSave = ("".equals(theFilename) == false && anIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					// Only checked before building; a cancel during the build is caught through
					// expander.isCancelled below.
					if (cancelled == true)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, theSourcePlaylist.id);
						return;
					}
					else if (theSourcePlaylist != null && (theRes = getResources()) != null)
					{
						// expandPlaylist
						expander = new Playlist.PlaylistBuilder(theSourcePlaylist.id, theSourcePlaylist.title);
						if (expander != null)
						{
							String[] theFiles = theRes.getStringArray(theFilesResId);
							String[] theTitles = theRes.getStringArray(theTitlesResId);
							String[] theDescriptions = theRes.getStringArray(theDescriptionsResId);
							String[] theTrackTypes = theRes.getStringArray(theTrackTypesResId);
							// Metadata is copied from the source, while the tracks come only from
							// the resource arrays.
							expander.description = theSourcePlaylist.description;
							expander.imageUrl = theSourcePlaylist.imageUrl;
							expander.author = theSourcePlaylist.author;
							expander.category = theSourcePlaylist.category;
							thePlaylist = expander.addTracks(theFiles, theTitles, theDescriptions, theTrackTypes).build();
						}
					}

					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, theSourcePlaylistId);
					}
					else if (thePlaylist != null)
					{
						// Order: status, AudioService, static field, broadcast, then the optional
						// save, which sets its own SAVED or ERROR_SAVING status.
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist.
						AudioService.onPlaylistExpanded(thePlaylist);
						if (thePlaylist != null)
						{
							// create and send a broadcast intent for the expaned playlist
							Intent theIntent = new Intent();
							theIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							theIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// store the expanded playlist in the field
							setLoadedPlaylist(thePlaylist);

							// put the id of the playlist
							theIntent.putExtra(EXTRA_PLAYLIST_ID, thePlaylist.id);
							broadcastManager.sendBroadcast(theIntent);
						}

						if (theSave)
						{
							savePlaylist(thePlaylist, theFilename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, theSourcePlaylistId);
					}
				}
				else
				{
					// No playlist has been loaded yet, so there is nothing to expand; the error
					// carries neither a file name nor an ID.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}
			}
			else if (ACTION_SAVE.equals(theAction))
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the static field holds, which may be null; savePlaylist then
				// reports ERROR_SAVING.
				savePlaylist(loadedPlaylist, anIntent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(theAction))
			{
				// already processed in onStartCommand
			}
		}
	}

	private void savePlaylist(Playlist aPlaylist, String aFilename)
	{
		// Null playlist, null filename and empty filename all go straight to the error path below.
		if (aPlaylist != null && aFilename != null && "".equals(aFilename) == false)
		{
			setStatus(PlaylistStatus.SAVING);
			// Replaces loader, so a cancel or onDestroy now acts on this write.
			loader = new Playlist.PlaylistStorage(aPlaylist);
			if (loader != null)
			{
				try
				{
					loader.write(this, aFilename);
					setStatus(PlaylistStatus.SAVED);
					sendSavedBroadcast(aFilename);
					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		// Note: we fall through to here if no or an invalid playlist filename is
		// provided, or if saving failed
		setStatus(PlaylistStatus.ERROR_SAVING);
		// aFilename may be null or empty here; a null one is left out of the broadcast.
		sendErrorBroadcast(aFilename, null);
	}

	private void sendSavedBroadcast(String aFilename)
	{
		Intent theIntent = new Intent();
		theIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		theIntent.addCategory(Intent.CATEGORY_DEFAULT);
		theIntent.putExtra(EXTRA_FILENAME, aFilename);
		broadcastManager.sendBroadcast(theIntent);
	}

	/**
	 * EXTRA_STATUS comes from the field, so the failure status must be set before this call.
	 */
	private void sendErrorBroadcast(String aFilename, String aPlaylistId)
	{
		Intent theIntent = new Intent();
		theIntent.setAction(BROADCAST_ERROR);
		theIntent.addCategory(Intent.CATEGORY_DEFAULT);
		theIntent.putExtra(EXTRA_STATUS, status.name());
		if (aFilename != null)
		{
			theIntent.putExtra(EXTRA_FILENAME, aFilename);
		}
		if (aPlaylistId != null)
		{
			theIntent.putExtra(EXTRA_PLAYLIST_ID, aPlaylistId);
		}
		broadcastManager.sendBroadcast(theIntent);
	}

	@Override
	public void onDestroy()
	{
		// Storage is marked cancelled only while reading or writing, and it is left untouched when
		// the status is SAVING.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isReading() || loader.isWriting()))
		{
			loader.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
		}

		// The builder is cancelled only while it is pending or running.
		if ((expander != null) && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	static boolean isExpanding(ContextWrapper aWrapper)
	{
		return (readStatus(aWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper aWrapper)
	{
		PlaylistStatus theStatus = readStatus(aWrapper);
		// Reports true for EXPANDING as well as SAVING.
		return (theStatus == PlaylistStatus.SAVING || theStatus == PlaylistStatus.EXPANDING);
	}
}
