/*
 * Handles three queued requests on the IntentService worker thread. LOAD opens the named store,
 * checks its age and reads it. EXPAND rebuilds the current playlist with tracks from four resource
 * arrays and can save the result. SAVE writes whatever playlist is current. Every outcome is
 * reached by calling setStatus first and then sending a broadcast, and the broadcast copies the
 * status name from the field. CANCEL skips the queue: onStartCommand marks the active store and
 * builder through the volatile fields that the worker thread is using, and the worker checks those
 * marks after each blocking step.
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

/**
 * IntentService that loads, expands and saves the shared playlist on one worker thread, one intent
 * at a time. Each outcome goes out as a local broadcast. Status is kept in a field and also in
 * shared preferences, so other components can read it through readStatus.
 */
public class Audioplayer_1608621830_64a4cae61c_PlaylistManager extends IntentService {
    /**
     * Every action, extra and broadcast name below is built from these two prefixes.
     */
    private static final String PACKAGE;
    private static final String AUDIOBROADCAST_PREFIX;

    private static final String
            ACTION_CANCEL,
            ACTION_LOAD,
            ACTION_SAVE,
            ACTION_EXPAND;

    private static final String
            ERROR_BROADCAST,
            PLAYLIST_LOADED_BROADCAST,
            PLAYLIST_NOT_LOADED_BROADCAST,
            PLAYLIST_SAVED_BROADCAST,
            PLAYLIST_EXPANDED_BROADCAST;

    /**
     * These keys are public because receivers of the broadcasts read the extras with them.
     */
    public static final String
            PLAYLIST_STATUS_EXTRA,
            PLAYLIST_ID_EXTRA,
            PLAYLIST_FILENAME_EXTRA;

    private static final String
            FILENAME_EXTRA,
            FILES_ARRAY_RES_ID_EXTRA,
            TITLES_ARRAY_RES_ID_EXTRA,
            DESCRIPTIONS_ARRAY_RES_ID_EXTRA,
            TRACK_TYPES_ARRAY_RES_ID_EXTRA,
            SAVE_AFTER_EXPANDING_EXTRA,
            MAX_AGE_EXTRA;

    private static final String STATUS_PREF_KEY;
    /**
     * The key that saveStatus writes and readStatus reads inside the status preferences file.
     */
    private static final String STATUS_KEY = "STATUS";

    /**
     * Broadcasts copy this status name, so setStatus must run before broadcastError or
     * notifyLoadFail.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    static {
        PACKAGE = "com.Quatatix.DJAlokSongFF577.";
        AUDIOBROADCAST_PREFIX = PACKAGE + "Audioplayer_1608621830_64a4cae61c.PlaylistManager";
    }

    static {
        // Static initializers run in the order they appear, so this block can use
        // AUDIOBROADCAST_PREFIX, which the block above has already set.
        ACTION_LOAD     = AUDIOBROADCAST_PREFIX + ".action.LOAD";
        ACTION_CANCEL   = AUDIOBROADCAST_PREFIX + ".action.CANCEL";
        ACTION_SAVE     = AUDIOBROADCAST_PREFIX + ".action.SAVE";
        ACTION_EXPAND   = AUDIOBROADCAST_PREFIX + ".action.EXPAND";
    }

    static {
        // PLAYLIST_FILENAME_EXTRA has the same text as the private FILENAME_EXTRA. A filename sent
        // in a request and one read back from a broadcast therefore use the same key.
        PLAYLIST_FILENAME_EXTRA = PACKAGE + "PlaylistManager.extra.FILENAME";
        PLAYLIST_STATUS_EXTRA   = PACKAGE + "PlaylistManager.extra.STATUS";
        PLAYLIST_ID_EXTRA       = PACKAGE + "PlaylistManager.extra.PLAYLIST_ID";
    }

    static {
        FILENAME_EXTRA                      = PACKAGE+"PlaylistManager.extra.FILENAME";
        FILES_ARRAY_RES_ID_EXTRA            = PACKAGE+"PlaylistManager.extra.FILES_RES_ID";
        TITLES_ARRAY_RES_ID_EXTRA           = PACKAGE+"PlaylistManager.extra.TITLES_RES_ID";
        DESCRIPTIONS_ARRAY_RES_ID_EXTRA     = PACKAGE+"PlaylistManager.extra.DESCRIPTIONS_RES_ID";
        TRACK_TYPES_ARRAY_RES_ID_EXTRA      = PACKAGE+"PlaylistManager.extra.TRACK_TYPES_RES_ID";
        SAVE_AFTER_EXPANDING_EXTRA          = PACKAGE+"PlaylistManager.extra.SAVE_AFTER_EXPANDING";
        MAX_AGE_EXTRA                       = PACKAGE+"PlaylistManager.extra.MAX_AGE_MILLISECS";

        ERROR_BROADCAST                     = AUDIOBROADCAST_PREFIX+".broadcast.ERROR";
        PLAYLIST_LOADED_BROADCAST          = AUDIOBROADCAST_PREFIX+".broadcast.PLAYLIST_LOADED";
        PLAYLIST_NOT_LOADED_BROADCAST      = AUDIOBROADCAST_PREFIX+".broadcast.PLAYLIST_NOT_LOADED";
        PLAYLIST_SAVED_BROADCAST           = AUDIOBROADCAST_PREFIX+".broadcast.PLAYLIST_SAVED";
        PLAYLIST_EXPANDED_BROADCAST        = AUDIOBROADCAST_PREFIX+".broadcast.PLAYLIST_EXPANDED";
    }

    /**
     * Static, so the playlist outlives the service instance, which stops itself once its queue is
     * empty.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread, while onHandleIntent
     * creates and uses these objects on the worker thread.
     */
    private volatile Playlist.PlaylistStorage playlistStore;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set on the main thread by CANCEL and never reset in this class. Once it is set, every later
     * LOAD on this instance reports CANCELLED_LOADING, and every EXPAND with a current playlist
     * reports CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;

