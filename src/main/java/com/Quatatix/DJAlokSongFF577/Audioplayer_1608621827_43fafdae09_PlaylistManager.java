/*
 * Loads, expands and saves playlists as queued background work, reporting each outcome with local
 * broadcasts. Each step records a PlaylistStatus in an instance field and also in private shared
 * preferences, so the static helpers readStatus, isLoading and the others can check progress from
 * any ContextWrapper. The loaded or expanded playlist is kept in a static field shared by every
 * service instance. EXPAND and SAVE both work on whatever that field holds, so a LOAD or
 * setCurrentPlaylist call must come first. CANCEL is acted on in onStartCommand, which sets
 * volatile flags that the worker thread checks between steps.
 */
package com.Quatatix.DJAlokSongFF577;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.Quatatix.DJAlokSongFF577.Playlist.PlaylistBuilder;
import com.Quatatix.DJAlokSongFF577.Playlist.PlaylistStorage;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1608621827_43fafdae09_PlaylistManager extends IntentService {


    private static final String PACKAGE = "com.Acmeapps.DJAlokSongFF577.Audioplayer_1608621827_43fafdae09";
    private static final String PKG_NAME = "com.Acmeapps.DJAlokSongFF577";
    /**
     * Extra keys are built from PKG_NAME, while action and broadcast names are built from PACKAGE,
     * so the two groups have different prefixes.
     */
    private static final String EXTRA_PREFIX = PKG_NAME + ".PlaylistManager.extra.";
    private static final String ACTION_LOAD = PACKAGE + ".PlaylistManager.action.LOAD";
    private static final String EXTRA_LOAD_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_LOAD_MAX_AGE = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String ACTION_CANCEL = PACKAGE + ".PlaylistManager.action.CANCEL";
    private static final String ACTION_SAVE = PACKAGE + ".PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = PACKAGE + ".PlaylistManager.action.EXPAND";
    /**
     * Key of the single persisted status entry, stored in the preferences file named PACKAGE +
     * ".PlaylistManager".
     */
    private static final String STATUS = "STATUS";
    private static final String BROADCAST_PREFIX = PACKAGE + ".PlaylistManager.broadcast.";
    private static final String ACTION_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    /**
     * Resolves to the same key string as EXTRA_LOAD_FILENAME, so LOAD, EXPAND, SAVE and every
     * broadcast read and write the filename under one key.
     */
    private static final String EXTRA_PLAYLIST_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String ACTION_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String ACTION_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    /**
     * Static, so it outlives a service instance and is shared with other code through the
     * accessors. LOAD, EXPAND and setCurrentPlaylist write it; EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcaster;
    /**
     * Mirrors the value last persisted by setStatus; error and not-loaded broadcasts send its
     * name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by onStartCommand and never reset, so it stays true for the rest of this instance's
     * life; a new instance starts at false.
     */
    private volatile boolean cancelled;
    /**
     * The current storage and builder helpers are kept in fields so onStartCommand and onDestroy
     * can cancel them from another thread.
     */
    private volatile PlaylistStorage storage;
    private volatile PlaylistBuilder builder;


    //----------------------
    // STATIC INTENT STUFF
    //----------------------

    static Intent createLoadIntent (Context context, String filename) {
        // Max age 0 turns off the age check in loadPlaylist, so a stored playlist is accepted
        // however old its timestamp. An intent without this extra gets the one-day default
        // instead.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1608621827_43fafdae09_PlaylistManager.class);
        intent.putExtra(EXTRA_LOAD_FILENAME, filename);
        intent.putExtra(EXTRA_LOAD_MAX_AGE, 0L);
        return intent;
    }



    //-------------------
    // STATIC STUFF
    //-------------------

    public Audioplayer_1608621827_43fafdae09_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1608621827_43fafdae09_PlaylistManager");
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. A stored name that matches no
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;

        PlaylistStatus status = null;
        SharedPreferences sPrefs = context.getSharedPreferences(PACKAGE + ".PlaylistManager", Context.MODE_PRIVATE);
        if (sPrefs != null && sPrefs.contains(STATUS)) {
            String statusName = sPrefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }

        return (status != null) ? status : defaultStatus;
    }

    /**
     * Common prefix of every ACTION_ and broadcast constant, for example prefix + "action.LOAD" or
     * prefix + "broadcast.ERROR", so receivers can match on it.
     */
    public static String actionPrefix() {
        return PACKAGE + ".PlaylistManager.";
    }

    /**
     * EXPANDING also counts as loading here, so this is true during both phases.
     */
    static boolean isLoading (ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding (ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding (ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Lets other code provide the playlist that a later EXPAND or SAVE will use.
     */
    static void setCurrentPlaylist(Playlist newPlaylist) {
        Audioplayer_1608621827_43fafdae09_PlaylistManager.currentPlaylist = newPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return Audioplayer_1608621827_43fafdae09_PlaylistManager.currentPlaylist;
    }



    //----------------------
    // ANDROID LIFECYCLE
    //----------------------

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper depends on this, and onCreate runs before any intent is handled.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Storage is left alone while SAVING so a write in progress is not marked cancelled, but
        // any pending or running builder is always cancelled.
        if (this.status != PlaylistStatus.SAVING
                && this.storage != null && (this.storage.isPending() || this.storage.isRunning()))
        {
            this.storage.state = PlaylistStorage.StorageState.CANCELLED;
        }
        if (this.builder != null && (this.builder.isPending() || this.builder.isRunning())) {
            this.builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            //------------------------------------------------------------------
            // LOAD
            //------------------------------------------------------------------
            if (ACTION_LOAD.equals(action)) {
                // Set before the filename check so the stored status reads LOADING while work goes
                // on.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_LOAD_FILENAME);
                Playlist playlist = null;

                // Default maximum age is one day
                long maxAge = intent.getLongExtra(EXTRA_LOAD_MAX_AGE, 86400000L);
                // A null or empty filename fails at once with ERROR_LOADING. A null name leaves
                // the filename extra off the error broadcast, but an empty one is included.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Checked after loading finishes, so cancellation wins even if loadPlaylist
                // already produced a playlist and passed it to AudioService.
                if (this.cancelled
                        || (this.storage != null && this.storage.isCancelled())
                        || (this.builder != null && this.builder.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // A null playlist covers STALE, NOT_FOUND and ERROR_LOADING. It also covers
                // storage that reports cancelled or failed after open, where the status stays
                // LOADING. The not-loaded broadcast carries this status name so receivers can tell
                // the cases apart.
                if (playlist != null) {
                    //------------------------------
                    // READY TO PLAY
                    //------------------------------
                    if (playlist != null) {
                        Intent matchIntent = new Intent();
                        matchIntent.setAction(ACTION_PLAYLIST_LOADED);
                        matchIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Stored before the broadcast so receivers that call getCurrentPlaylist
                        // get the new playlist.
                        Audioplayer_1608621827_43fafdae09_PlaylistManager.currentPlaylist = playlist;
                        matchIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
                        matchIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        this.broadcaster.sendBroadcast(matchIntent);
                    }
                }
                else {
                    //---------------------------
                    // NOT READY TO PLAY
                    //---------------------------
                    Intent matchIntent = new Intent();
                    matchIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    matchIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    matchIntent.putExtra(EXTRA_PLAYLIST_STATUS, this.status.name());
                    matchIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);

                    this.broadcaster.sendBroadcast(matchIntent);
                }

                return;
            }

            //------------------------------------------------------------------
            // EXPAND
            //------------------------------------------------------------------
            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                //-------------------------------
                // EXPAND CURRENT PLAYLIST
                //-------------------------------
                Playlist inputPlaylist = Audioplayer_1608621827_43fafdae09_PlaylistManager.currentPlaylist;

                Playlist playlist = null;
                String currentPlaylistId = null;

                // Expansion needs a current playlist; without one this goes straight to
                // ERROR_EXPANDING.
                if (inputPlaylist != null) {
                    currentPlaylistId = inputPlaylist.id;
                    // Ids of the four string-array resources whose contents the builder turns into
                    // tracks; each defaults to 0 when the extra is missing.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
                    // Only an explicit flag with a non-empty name asks for a save. A null filename
                    // still passes this test and is then rejected by savePlaylist with
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inputPlaylist.id);
                        return;
                    }
                    else if (inputPlaylist != null) {
                        final Resources res = this.getResources();
                        if (res != null) {
                            // Stored in the field before building so a CANCEL arriving on another
                            // thread can cancel this builder while it builds.
                            this.builder = new PlaylistBuilder(inputPlaylist.id, inputPlaylist.title);
                            if (this.builder != null) {

                                String[] mediaFiles = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                // The id and title go through the constructor; the other metadata
                                // is copied from the input playlist so the expanded one keeps it.
                                builder.description = inputPlaylist.description;
                                builder.imageUrl = inputPlaylist.imageUrl;
                                builder.author = inputPlaylist.author;
                                builder.category = inputPlaylist.category;

                                // Create the expanded playlist
                                playlist = builder.addTracks(mediaFiles, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // Cancellation is checked before success, so a playlist built by a builder
                    // that was cancelled is thrown away.
                    if (builder != null && builder.isCancelled()) {
                        // Broadcast status of CANCELLED_EXPANDING
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                        return;
                    }
                    else if (playlist != null) {
                        // Broadcast expanded status
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist before the static field is
                        // replaced and the broadcast goes out.
                        AudioService.onPlaylistExpanded(playlist);
                    }
                    else {
                        // Expansion failed - broadcast status of ERROR_EXPANDING
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                        return;
                    }

                    if (playlist != null) {
                        Intent matchIntent = new Intent();
                        matchIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        matchIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Replacing the shared playlist means a later SAVE writes the expanded
                        // version.
                        Audioplayer_1608621827_43fafdae09_PlaylistManager.currentPlaylist = playlist;
                        matchIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        this.broadcaster.sendBroadcast(matchIntent);
                    }

                    if (saveAfterExpanding) {
                        // Runs on the same worker thread after the broadcast, so the stored status
                        // moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        savePlaylist(playlist, filename);
                    }
                }
                else {
                    // Expansion failed - broadcast status of ERROR_EXPANDING
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // The id is still null on this path, so the error broadcast carries only the
                    // status.
                    broadcastError(null, currentPlaylistId);
                }

                return;
            }

            //------------------------------------------------------------------
            // SAVE
            //------------------------------------------------------------------
            if (ACTION_SAVE.equals(action)) {
                // Saves the shared playlist as it is now; savePlaylist sets SAVING again, which
                // does no harm.
                setStatus(PlaylistStatus.SAVING);
                Playlist inputPlaylist = Audioplayer_1608621827_43fafdae09_PlaylistManager.currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
                savePlaylist(inputPlaylist, filename);
                return;
            }

            //------------------------------------------------------------------
            // CANCEL
            //------------------------------------------------------------------
            if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
                return;
            }
        }
    }



    //----------------
    // API METHODS
    //----------------

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
        // effect at once instead of waiting behind queued work. The CANCEL intent itself then
        // reaches onHandleIntent, which ignores it.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                //-----------------
                // CANCEL
                //-----------------
                this.cancelled = true;
                if (this.storage != null) {
                    // The state is set directly so the storage reports cancelled to the checks in
                    // loadPlaylist and onHandleIntent.
                    this.storage.state = PlaylistStorage.StorageState.CANCELLED;
                }
                if (this.builder != null) {
                    this.builder.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }



    //-------------------
    // PRIVATE METHODS
    //-------------------

    private Playlist loadPlaylist(String filename, long maxAge) {

        // Returns null unless the stored playlist is new enough and reads without error; each
        // outcome is recorded through setStatus.
        Playlist loadedPlaylist = null;

        this.storage = new PlaylistStorage();
        if (this.storage != null) {
            try {
                // Read playlist from storage
                final long now = System.currentTimeMillis();

                // The time is taken before open, so time spent opening does not make the file look
                // older.
                storage.open(this, filename);
                if (!storage.isCancelled() && !storage.isFailed()) {
                    // Determine age of playlist
                    long age = now - storage.timestamp;
                    // With maxAge 86400000, a file written one hour ago has age 3600000 and is
                    // FRESH, while one written 25 hours ago has age 90000000 and is STALE. A
                    // timestamp in the future gives a negative age and is STALE unless maxAge is 0
                    // or less.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        // Playlist is still useable
                        loadedPlaylist = storage.readPlaylist(this);
                        // FRESH is set only after readPlaylist returns; an IOException thrown by
                        // the read leads to ERROR_LOADING instead.
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to be reported as NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loadedPlaylist;
    }

    private void savePlaylist(Playlist inputPlaylist, String filename) {
        // A missing playlist or filename is reported as ERROR_SAVING before any storage is
        // created.
        if (inputPlaylist == null || filename == null || "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        this.setStatus(PlaylistStatus.SAVING);
        // Replacing the field lets cancel and onDestroy see the writer; onDestroy skips it while
        // the status is SAVING.
        this.storage = new PlaylistStorage(inputPlaylist);
        if (this.storage == null) {
            return;
        }
        try {
            // Success returns early; any IOException falls through to the ERROR_SAVING code below.
            this.storage.write(this, filename);
            this.setStatus(PlaylistStatus.SAVED);
            this.broadcastSaved(filename);
            return;
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sends the current status name, so setStatus must be called before this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent matchIntent = new Intent();
        matchIntent.setAction(ACTION_ERROR);
        matchIntent.addCategory(Intent.CATEGORY_DEFAULT);
        matchIntent.putExtra(EXTRA_PLAYLIST_STATUS, this.status.name());
        if (filename != null) {
            matchIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
        }
        if (playlistId != null) {
            matchIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        this.broadcaster.sendBroadcast(matchIntent);
    }

    private void broadcastSaved(String filename) {
        Intent matchIntent = new Intent();
        matchIntent.setAction(ACTION_PLAYLIST_SAVED);
        matchIntent.addCategory(Intent.CATEGORY_DEFAULT);
        matchIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);

        this.broadcaster.sendBroadcast(matchIntent);
    }

    /**
     * Updates the field and the stored value together so the instance state and the readStatus
     * helpers agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        this.putStatus(STATUS, status);
    }

    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences sPrefs = getSharedPreferences(PACKAGE + ".PlaylistManager", Context.MODE_PRIVATE);
        if (sPrefs != null) {
            SharedPreferences.Editor sPrefsEdit = sPrefs.edit();
            if (sPrefsEdit != null) {
                sPrefsEdit.putString(key, value.name());
                // commit writes synchronously, so once setStatus returns, readStatus on any thread
                // sees the new value.
                sPrefsEdit.commit();
            }
        }
    }

}
