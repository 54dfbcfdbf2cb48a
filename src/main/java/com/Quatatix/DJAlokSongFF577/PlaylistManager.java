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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread: loading, expanding and saving
 * playlists.
 */
public class PlaylistManager extends IntentService {

    // Identifiers for preferences, actions, extras and broadcasts.
    static final String BASE_ID = "com.Quatatix.DJAlokSongFF577.";
    static final String PREFS_NAME = BASE_ID + "Audioplayer_1608621825_243ed955de.PlaylistManager";
    /**
     * Actions and broadcasts are built from the preferences file name, so changing PREFS_NAME
     * changes every action string and also where the status is stored.
     */
    static final String ACTION_PREFIX = PREFS_NAME + ".";

    static final String ACTION_EXPAND =
            ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_LOAD =
            ACTION_PREFIX + "action.LOAD";
    static final String ACTION_SAVE =
            ACTION_PREFIX + "action.SAVE";
    static final String ACTION_CANCEL =
            ACTION_PREFIX + "action.CANCEL";

    /**
     * Extras use BASE_ID directly rather than ACTION_PREFIX, so their keys do not change with
     * PREFS_NAME.
     */
    static final String EXTRA_DESCRIPTIONS_RES_ID =
            BASE_ID + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_FILENAME =
            BASE_ID + "PlaylistManager.extra.FILENAME";

    static final String EXTRA_FILES_RES_ID =
            BASE_ID + "PlaylistManager.extra.FILES_RES_ID";
    private static final String
            EXTRA_MAX_AGE_MILLISECS =
            BASE_ID + "PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID =
            BASE_ID + "PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING =
            BASE_ID + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS =
            BASE_ID + "PlaylistManager.extra.STATUS";
    static final String EXTRA_TITLES_RES_ID =
            BASE_ID + "PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID =
            BASE_ID + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String BROADCAST_ERROR =
            ACTION_PREFIX + "broadcast.ERROR";
    static final String BROADCAST_PLAYLIST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    static final String BROADCAST_PLAYLIST_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    // PREF_KEY_* are the keys in the SharedPreferences that hold the
    // state of the PlaylistManager.
    private static final String PREF_KEY_STATUS = "STATUS";
    /**
     * Static, so the playlist outlives each service instance; it is replaced whenever a load or
     * expansion is broadcast.
     */
    private static Playlist currentPlaylist;

    // The local broadcast manager used to notify listeners within the app.
    private LocalBroadcastManager broadcastManager;

    // Real-time coordination among potentially concurrent threads.
    private volatile boolean cancelled;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    volatile private Playlist.PlaylistBuilder builder;

    // The current status of the PlaylistManager service.
    volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Reads and writes playlist files.
    volatile private Playlist.PlaylistStorage storage;

    /**
     * Creates an IntentService with a default worker thread.
     */
    public PlaylistManager() {
        super("Audioplayer_1608621825_243ed955de_PlaylistManager");
    }

    /**
     * @param appContext The context the intent is created for.
     * @param fileName   The name of the playlist file to load.
     * @return a LOAD intent that accepts a persisted playlist of any age.
     */
    static Intent createLoadIntent(Context appContext, String fileName) {
        Intent load =
                new Intent(ACTION_LOAD, null, appContext,
                        PlaylistManager.class);
        load.putExtra(EXTRA_FILENAME, fileName);
        // 0 means any age, because loadPlaylist only checks the age when the limit is above 0;
        // without this extra the limit is one day.
        load.putExtra(EXTRA_MAX_AGE_MILLISECS,
                0L);
        return load;
    }