    static {
        // The preferences file is named after the broadcast prefix, and the status is stored
        // inside it under STATUS_KEY.
        STATUS_PREF_KEY = AUDIOBROADCAST_PREFIX;
    }

    public Audioplayer_1608621830_64a4cae61c_PlaylistManager() {
        // The name passed to IntentService is used for its worker thread.
        super("Audioplayer_1608621830_64a4cae61c_PlaylistManager");
    }

    /**
     * The trailing dot lets receivers match every action and broadcast name with a single
     * startsWith.
     */
    public static String getActionPrefix() {
        return AUDIOBROADCAST_PREFIX + '.';
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a saved playlist of any age
     * is read.
     */
    static Intent buildLoadIntent(Context context, String fileName) {
        // Naming this class in the intent makes it explicit, so the request is delivered to this
        // service.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1608621830_64a4cae61c_PlaylistManager.class);
        intent.putExtra(FILENAME_EXTRA, fileName);
        intent.putExtra(MAX_AGE_EXTRA, 0L);
        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when no status is stored yet. valueOf throws IllegalArgumentException if the
     * stored text is not a PlaylistStatus constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Reads the same file and key that saveStatus writes with commit, so another component
        // sees the latest status the worker has set.
        SharedPreferences prefs = context.getSharedPreferences(STATUS_PREF_KEY, MODE_PRIVATE);
        if (prefs!=null && prefs.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // Both checks go through readStatus, so they reflect the stored preference rather than the
        // field of a running instance.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained before any intent is handled, because every broadcast helper sends through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancel is handled here, on the calling thread, because onHandleIntent runs queued intents
     * one by one and would see CANCEL only after the current job ends.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The CANCEL intent is still passed on to super below, which queues it, and onHandleIntent
        // then does nothing with it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistStore != null) {
                // The LOAD branch and loadPlaylist check isCancelled on this same store object, so
                // marking it here turns the current load into a cancelled result.
                playlistStore.state =
                            Playlist.PlaylistStorage.StorageState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Requests a stop. onDestroy then cancels any store or builder that is still working.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {

        // While saving, the store is left alone so a write in progress runs to completion. In any
        // other status, a reading or writing store is marked CANCELLED.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null) {
                if (playlistStore.isReading() || playlistStore.isWriting()) {
                    playlistStore.state =
                                Playlist.PlaylistStorage.StorageState.CANCELLED;
                }
            }
        }

        if (expander != null) {
            // The builder is cancelled in every status, even SAVING, while the store is protected
            // during saving.
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent!=null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before any validation, so readStatus and isLoadingOrExpanding
                // report a load for as long as this intent runs.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(FILENAME_EXTRA);
                // The one-day default (24*60*60*1000 = 86,400,000 ms) applies only when the intent
                // has no MAX_AGE_EXTRA. buildLoadIntent always puts 0.
                final long maxAgeMs = intent.getLongExtra(MAX_AGE_EXTRA, (long)24*60*60*1000);
                // A null or empty name fails at once. When the name is null, broadcastError leaves
                // out the filename extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // The result can be null for any reason, so the cancellation checks below decide
                // the outcome first.
                Playlist pl = loadPlaylist(filename, maxAgeMs);
                // Any of three signals counts as cancelled: the service flag, a store marked
                // CANCELLED, or a cancelled builder.
                if (!cancelled && (playlistStore==null || !playlistStore.isCancelled())
                    && (expander==null || !expander.isCancelled()))
                {

                    if (pl != null) {
                        notifyLoadSuccess(pl, filename);
                    } else {
                        // A null playlist covers not found, stale, failed and I/O error. The
                        // status set in loadPlaylist tells them apart.
                        notifyLoadFail(filename);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPANDING is stored first, so isExpanding and isSavingOrExpanding are true while
                // the builder works.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist existing = getCurrentPlaylist();
                // Kept so the later error broadcasts can name the playlist.
                final String existingPlaylistId = existing==null ? null : existing.id;
                // Expansion needs a current playlist. Without one, the else branch sends
                // ERROR_EXPANDING with neither a filename nor an id.
                if (existing != null) {
                    Playlist expanded = null;
                    // A missing id defaults to 0, and getStringArray throws
                    // Resources.NotFoundException for it, so all four ids must be supplied.
                    final int
                            filesArrayId = intent.getIntExtra(FILES_ARRAY_RES_ID_EXTRA, 0),
                            titlesArrayId = intent.getIntExtra(TITLES_ARRAY_RES_ID_EXTRA, 0),
                            descriptionsArrayId = intent.getIntExtra(DESCRIPTIONS_ARRAY_RES_ID_EXTRA, 0),
                            trackTypesArrayId = intent.getIntExtra(TRACK_TYPES_ARRAY_RES_ID_EXTRA, 0);


                    final String filename = intent.getStringExtra(FILENAME_EXTRA);
                    // A null filename passes this test. savePlaylist rejects it later with
                    // ERROR_SAVING.
                    final boolean saveAfterExpanded = !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);

                    // A cancel that arrived before this intent was dequeued is seen here, before
                    // any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, existing.id);
                        return;
                    } else if (existing != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // Stored in the field so onStartCommand and onDestroy can cancel it
                            // while addTracks runs.
                            expander = new Playlist.PlaylistBuilder(existing.id, existing.title);
                            if (expander!=null) {
                                // All four arrays are read from resources before the builder
                                // receives them together.
                                String[] files = res.getStringArray(filesArrayId);
                                String[] titles = res.getStringArray(titlesArrayId);
                                String[] descriptions = res.getStringArray(descriptionsArrayId);
                                String[] trackTypes = res.getStringArray(trackTypesArrayId);

                                // carry the existing playlist's settings over to the expanded one
                                Playlist.PlaylistBuilder builder = expander;
                                // Only these four settings are copied. The id and title were given
                                // to the builder's constructor.
                                builder.description = existing.description;
                                builder.imageUrl = existing.imageUrl;
                                builder.author = existing.author;
                                builder.category = existing.category;
                                expanded = builder
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // Cancellation takes precedence over any playlist the builder returned.
                    if (expander!=null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, existingPlaylistId);
                        return;
                    }

                    if (expanded != null) {
                        // EXPANDED is stored before the notifications. If a save follows,
                        // savePlaylist then moves the status on to SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist.
                        // broadcastPlaylistExpanded then makes it current.
                        AudioService.onPlaylistExpanded(expanded);
                        broadcastPlaylistExpanded(expanded);
                        if (saveAfterExpanded) {
                            // The save uses the expanded playlist directly.
                            // broadcastPlaylistExpanded has also just made that playlist current.
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, existingPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here as well, so onDestroy leaves the store alone even if
                // savePlaylist then rejects the input.
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current. A null playlist or an empty filename ends in
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME_EXTRA));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns the playlist read from fileName, or null. A null result comes with the status set to
     * NOT_FOUND, STALE or ERROR_LOADING, or left at LOADING when the store reports it was
     * cancelled or failed.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMs) {
        Playlist playlist = null;
        // Assigned to the field before opening, so a cancel that arrives during open or
        // readPlaylist can reach it.
        playlistStore = new Playlist.PlaylistStorage();
        if (playlistStore!=null) {
            try {
                // The time is taken before open, so the time spent opening is not counted in the
                // age.
                long now = System.currentTimeMillis();
                // A FileNotFoundException thrown here is caught separately below, so a missing
                // file is reported as NOT_FOUND rather than ERROR_LOADING.
                playlistStore.open(this, fileName);
                // Returns null with the status still LOADING. Unless cancellation is reported
                // instead, notifyLoadFail then sends LOADING.
                if (playlistStore.isCancelled() || playlistStore.isFailed()) {
                    return playlist;
                }
                long age = now - playlistStore.timestamp;
                // A negative age (saved time later than now) also counts as stale. Example: with a
                // max of 86,400,000 ms and a save 25 h ago, age is 90,000,000, which gives STALE.
                // A max of 0 or less skips the check.
                if (maxAgeMs > 0 && (age < 0 || age > maxAgeMs)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                // FRESH is set only after readPlaylist returns without throwing. An IOException
                // from the read gives ERROR_LOADING, and playlist stays null.
                playlist = playlistStore.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told before the LOADED broadcast is sent.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Sends the NOT_LOADED broadcast with the filename, and with whatever status loadPlaylist left
     * in the field.
     */
    private void notifyLoadFail(String fileName) {
        Intent statusIntent = new Intent();
        statusIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers tell NOT_FOUND, STALE and ERROR_LOADING apart.
        statusIntent.putExtra(PLAYLIST_STATUS_EXTRA, status.name());
        statusIntent.putExtra(PLAYLIST_FILENAME_EXTRA, fileName);
        broadcastManager.sendBroadcast(statusIntent);
    }

    /**
     * Makes the loaded playlist current and sends LOADED with its filename and id. A null playlist
     * sends nothing.
     */
    private void notifyLoadSuccess(Playlist playlistLoaded, String filename) {
        if (playlistLoaded != null) {
            Intent statusIntent = new Intent();
            statusIntent.setAction(PLAYLIST_LOADED_BROADCAST);
            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before sending, so receivers already see it through getCurrentPlaylist.
            setCurrentPlaylist(playlistLoaded);
            statusIntent.putExtra(PLAYLIST_FILENAME_EXTRA, filename);
            statusIntent.putExtra(PLAYLIST_ID_EXTRA, playlistLoaded.id);
            broadcastManager.sendBroadcast(statusIntent);
        }
    }

    /**
     * The status extra is read from the field, so the setStatus call just before this decides
     * which outcome receivers see. A null filename or id is left out instead of being put as null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent statusIntent = new Intent();
        statusIntent.setAction(ERROR_BROADCAST);
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra(PLAYLIST_STATUS_EXTRA, status.name());
        if (filename!=null) {
            statusIntent.putExtra(PLAYLIST_FILENAME_EXTRA, filename);
        }
        if (playlistId!=null) {
            statusIntent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }
        broadcastManager.sendBroadcast(statusIntent);
    }

    /**
     * commit writes synchronously on the worker thread, so readStatus sees the value once this
     * returns. prefKey picks the key, and the file is always STATUS_PREF_KEY.
     */
    private void saveStatus(String prefKey, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(STATUS_PREF_KEY, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(prefKey, status.name());
                editor.commit();
            }
        }
    }

    private void setStatus(PlaylistStatus status) {
        // The field is set first for the broadcasts on this thread, and the preference is written
        // next for readers in other components.
        this.status = status;
        saveStatus(STATUS_KEY, status);
    }

    /**
     * As in notifyLoadSuccess, the playlist is made current before the broadcast goes out. This
     * broadcast carries only the id, with no filename.
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent statusIntent = new Intent();
            statusIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(playlist);
            statusIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
            broadcastManager.sendBroadcast(statusIntent);
        }
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist!=null && filename!=null && !"".equals(filename)) {
            // Setting SAVING here matters when the call comes from the EXPAND branch, whose status
            // was EXPANDED: onDestroy then leaves this write alone.
            setStatus(PlaylistStatus.SAVING);
            // Replaces any load store in the field, so a later cancel or onDestroy check applies
            // to this write.
            playlistStore = new Playlist.PlaylistStorage(playlist);
            if (playlistStore==null) {
                return;
            }
            try {
                playlistStore.write(this, filename);
                // SAVED is stored only after write returns without an IOException. A failed write
                // falls through to ERROR_SAVING below.
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached both on rejected input and on IOException. A null filename leaves the broadcast
        // without a filename extra.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * savePlaylist calls this only after its filename check, so the filename extra is always
     * non-empty here.
     */
    private void broadcastPlaylistSaved(String filename) {
            Intent statusIntent = new Intent();
            statusIntent.setAction(PLAYLIST_SAVED_BROADCAST);
            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
            statusIntent.putExtra(PLAYLIST_FILENAME_EXTRA, filename);

        broadcastManager.sendBroadcast(statusIntent);
    }

}
