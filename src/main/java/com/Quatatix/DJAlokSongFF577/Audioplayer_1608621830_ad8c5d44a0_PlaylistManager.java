/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each step writes the current PlaylistStatus
 * to private shared preferences, so other components can poll it through the static readStatus
 * helpers. onHandleIntent dispatches on the action. Load reads a saved file through
 * Playlist.PlaylistStorage and checks its age. Expand rebuilds the static current playlist from
 * four string-array resources with Playlist.PlaylistBuilder and may then save it. Save writes the
 * current playlist. Cancel requests are acted on in onStartCommand, which flags cancellation,
 * cancels the active storage or builder and stops the service.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1608621830_ad8c5d44a0_PlaylistManager extends IntentService {
    /**
     * Action and broadcast names share this prefix; intent extras use a second prefix and the
     * preferences file name a third.
     */
    private static final String actionPrefix = "com.Quatatix.DJAlokSongFF577.Audioplayer_1608621830_ad8c5d44a0.PlaylistManager.";
    private static final String extraPrefix = "com.Quatatix.DJAlokSongFF577.PlaylistManager.extra.";
    private static final String prefsNamePrefix = "com.Quatatix.DJAlokSongFF577.Audioplayer_1608621830_ad8c5d44a0.";

    private static final String ACTION_LOAD = actionPrefix + "action.LOAD";
    public static final String ACTION_SAVE = actionPrefix + "action.SAVE";
    private static final String ACTION_CANCEL = actionPrefix + "action.CANCEL";
    public static final String ACTION_EXPAND = actionPrefix + "action.EXPAND";

    public static final String EXTRA_FILES_ARRAY_ID = extraPrefix + "FILES_RES_ID";
    public static final String EXTRA_TITLES_ARRAY_ID = extraPrefix + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_ARRAY_ID = extraPrefix + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACKTYPES_ARRAY_ID = extraPrefix + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_FILENAME = extraPrefix + "FILENAME";
    public static final String EXTRA_MAX_AGE_IN_MILLISECS = extraPrefix + "MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = extraPrefix + "PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = extraPrefix + "SAVE_AFTER_EXPANDING";

    private static final String BROADCAST_ERROR = actionPrefix + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = actionPrefix + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = actionPrefix + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = actionPrefix + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = actionPrefix + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Carries status.name() in error and not-loaded broadcasts, so receivers can tell which
     * failure occurred.
     */
    public static final String EXTRA_STATUS = extraPrefix + "STATUS";

    /**
     * The status is stored in this private preferences file under PREF_STATUS as an enum name,
     * written by saveStatusPref and parsed by readStatus.
     */
    private static final String SHARED_PREFS_NAME = prefsNamePrefix + "PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Written by onStartCommand on the main thread and read on the worker thread, hence volatile;
     * the shown code only ever sets it to true, so once set, every later load or expand in this
     * instance reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Hold the operation in progress so onStartCommand and onDestroy can cancel it from another
     * thread.
     */
    private volatile Playlist.PlaylistStorage storage;
    private volatile Playlist.PlaylistBuilder builder;

    /**
     * Mirrors the last value written by setStatus; error and not-loaded broadcasts report it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it is shared across all requests and service instances; load and expand replace
     * it on success, and save writes whatever it holds.
     */
    private static Playlist currentPlaylist;

    public Audioplayer_1608621830_ad8c5d44a0_PlaylistManager() {
        super("Audioplayer_1608621830_ad8c5d44a0_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist skip the age check, whereas a load intent without this
     * extra gets the one-day default in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1608621830_ad8c5d44a0_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_IN_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads the playlist saved in the specified file, rejecting it when it is older than the given maximum age
     *
     * @param fileName file name of the saved playlist
     * @param maxAgeInMillisecs maximum accepted age, or 0 to accept any age
     */
    private Playlist loadPlaylist(String fileName, long maxAgeInMillisecs) {
        // Returns null on every failure. A stale file sets STALE, a missing file NOT_FOUND and
        // other I/O errors ERROR_LOADING. A cancelled or failed open returns without changing the
        // status, leaving it at LOADING. The storage goes into the field before opening so a
        // cancel can reach it mid-read.
        storage = new Playlist.PlaylistStorage();
        if (storage != null) {
            try {
                Playlist res;
                // The clock is read before opening, so the age is measured from the start of the
                // request rather than after the read.
                long now = System.currentTimeMillis();
                storage.open(this, fileName);
                if (storage.isCancelled() || storage.isFailed()) {
                    return null;
                }

                long age = now - storage.timestamp;
                // Example: with the one-day default of 86400000 ms, a file stamped 90000000 ms ago
                // gives age > max and is STALE. A timestamp in the future gives a negative age and
                // is also STALE. A max of 0 accepts any age.
                if (maxAgeInMillisecs > 0 && (age < 0 || age > maxAgeInMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                res = storage.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told about the playlist here; onHandleIntent makes it the
                // current playlist only after the cancellation checks.
                AudioService.onPlaylistLoaded(res);

                return res;
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
                return null;
            } catch (IOException e) {
                e.printStackTrace();
            }
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return null;
    }

    /**
     * Reads the persisted value rather than the service field, so it works from any component. It
     * returns UNKNOWN when nothing has been stored. Enum.valueOf throws IllegalArgumentException
     * for a stored string that names no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS))
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    public static String getActionPrefix() {
        return actionPrefix;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audioplayer_1608621830_ad8c5d44a0_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Saves the specified playlist to disk
     *
     * @param playlist Playlist
     * @param fileName Save to file name
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        // A null playlist or a null or empty file name ends with ERROR_SAVING and an error
        // broadcast before anything is written.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        // SAVING is persisted before writing, so isSavingOrExpanding reports it and onDestroy
        // leaves the write running.
        setStatus(PlaylistStatus.SAVING);
        storage = new Playlist.PlaylistStorage(playlist);
        if (storage == null) {
            return;
        }
        try {
            // On success the status becomes SAVED and a saved broadcast names the file. An
            // IOException instead gives ERROR_SAVING and an error broadcast.
            storage.write(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(fileName);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Keeps the field and the stored preference in step; every status change in this class goes
     * through here.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusPref(PREF_STATUS, status);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // broadcastManager is set in onCreate, so broadcasts depend on onCreate having run first.
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatusPref(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the new status is on disk
                // before the next step runs.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an error to the UI
     *
     * @param fileName File name on which the original failing operation was working on
     */
    private void broadcastError(String fileName, String playlistId) {
        // Reports the current status field, so callers set the failure status before calling this.
        // The file name and playlist id are added only when non-null.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null)
            intent.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * This and the two helpers below read the persisted status, not the running service's field.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast in this class is sent through this in-process manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A load still opening or pending is marked cancelled, but a save in progress is left to
        // finish. A running or pending builder is cancelled either way.
        if (status != PlaylistStatus.SAVING && storage != null && (storage.isRunning() || storage.isPending())) {
            storage.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
        }
        if (builder != null && (builder.isRunning() || builder.isPending())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one queued intent at a time, so load, expand and save never
        // overlap each other.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_IN_MILLISECS, 86400000L);
                // A missing or empty file name fails before any storage is opened.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                Playlist res = loadPlaylist(fileName, maxAgeInMillisecs);

                // Checked after loading, so a cancel overrides whatever status loadPlaylist set.
                // The builder check also covers a builder left from an earlier expand in this
                // instance.
                if (cancelled
                        || (storage != null && storage.isCancelled())
                        || (builder != null && builder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                // The not-loaded broadcast carries the status left by loadPlaylist: STALE,
                // NOT_FOUND, ERROR_LOADING, or LOADING after a cancelled or failed open.
                if (res == null) {
                    Intent bc = new Intent();
                    bc.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    bc.addCategory(Intent.CATEGORY_DEFAULT);
                    bc.putExtra(EXTRA_STATUS, status.name());
                    bc.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(bc);
                    return;
                }

                if (res != null) {
                    Intent bc = new Intent();
                    bc.setAction(BROADCAST_PLAYLIST_LOADED);
                    bc.addCategory(Intent.CATEGORY_DEFAULT);
                    // The current playlist is replaced before broadcasting, so receivers calling
                    // getCurrentPlaylist see the loaded one.
                    currentPlaylist = res;
                    bc.putExtra(EXTRA_FILENAME, fileName);
                    bc.putExtra(EXTRA_PLAYLIST_ID, res.id);
                    broadcastManager.sendBroadcast(bc);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist res = null;
                String playlistId = null;

                // The static field is copied into a local, so a concurrent setCurrentPlaylist does
                // not change the playlist mid-expand.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    playlistId = playlist.id;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // All four ids are needed. A missing extra leaves 0, and Resources.getStringArray
                // throws Resources.NotFoundException for an id that resolves to no array.
                final int filesArrayResId = intent.getIntExtra(EXTRA_FILES_ARRAY_ID, 0);
                final int titlesArrayResId = intent.getIntExtra(EXTRA_TITLES_ARRAY_ID, 0);
                final int descriptionsArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_ARRAY_ID, 0);
                final int trackTypesArrayResId = intent.getIntExtra(EXTRA_TRACKTYPES_ARRAY_ID, 0);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                final boolean saveAfterExpanding;
                // Saving is requested only when the flag is set and the name is not empty. A null
                // name with the flag set still counts, and savePlaylist then reports ERROR_SAVING.
                if ("".equals(fileName) || !intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                    saveAfterExpanding = false;
                } else {
                    saveAfterExpanding = true;
                }

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources r = getResources();
                    if (r != null) {
                        // The builder is stored in the field so a cancel can reach it. It keeps
                        // the playlist's id, title, description, image, author and category, and
                        // takes its tracks from the resource arrays.
                        builder = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                        if (builder != null) {
                            String[] files = r.getStringArray(filesArrayResId);
                            String[] titles = r.getStringArray(titlesArrayResId);
                            String[] descriptions = r.getStringArray(descriptionsArrayResId);
                            String[] trackTypes = r.getStringArray(trackTypesArrayResId);
                            builder.description = playlist.description;
                            builder.imageUrl = playlist.imageUrl;
                            builder.author = playlist.author;
                            builder.category = playlist.category;
                            // The four arrays are passed side by side, one entry per track at
                            // matching positions.
                            res = builder.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel during the build wins even when a playlist was produced; that result is
                // then discarded.
                if (builder != null && builder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (res != null) {
                    // On success the status becomes EXPANDED, AudioService is notified, and the
                    // playlist becomes current and is broadcast. The optional save then moves the
                    // status on to SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(res);

                    if (res != null) {
                        Intent bc = new Intent();
                        bc.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        bc.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = res;
                        bc.putExtra(EXTRA_PLAYLIST_ID, res.id);
                        broadcastManager.sendBroadcast(bc);
                    }

                    if (saveAfterExpanding) {
                        savePlaylist(res, fileName);
                    }
                } else {
                    // Reached when no playlist was built, for example when getResources returned
                    // null.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, while the worker may still be busy, so a
        // cancel reaches the operation in progress. stopSelf without a start id ends the service,
        // which leads to onDestroy. The cancel intent is still passed to super and queued, where
        // onHandleIntent treats it as a no-op.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (storage != null) {
                    storage.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