    /*
     * Initializes the local broadcast manager, which lasts for the
     * lifetime of this object.
     *
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager =
                LocalBroadcastManager.getInstance(this);
    }

    /*
     * If a load or an expansion is in progress, cancel it.
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {
        // A save in progress is left to finish; only reading and building are cancelled here.
        if (status != PlaylistStatus.SAVING) {
            if (storage != null) {
                if (storage.isRunning() || storage.isPending()) {
                    storage.state =
                            Playlist.PlaylistStorage.StorageState.CANCELLED;
                }
            }
        }
        if (builder != null && (builder.isRunning() || builder.isPending())) {
            builder.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fName =
                        intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day.
                long millisecs =
                        intent.getLongExtra(
                                EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // A missing or empty name reports ERROR_LOADING; a null name adds no file name to
                // the broadcast.
                if (fName == null || "".equals(fName)) {
                    // There is no file to load the playlist from.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fName, null);
                    return;
                }

                Playlist loadedPlaylist =
                        loadPlaylist(
                                fName,
                                millisecs);

                // Cancellation wins over a successful read: the status becomes CANCELLED_LOADING
                // even if a playlist was read and AudioService was already told.
                if (cancelled
                        || ((storage != null) && storage.isCancelled())
                        || ((builder != null) && builder.isCancelled())) {
                    // The load operation was cancelled.
                    setStatus(
                            PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fName, null);
                } else if (loadedPlaylist == null) {
                    // Tell listeners that no playlist could be loaded.
                    Intent bcast =
                            new Intent();
                    // EXTRA_STATUS tells listeners why nothing was loaded: STALE, NOT_FOUND or
                    // ERROR_LOADING from loadPlaylist, or still LOADING when storage failed
                    // without throwing.
                    bcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    bcast.addCategory(Intent.CATEGORY_DEFAULT);
                    bcast.putExtra(EXTRA_STATUS, status.name());
                    bcast.putExtra(EXTRA_FILENAME, fName);
                    broadcastManager.sendBroadcast(bcast);
                } else if (loadedPlaylist != null) {
                    broadcastLoaded(fName,
                            loadedPlaylist);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Takes a snapshot of the static field, so a setCurrentPlaylist call during the
                // build does not change what is expanded.
                final Playlist current = currentPlaylist;

                if (current == null) {
                    // There is no playlist to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                Playlist playlist = null;

                String expandedPlId = current.id;
                // All four resource IDs must be supplied; a missing extra gives 0, which is not a
                // valid ID, so getStringArray throws Resources.NotFoundException.
                int filesResId =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descsResId =
                        intent.getIntExtra(
                                EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId =
                        intent.getIntExtra(
                                EXTRA_TRACK_TYPES_RES_ID, 0);
                final String
                        fileName = intent
                        .getStringExtra(EXTRA_FILENAME);
                // A null file name passes this test, and savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding =
                        !("".equals(fileName))
                                && intent.getBooleanExtra(
                                EXTRA_SAVE_AFTER_EXPANDING,
                                false);

                // This flag is only checked before building starts; builder.cancel() from
                // onStartCommand stops a build already running.
                if (cancelled) {
                    // Build operation cancelled.
                    setStatus(
                            PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, current.id);
                    return;
                } else if (current != null) {
                    Resources resources = getResources();

                    if (resources != null) {
                        builder = new Playlist.PlaylistBuilder(
                                current.id,
                                current.title);

                        if (builder != null) {
                            // Use the resources ID's to create
                            // the fully built playlist.
                            String[] fileNames =
                                    resources
                                            .getStringArray(filesResId);
                            String[] titles =
                                    resources
                                            .getStringArray(titlesResId);
                            String[] descriptions =
                                    resources
                                            .getStringArray(descsResId);
                            String[] trackTypes =
                                    resources
                                            .getStringArray(trackTypesResId);

                            // Carry the properties of the current
                            // playlist over to the expanded one.
                            builder.description = (current.description);
                            builder.imageUrl = (current.imageUrl);
                            builder.author = (current.author);
                            builder.category = (current.category);
                            playlist = builder.addTracks(fileNames, titles,
                                    descriptions, trackTypes).build();

                        }
                    }
                }

                // Checked first, so a cancelled build reports CANCELLED_EXPANDING even if build()
                // returned a playlist.
                if ((builder != null) && builder.isCancelled()) {
                    // Build operation cancelled.
                    setStatus(
                            PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, expandedPlId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService receives the newly built playlist.
                    AudioService.onPlaylistExpanded(playlist);

                    if (playlist != null) {
                        // Also makes the expanded playlist current, before any save below.
                        broadcastExpanded(playlist);
                    }

                    // Saving after the broadcast moves the status from EXPANDED to SAVING, then to
                    // SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        // Save the fully expanded playlist.
                        savePlaylist(playlist,
                                fileName);
                    }

                } else {
                    // Building the playlist failed.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, expandedPlId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String fName =
                        intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current; a null playlist or file name reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, fName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /*
     * Cancel the building/loading work as soon as the CANCEL intent
     * arrives, before it is queued for the worker thread.
     * @see android.app.Service#onStartCommand(android.content.Intent, int,
     * int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags,
                              int startId) {
        // Runs on the main thread as soon as the CANCEL intent arrives, so it can stop work
        // already running on the worker thread.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Never reset, so every later LOAD or EXPAND handled by this instance reports
            // cancellation.
            cancelled = true;

            if (storage != null) {
                storage.state =
                        Playlist.PlaylistStorage.StorageState.CANCELLED;
            }
            if (builder != null) {
                builder.cancel();
            }

            // Stop the IntentService.
            stopSelf();
        }
        // The CANCEL intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * @param context The context whose preferences hold the status.
     * @return the current processing status of a PlaylistManager.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        // The status is kept in preferences so other components can read it without a reference to
        // the service.
        SharedPreferences prefs = context.getSharedPreferences(
                        PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(PREF_KEY_STATUS)) {
            // valueOf throws IllegalArgumentException if the stored name is no longer a constant,
            // so renaming PlaylistStatus constants breaks stored values.
            ret = PlaylistStatus.valueOf(
                    prefs.getString(PREF_KEY_STATUS,
                            PlaylistStatus.UNKNOWN.name()));
        }

        return ret;
    }

    /**
     * @return the prefix shared by the actions and broadcasts of the
     * PlaylistManager.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * @param playlist the playlist to make current.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * @param playlist the playlist whose data will be read.
     * @param fName    the root name of the file under which the playlist will
     *                 be persisted.
     */
    private void savePlaylist(Playlist playlist,
                              final String fName) {
        // A null playlist or a null or empty name writes nothing and reports ERROR_SAVING.
        if (playlist != null && fName != null && !"".equals(fName)) {
            setStatus(PlaylistStatus.SAVING);

            storage = new Playlist.PlaylistStorage(
                    playlist);

            if (storage != null) {
                try {
                    storage.write(this, fName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(fName);
                } catch (IOException e) {
                    // Only IOException is caught here.
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fName, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fName, null);
        }
    }

    /**
     * @return the current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * @param context The context whose preferences hold the status.
     * @return true, if expanding, false otherwise.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * @param context The context whose preferences hold the status.
     * @return true, if loading or expanding, false otherwise.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * @param context The context whose preferences hold the status.
     * @return true, if saving or expanding, false otherwise.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status =
                getStatus(context);

        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * @param playlist the expanded and fully built playlist.
     */
    private void broadcastExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Made current before sending, so receivers calling getCurrentPlaylist see the
            // expanded playlist.
            setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * @param fileName the name of the file from which the playlist was
     *                 loaded.
     * @param playlist the playlist loaded from file.
     */
    private void broadcastLoaded(String fileName,
                                 Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Made current before sending, so receivers calling getCurrentPlaylist see the loaded
            // playlist.
            setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_FILENAME, fileName);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * @param fileName the name of the file where the playlist was written.
     */
    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * @param key        for the preference to write.
     * @param playStatus the processing status of the PlaylistManager
     *                   instance.
     */
    private void putStatus(String key,
                           PlaylistStatus playStatus) {
        SharedPreferences prefs =
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs
                    .edit();

            if (editor != null) {
                editor.putString(key, playStatus.name());
                // commit writes synchronously, so the status is stored before the broadcast that
                // follows, and getStatus from a receiver sees it.
                editor.commit();
            }
        }
    }

    /**
     * @param fileName   the file name that was the source of the error. Can
     *                   be null.
     * @param playlistId the ID of the playlist that was the source of the
     *                   error. Can be null.
     */
    private void broadcastError(String fileName,
                                String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the status field, so callers must call setStatus before broadcastError.
        intent.putExtra(EXTRA_STATUS, status.name());

        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * @param status the status to set for the PlaylistManager.
     */
    private void setStatus(PlaylistStatus status) {
        // The field and the stored preference are always updated together.
        this.status =
                status;
        putStatus(PREF_KEY_STATUS, status);
    }

    /**
     * @param fName               the name of the file to load.
     * @param expirationMilliSecs how many milliseconds a persisted file stays
     *                            valid; 0 or less accepts any age.
     * @return the loaded playlist, or null if it could not be loaded or was
     * too old.
     * @see Playlist
     * @see AudioItem
     */
    private Playlist loadPlaylist(String fName, long expirationMilliSecs) {
        Playlist playlist = null;
        storage = new Playlist.PlaylistStorage();

        if (storage != null) {
            try {
                // The time is taken before reading, so a slow read does not add to the file's age.
                long now = System.currentTimeMillis();
                storage.open(this, fName);

                if (!(storage.isCancelled() || storage.isFailed())) {
                    // Was the persisted file too old?
                    long offset = now - storage.timestamp;

                    // A timestamp in the future is also stale. For example, with a limit of
                    // 86400000 (one day) and a file saved 25 hours ago, the offset is 90000000,
                    // which is over the limit, so the file is STALE.
                    if (expirationMilliSecs > 0) {
                        if (offset < 0L || offset > expirationMilliSecs) {
                            setStatus(PlaylistStatus.STALE);
                            return playlist;
                        }
                    }

                    playlist = storage.readPlaylist(this);

                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before the loaded broadcast is sent.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch must come
                // first to report NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }
}
