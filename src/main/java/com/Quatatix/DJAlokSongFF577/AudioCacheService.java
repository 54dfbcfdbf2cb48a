/*
 * Tracks which remote audio URIs have local copies and runs their downloads, deletes, saves and
 * loads as an Android service. Clients either bind and call the AudioCacheApi methods, or send
 * start intents with one of the ACTION_ constants. The real work goes to separate services
 * (FileDownloader, AudioCacheSaver, AudioCacheLoader, AudioCacheUpdater), which report back
 * through local broadcasts. Four inner receivers turn those broadcasts into changes on the current
 * AudioCacheMap and pass them on to clients under this service's own BROADCAST_ actions. Maps are
 * kept in a static registry keyed by filename, currentFile names the one in use, and savingFile
 * and loadingFile block duplicate saves and loads. A counter of active downloads keeps the service
 * in the foreground until the last download ends, and unsaved changes are saved at that point.
 */
package com.Quatatix.DJAlokSongFF577;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The service implements AudioCacheApi itself, and onBind wraps this instance in a ServiceBinder.
 * The accessor methods check cache for null because onDestroy sets it to null while the object may
 * still be referenced.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /*
    ====================================================================================
    Constants
    ====================================================================================
     */
    /**
     * Extras
     */
    public static final String EXTRA_FILENAME = "com.Quatatix.DJAlokSongFF577.extra.FILENAME";
    /**
     * Several of these keys are used in both directions. The same names go into intents sent to
     * the helper services and are read back from the broadcasts those services send, so changing a
     * value here affects both sides.
     */
    public static final String EXTRA_ERROR_MESSAGE = "com.Quatatix.DJAlokSongFF577.extra.ERROR_MESSAGE";
    public static final String EXTRA_FROM_URI = "com.Quatatix.DJAlokSongFF577.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.Quatatix.DJAlokSongFF577.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = "com.Quatatix.DJAlokSongFF577.extra.ACCEPT_HEADER";
    public static final String EXTRA_AUTOPLAY = "com.Quatatix.DJAlokSongFF577.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.Quatatix.DJAlokSongFF577.extra.AUTOPLAY_INTENT";
    public static final String EXTRA_TIMESTAMP = "com.Quatatix.DJAlokSongFF577.extra.TIMESTAMP";
    public static final String EXTRA_STATUS = "com.Quatatix.DJAlokSongFF577.extra.STATUS";
    public static final String EXTRA_FILE = "com.Quatatix.DJAlokSongFF577.extra.FILE";
    public static final String EXTRA_KEY = "com.Quatatix.DJAlokSongFF577.extra.KEY";
    public static final String EXTRA_PATH = "com.Quatatix.DJAlokSongFF577.extra.PATH";
    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.Quatatix.DJAlokSongFF577.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.Quatatix.DJAlokSongFF577.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE = "com.Quatatix.DJAlokSongFF577.extra.OVERWRITE";
    public static final String EXTRA_ONLY_IF_CHANGED = "com.Quatatix.DJAlokSongFF577.extra.ONLY_IF_CHANGED";
    public static final String EXTRA_MERGE_AND_DELETE = "com.Quatatix.DJAlokSongFF577.extra.MERGE_AND_DELETE";

    /**
     * These two keys are only read here, from PROGRESS broadcasts. A missing extra reads as 0
     * bytes.
     */
    private static final String EXTRA_PROGRESS_BYTES = "com.Quatatix.DJAlokSongFF577.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.Quatatix.DJAlokSongFF577.extra.TOTAL_BYTES";

    /**
     * Broadcasts
     */
    public static final String BROADCAST_DOWNLOADING = "com.Quatatix.DJAlokSongFF577.AudioCache.broadcast.DOWNLOADING";
    /**
     * Every broadcast this service sends goes through LocalBroadcastManager with CATEGORY_DEFAULT
     * added, so a client IntentFilter should list that category to match.
     */
    public static final String BROADCAST_DOWNLOADED = "com.Quatatix.DJAlokSongFF577.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_DELETED = "com.Quatatix.DJAlokSongFF577.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_SAVED = "com.Quatatix.DJAlokSongFF577.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_LOADED = "com.Quatatix.DJAlokSongFF577.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_STATUS_CHANGE = "com.Quatatix.DJAlokSongFF577.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.Quatatix.DJAlokSongFF577.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_CANCELLED = "com.Quatatix.DJAlokSongFF577.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.Quatatix.DJAlokSongFF577.AudioCache.broadcast.ERROR";

    /**
     * Actions from the client
     */
    public static final String ACTION_START = "com.Quatatix.DJAlokSongFF577.AudioCache.action.START";
    /**
     * These actions are handled in onStartCommand. START and SET_ITEM only get the service started
     * and change nothing.
     */
    public static final String ACTION_SAVE_CACHE = "com.Quatatix.DJAlokSongFF577.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.Quatatix.DJAlokSongFF577.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM = "com.Quatatix.DJAlokSongFF577.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD = "com.Quatatix.DJAlokSongFF577.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.Quatatix.DJAlokSongFF577.AudioCache.action.DELETE";

    /**
     * Preference keys for per-file notfound markers.
     * A marker is written when a cache file was merged and deleted, or was not found
     * while merging; marked files are not merged again.
     */
    private static final String PREFS_NAME = "AudioCacheService";
    /**
     * The full preference key is this prefix plus the cache filename. For a file named old.cache
     * the marker key is notfound_old.cache.
     */
    private static final String PREF_NOTFOUND_PREFIX = "notfound_";

    /**
     * Notification manager and the builder used for downloads.
     */
    private NotificationManager notificationManager;
    /**
     * The builder is created lazily in getNotificationBuilder and then reused, so every download
     * and progress update rebuilds the same notification id.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * This listener is given to each AudioCacheMap constructed here, and is set on registered maps
     * adopted in switchTo and in the merge branch of the loader receiver. Deletions reported by a
     * map therefore reach clients as DELETED or ERROR broadcasts.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String url, String path, boolean success) {
            if (success) {
                notifyDeleted(url, path);
            } else {
                // EXTRA_FILE carries the URL here, and the message is the unable_to_delete_file
                // string formatted with the local path.
                notifyErrorMessage(url, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * This is the capacity given to every AudioCacheMap built in this class: by the field
     * initializer, in onCreate and in switchTo.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * The current cache
     */
    private AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), deleteListener);

    /**
     * All registered caches, by filename
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Last save time, in ms
     */
    private long lastSaveTime;

    /**
     * Last change time, in ms
     */
    private long lastChangeTime;

    /**
     * Filename of the current cache
     */
    private String currentFile = "";

    /**
     * Set of downloads which are still pending.
     */
    private Set<String> pendingDownloads;

    /**
     * Number of active downloads
     */
    private int activeDownloads;

    /**
     * Local broadcast manager
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Receiver used to handle broadcasts from the FileDownloader
     */
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Each of these receivers is created and registered once in onCreate, then unregistered and
     * set to null in onDestroy.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Status listener
     */
    private CacheStatusListener statusListener;

    /**
     * Filename which is currently being saved
     */
    private String savingFile;

    /**
     * Filename which is currently being loaded
     */
    private String loadingFile;

    /**
     * Filename to load when the current save is complete
     */
    private String pendingLoadFile = "";

    /**
     * Used to notify the client of status changes.
     */
    private CacheStatusListener cacheStatusListener = new CacheStatusListener() {
        @Override
        public void onStatusChanged(String file, CacheItem.Status status) {
            // Every status change counts as an unsaved edit. Stamping lastChangeTime here makes
            // hasUnsavedChanges true until a SAVED broadcast moves lastSaveTime past it.
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction(BROADCAST_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status travels as the enum's name string, for example "DOWNLOADING", so clients
            // compare it against CacheItem.Status names.
            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILE, file);
            broadcastManager.sendBroadcast(intent);

            if (statusListener != null) {
                statusListener.onStatusChanged(file, status);
            }
        }
    };

    /**
     * Count a download and run in the foreground.
     */
    private void showForeground(Notification notification) {
        // Each call counts one more download. The receivers subtract one for each finished,
        // cancelled or failed counted download and leave the foreground at zero, so increments
        // here and decrements there must stay paired.
        activeDownloads += 1;
        // Every call passes the same notification id, so concurrent downloads share one ongoing
        // notification instead of adding new ones.
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Return a binder for this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind creates a new ServiceBinder built around this service instance.
        return new ServiceBinder<>(this);
    }

    /**
     * Register a cache.
     */
    public static void registerCache(String fullPath, AudioCacheMap cache) {
        // A null or empty path is ignored. A null cache removes the path instead of storing it,
        // because ConcurrentHashMap does not accept null values.
        if (fullPath != null && fullPath.length() > 0) {
            // The registry is created on the first registration. Because it is static, it is
            // shared across service instances in the process and survives onDestroy.
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cache != null) {
                    cacheMaps.put(fullPath, cache);
                } else {
                    cacheMaps.remove(fullPath);
                }
            }
        }
    }

    /**
     * Get a registered cache.
     */
    public static AudioCacheMap getCache(String fullPath) {
        // The result is null for a null or empty name, before anything has been registered, or
        // when nothing is stored under that exact string.
        AudioCacheMap cache = null;
        if (fullPath != null && fullPath.length() > 0 && cacheMaps != null) {
            cache = cacheMaps.get(fullPath);
        }
        return cache;
    }

    /**
     * Create the service
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // The broadcast manager must exist before the receivers below register and before
        // cacheStatusListener can fire.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // This sets static state on other classes: the application context (not the service) for
        // ConnectivityUtil, and the "audio" subfolder of the app's files directory as the
        // directory for AudioCacheMap.
        ConnectivityUtil.context = getApplicationContext();
        AudioCacheMap.directory = new File(getFilesDir(), "audio").getPath();

        // setup notification channel
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. On older versions NotificationCompat
        // ignores the channel id that getNotificationBuilder passes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The id "audio_cache" has to match the one in getNotificationBuilder. Low importance,
            // secret lock screen visibility, and no badge, lights or vibration keep download
            // notifications quiet.
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(
                    Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A missing map or the EMPTY placeholder is replaced by a new map, so the status listener
        // below is attached to a map of this service's own.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }
        // Without this listener, status changes would neither stamp lastChangeTime nor reach
        // clients. switchTo and the merge branch reattach it whenever the current map changes.
        cache.statusListener = cacheStatusListener;

        // create file downloader receiver
        if (downloaderReceiver == null) {
            // These action strings must be identical to the ones FileDownloader broadcasts, or its
            // reports are never delivered here.
            IntentFilter filter = new IntentFilter("com.Quatatix.DJAlokSongFF577.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.Quatatix.DJAlokSongFF577.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.Quatatix.DJAlokSongFF577.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.Quatatix.DJAlokSongFF577.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.Quatatix.DJAlokSongFF577.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        // create cache saver receiver
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Quatatix.DJAlokSongFF577.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.Quatatix.DJAlokSongFF577.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.Quatatix.DJAlokSongFF577.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);

                // savingFile starts as an empty string, so no save counts as running; loadingFile
                // is reset the same way below.
                savingFile = "";
            }
        }

        // create cache loader receiver
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Quatatix.DJAlokSongFF577.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.Quatatix.DJAlokSongFF577.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.Quatatix.DJAlokSongFF577.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.Quatatix.DJAlokSongFF577.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);

                loadingFile = "";
            }
        }

        // create cache updater receiver
        if (updaterReceiver == null) {
            // Updater broadcasts report downloads that were requested under a cache file other
            // than the current one; the DOWNLOADED branch of FileDownloaderReceiver sends those
            // requests.
            IntentFilter filter = new IntentFilter("com.Quatatix.DJAlokSongFF577.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.Quatatix.DJAlokSongFF577.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.Quatatix.DJAlokSongFF577.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Called on low memory condition.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Called to start the service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // get the requested action
        String action = intent.getAction();

        // Each action is compared in turn. An action matching none of the constants falls through
        // and only returns.
        if (action.equals(ACTION_START)) {
            // nothing to do
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            // save the cache, filename may be null
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An omitted or empty filename falls back to currentFile. If both are empty, startSave
            // receives an empty or null name and starts nothing.
            if ((filename == null || filename.length() == 0) &&
                    currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            // With ONLY_IF_CHANGED set, the save runs only when a status changed after the last
            // confirmed save. Without it, a save starts unless that file is already being saved.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            // load the cache
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // This uses the same fallback as saving. loadFile then ignores empty names and a file
            // that is already loading.
            if ((filename == null || filename.length() == 0) &&
                    currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            loadFile(filename);
        } else if (action.equals(ACTION_SET_ITEM)) {
            // nothing to do
        } else if (action.equals(ACTION_DOWNLOAD)) {
            // download a file
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            // A missing autoplay extra reads as null, and download only forwards a non-null one.
            PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            download(fromUri, overwrite, autoPlay, autoPlayIntent);
        } else if (action.equals(ACTION_DELETE)) {
            // delete a file
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            // The outcome reaches clients only through DELETED or ERROR broadcasts. Nothing is
            // broadcast when the item is not cached, has no path, or its file is already gone.
            deleteDownload(fromUri);
        }

        // With START_NOT_STICKY, the system does not recreate the service after its process is
        // killed until a new start or bind arrives.
        return START_NOT_STICKY;
    }

    /**
     * Called when all clients have disconnected
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when a client binds again after all
        // clients have unbound.
        return true;
    }

    /**
     * The application task has been removed
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Called when service is being destroyed.
     */
    @Override
    public void onDestroy() {
        // stop receiving events
        if (downloaderReceiver != null) {
            // Receivers are unregistered first, so broadcasts that arrive after this point,
            // including the result of the save started below, are not handled by this instance.
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;

            // savingFile is cleared before saveIfChanged, so the final save starts even if an
            // earlier save of the same file was still marked as running.
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;

            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // A save of currentFile starts only if statuses changed after the last confirmed save. It
        // runs in the separate AudioCacheSaver service.
        saveIfChanged();

        if (cache != null) {
            // The map may still sit in the static registry. Detaching both listeners stops it from
            // calling back into this destroyed service.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    /**
     * Check if the current cache contains an item.
     */
    @Override
    public final boolean isTracked(String fromUri) {
        boolean result = false;

        if (cache != null) {
            // This uses contains, which asks whether an entry exists; download and deleteDownload
            // use isCached instead.
            result = cache.contains(fromUri);
        }

        return result;
    }

    /**
     * Open a new cache.
     */
    @Override
    public final void openCache(String filename) {
        // An empty name is ignored, and passing the name already in use returns without doing
        // anything.
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFile)) {
                    // already using the correct cache
                    return;
                }
                // When there is a current file, the outgoing map is registered under its name and
                // a save is started before switching, so its entries stay reachable through
                // getCache and on disk.
                if (currentFile != null && currentFile.length() > 0) {
                    // register the current cache
                    registerCache(currentFile, cache);
                    // and save it
                    saveCache(currentFile);
                } else {
                    // no current cache, just switch to the new one
                    switchTo(filename, true);
                    // For example, on the first openCache("a") with currentFile empty, switchTo
                    // merges the startup map into a map already registered as "a". If none is
                    // registered, it builds a new map and loads "a" from its file instead.
                    return;
                }
            }
            // switch to the new cache
            switchTo(filename, false);
        }
    }

    /**
     * Initiate a download, don't overwrite an existing file and don't autoplay.
     */
    @Override
    public final boolean download(String fromUri) {
        // Convenience form: no overwrite, no autoplay and no autoplay intent.
        return download(fromUri, false, false, null);
    }

    /**
     * Initiate a download. Existing files can be overwritten based on the overwrite flag.
     */
    @Override
    public final boolean download(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        // already downloading
        if (isPending(fromUri)) {
            // A URI already pending returns true without a second request, so repeated calls
            // neither start duplicate downloads nor raise activeDownloads again.
            return true;
        }

        // False means no download was started and no notification shown. The causes are: no cache,
        // an empty URI, or (checked below) the device being offline.
        if (cache == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }

        // Without overwrite, an item that is cached and whose file still exists is reported as
        // ALREADY_IN_CACHE and set to READY. If the file is gone, the download proceeds.
        if (!overwrite && cache.isCached(fromUri)) {
            String path = cache.getPath(fromUri);
            if (new File(path).exists()) {
                // file is already in cache
                cache.setStatus(fromUri, CacheItem.Status.READY);
                notifyAlreadyInCache(fromUri, path);
                return true;
            }
        }

        // This check comes after the cache hit, so items already on disk are still reported while
        // offline.
        if (ConnectivityUtil.isOnline() == false) {
            // not online
            return false;
        }

        // update UI. The foreground notification is shown and activeDownloads raised only past the
        // checks above, for a download that is really requested. Only the downloader and updater
        // receivers lower the counter.
        showForeground(getNotificationBuilder()
                .setContentText("")
                .build());

        // QUEUED is set before the request is sent. FileDownloaderReceiver later moves the item to
        // DOWNLOADING, DOWNLOADED, CANCELLED or ERROR.
        cache.setStatus(fromUri, CacheItem.Status.QUEUED);

        // create folder in case it is needed
        new File(cache.getDirectory()).mkdirs();

        // set the path for the file
        String path = cache.getTempPath(fromUri);
        // The item's path becomes the temp path before the request, and the same value is sent as
        // EXTRA_TO_PATH, so the cache entry and the downloader's target agree.
        cache.setPath(fromUri, path);

        // request the download
        Intent downloadIntent = new Intent(this, FileDownloader.class);
        downloadIntent.putExtra(EXTRA_FROM_URI, fromUri);
        downloadIntent.putExtra(EXTRA_TO_PATH, cache.getPath(fromUri));
        downloadIntent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
        downloadIntent.putExtra(EXTRA_AUTOPLAY, autoPlay);
        // currentFile is sent with the request and comes back in each downloader broadcast. This
        // lets the receiver tell whether the download still belongs to the active cache after
        // openCache has switched files.
        downloadIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
        downloadIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
        if (autoPlayIntent != null) {
            downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoPlayIntent);
        }
        downloadIntent.putExtra(EXTRA_OVERWRITE, false);
        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        unacceptableMimeTypes.add("text/html");
        downloadIntent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES,
                unacceptableMimeTypes);
        startService(downloadIntent);

        // remember the pending download
        markPending(fromUri);

        return true;
    }

    /**
     * Cancel a download which is queued or in progress.
     */
    @Override
    public final void cancelDownload(String fromUri) {
        // Only QUEUED or DOWNLOADING items get a cancel request; other states send nothing. The
        // status is not changed here; the CANCELLED broadcast from the downloader sets it and
        // lowers the counter.
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.Status status = cache.getStatus(fromUri);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent intent = new Intent("com.Quatatix.DJAlokSongFF577.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
                startService(intent);
            }
        }
    }

    /**
     * Delete the downloaded file of an item and reset its status.
     */
    @Override
    public final boolean deleteDownload(final String fromUri) {
        // Returns false when there is no cache, when fromUri is null or empty, or when the item is
        // not cached. Deleting the local file needs no network.
        if (cache == null || fromUri == null || fromUri.length() <= 0 ||
                cache.isCached(fromUri) == false) {
            return false;
        }

        // An entry without a path counts as success with nothing to delete, and no broadcast is
        // sent.
        final String path = cache.getPath(fromUri);
        if (path == null || path.length() <= 0) {
            // no path for the item
            return true;
        }
        File file = new File(path);
        // If the file is already gone, the item is set back to not completed and READY, again
        // without a DELETED broadcast.
        if (file.exists() == false) {
            // file was not found, reset cache status
            cache.setCompleted(fromUri, false);
            cache.setStatus(fromUri, CacheItem.Status.READY);
            return true;
        }
        // The item is reset only in the success branch of the callback, so a failed delete leaves
        // it marked completed and sends an ERROR broadcast with the path.
        FileDeleter fileDeleter = new FileDeleter(new FileDeleter.DeleteCallback() {
            @Override
            public final void onDeleteFinished(boolean success) {
                if (success) {
                    cache.setCompleted(fromUri, false);
                    cache.setStatus(fromUri, CacheItem.Status.READY);
                    notifyDeleted(fromUri, path);
                } else {
                    notifyErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                }
            }
        });
        fileDeleter.execute(path);
        // True means the delete was started, not that it succeeded.
        return true;
    }

    /**
     * Get the cache item for a remote file.
     */
    @Override
    public final CacheItem getItem(String fromUri) {
        CacheItem item;

        if (cache != null) {
            // Without a cache, this returns CacheItem.empty() rather than null.
            item = cache.getItem(fromUri);
        } else {
            item = CacheItem.empty();
        }

        return item;
    }

    /**
     * Check if a remote file is already cached.
     */
    @Override
    public final boolean isCached(String fromUri) {
        boolean result = false;

        if (cache != null) {
            result = cache.isCached(fromUri);
        }

        return result;
    }

    /**
     * Get the local full path for a cached item
     */
    @Override
    public final String getPath(String fromUri) {
        // Without a cache, the result is an empty string rather than null, and getFinalPath and
        // getDirectory behave the same way.
        String result = "";

        if (cache != null) {
            result = cache.getPath(fromUri);
        }

        return result;
    }

    /**
     * Get the final local path for a cached item.
     */
    @Override
    public final String getFinalPath(String fromUri) {
        // During a download, getPath returns the temp path set by download. This method asks the
        // map for the final location instead.
        String result = "";

        if (cache != null) {
            result = cache.getFinalPath(fromUri);
        }

        return result;
    }

    /**
     * Get directory used by this cache.
     */
    @Override
    public final String getDirectory() {
        String result = "";

        if (cache != null) {
            result = cache.getDirectory();
        }

        return result;
    }

    /**
     * Set the transfer progress.
     */
    @Override
    public final void setProgress(String fromUri, int progress) {
        // This setter and those below do nothing when there is no cache, as after onDestroy.
        if (cache != null) {
            cache.setProgress(fromUri, progress);
        }
    }

    /**
     * Set the transfer progress along with the status
     */
    @Override
    public final void setProgress(String fromUri, int progress, CacheItem.Status status) {
        if (cache != null) {
            cache.setProgress(fromUri, progress, status);
        }
    }

    /**
     * Set an item's status
     */
    @Override
    public final void setStatus(String fromUri, CacheItem.Status status) {
        if (cache != null) {
            cache.setStatus(fromUri, status);
        }
    }

    /**
     * Set an item's completed flag
     */
    @Override
    public final void setCompleted(String fromUri, boolean completed) {
        if (cache != null) {
            cache.setCompleted(fromUri, completed);
        }
    }

    /**
     * Merge the contents of another cache with the current cache.
     */
    @Override
    public final void mergeAndDeleteFile(String filename) {
        // The merge is asynchronous. The loader reads the other file, and the merge itself happens
        // when its LOADED broadcast, with MERGE_AND_DELETE set, reaches AudioCacheLoaderReceiver.
        if (filename.length() > 0) {
            // skip files which were already merged or not found
            boolean notFound = false;
            SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (prefs != null) {
                // A true marker means this file was merged or found missing earlier. For example,
                // once "old" has been merged, the key notfound_old blocks a second merge.
                notFound = prefs.getBoolean(PREF_NOTFOUND_PREFIX + filename, false);
            }

            // The current file is never merged into itself.
            if (!notFound && !filename.equals(currentFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, filename);
                intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
                startService(intent);
            }
        }
    }

    /**
     * Switch to a new cache with the specified filename.
     */
    private void switchTo(String filename, boolean merge) {
        // get the pre-registered cache if there is one
        AudioCacheMap cacheMap = getCache(filename);
        // With no registered map, a new map is created, registered and filled by an asynchronous
        // load, so it is empty until LOADED arrives. The merge flag has no effect on this path.
        if (cacheMap == null) {
            cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
            cache.statusListener = cacheStatusListener;
            registerCache(filename, cache);
            // load the cache from its file
            loadFile(filename);
        } else {
            // Listeners are reattached because a registered map may have had them cleared by
            // onDestroy or set by no one.
            cacheMap.deleteListener = deleteListener;
            cacheMap.statusListener = cacheStatusListener;

            // With merge set, the outgoing map's entries are merged into the registered map before
            // it becomes current.
            if (merge && cache != null && cacheMap != cache) {
                cacheMap.mergeFrom(cache);
            }

            cache = cacheMap;
        }

        // currentFile changes in both branches, and the LOADED handler accepts a normal load only
        // when its filename equals this value.
        currentFile = filename;
    }

    /**
     * Initiate a cache save if there have been any updates.
     */
    private void saveIfChanged() {
        // if any changes have been made, save the cache
        if (hasUnsavedChanges()) {
            saveCache(currentFile);
        }
    }

    /**
     * Returns true if the cache has changed since it was last saved.
     */
    private boolean hasUnsavedChanges() {
        // Both values are wall-clock milliseconds. For example, a change at 1000 and a save
        // confirmed at 1500 give false; another change at 1600 gives true. A change made while a
        // save is still running is stamped before that save's confirmation, so it reads as saved.
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Initiate a cache save for the specified file.
     */
    private void saveCache(String filename) {
        startSave(filename, cache);
    }

    /**
     * Initiate a cache save.
     */
    private void startSave(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null) {
            // Only one save per filename is tracked. A second request while the first is still
            // running is dropped, not queued.
            if (filename.equals(savingFile)) {
                // this file is already being saved
                return;
            }

            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The map is registered before the saver starts, so getCache(filename) returns it
            // while the save runs.
            registerCache(filename, cache);
            intent.putExtra(EXTRA_FILENAME, filename);
            savingFile = filename;
            // startForegroundService allows the start from the background on API 26 and later. The
            // platform then expects the started service to call startForeground promptly.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Initiate a cache load.
     */
    final void loadFile(String filename) {
        // skip if this file is already being loaded
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
            // A second load of a file that is already loading is skipped. loadingFile is cleared
            // only by a LOADED for currentFile, by CANCELLED, FILE_NOT_FOUND or ERROR for that
            // file, or by onDestroy.
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, filename);
            loadingFile = filename;
            startService(intent);

            // A load started directly also satisfies a deferred load of the same file.
            if (filename.equals(pendingLoadFile)) {
                pendingLoadFile = "";
            }
        }
    }

    /**
     * Get the notification to use while downloading.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        // The builder is built once and reused. download resets its text to empty, and PROGRESS
        // updates set the text to the file name and add a progress bar.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Flag an item as a pending download.
     */
    private void markPending(String fromUri) {
        // The set is created on first use, and the receivers set it back to null when it empties,
        // so null and empty both mean no pending downloads.
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Check an item to see if it is a pending download.
     */
    final boolean isPending(String fromUri) {
        return (pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri));
    }

    /**
     * Each notify method sends one local broadcast with CATEGORY_DEFAULT. The URL travels as
     * EXTRA_FROM_URI and the local path as EXTRA_TO_PATH.
     */
    final void notifyDownloaded(String url, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, url);
        intent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }
    final void notifyDeleted(String url, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, url);
        intent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }
    private void notifyAlreadyInCache(String url, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, url);
        intent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * LOADED and CANCELLED carry only the cache filename, in EXTRA_FILENAME.
     */
    final void notifyLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
    final void notifyCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * Without a message, EXTRA_FILE is an empty string, so clients cannot tell which item or file
     * failed.
     */
    final void notifyError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * Every caller in this class passes an item's URL as filename, and it is sent in EXTRA_FILE.
     */
    final void notifyErrorMessage(String filename, String message) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FILE, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * This is static and takes a Context so the inner receivers can call it with
     * AudioCacheService.this. apply updates the in-memory preferences at once, so
     * mergeAndDeleteFile sees the marker before the disk write finishes.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean(PREF_NOTFOUND_PREFIX + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Only results for savingFile are acted on; results for any other filename are ignored, since
     * only one save is tracked.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * Handle async broadcast intents.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.Quatatix.DJAlokSongFF577.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile)) {
                    // lastSaveTime is set on confirmation rather than on request, so a save that
                    // is cancelled or fails leaves the changes counted as unsaved.
                    lastSaveTime = System.currentTimeMillis();

                    Intent notification = new Intent();
                    notification.setAction(BROADCAST_SAVED);
                    notification.addCategory(Intent.CATEGORY_DEFAULT);
                    notification.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(notification);

                    savingFile = "";

                    // Whatever the outcome of the save, savingFile is cleared and a load deferred
                    // in pendingLoadFile starts now, so deferred loads begin only after the save
                    // has ended.
                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        loadFile(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }

            } else if ("com.Quatatix.DJAlokSongFF577.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile)) {
                    notifyCancelled(filename);
                    savingFile = "";

                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        loadFile(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }

            } else if ("com.Quatatix.DJAlokSongFF577.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile)) {
                    // A save error sends a generic error with an empty file.
                    notifyError();
                    savingFile = "";

                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        loadFile(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            }
        }
    }

    /**
     * Two kinds of loads arrive here: a normal load of currentFile, and a merge load from
     * mergeAndDeleteFile. They are told apart by EXTRA_MERGE_AND_DELETE.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /**
         * Handle async broadcast intents.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.Quatatix.DJAlokSongFF577.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                    if (mergeAndDelete) {
                        boolean success = false;

                        if (filename != null && filename.length() > 0 &&
                                !filename.equals(currentFile)) {
                            // Null means no map is registered under the merged filename, so
                            // nothing is merged, no marker is written and no LOADED is sent.
                            AudioCacheMap mergeFrom = AudioCacheService.getCache(filename);
                            if (mergeFrom != null) {
                                mergeFrom.deleteListener = deleteListener;
                                mergeFrom.statusListener = cacheStatusListener;

                                // The current entries are merged into the loaded map. That map
                                // then replaces the current one and is registered under
                                // currentFile, so the name stays the same and only the object
                                // changes.
                                if (mergeFrom != cache && cache != null) {
                                    mergeFrom.mergeFrom(cache);
                                }

                                cache = mergeFrom;
                                registerCache(currentFile, cache);

                                // delete the filename which was merged and deleted
                                File f = getFileStreamPath(filename);
                                final String path = f.getAbsolutePath();
                                if (f.exists()) {
                                    FileDeleter fileDeleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                                        @Override
                                        public void onDeleteFinished(boolean success) {
                                        }
                                    });
                                    fileDeleter.execute(path);
                                }

                                // track that this file has been merged and deleted, to avoid
                                // unintended re-merges
                                markNotFound(AudioCacheService.this, filename);

                                // unregister the merged cache
                                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                                    // Once removed, the merged map is reachable only as the
                                    // current cache under currentFile.
                                    cacheMaps.remove(filename);
                                }

                                success = true;
                            }
                        }

                        if (success) {
                            // The merge counts as a change, so the next save writes the combined
                            // entries to currentFile.
                            lastChangeTime = System.currentTimeMillis();
                            notifyLoaded(filename);
                        }
                    } else {
                        // A normal LOADED for a file other than currentFile is ignored, and
                        // loadingFile is left unchanged.
                        if (filename.equals(currentFile)) {
                            // switchTo adopts the map registered for currentFile and, if it
                            // differs from the one in use, merges the current entries into it.
                            switchTo(filename, true);

                            if (filename.equals(pendingLoadFile)) {
                                pendingLoadFile = "";
                            }

                            lastChangeTime = System.currentTimeMillis();
                            notifyLoaded(filename);

                            loadingFile = "";
                        }
                    }
                }
            } else if ("com.Quatatix.DJAlokSongFF577.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFile)) {
                    notifyCancelled(filename);
                    loadingFile = "";
                }

            } else if ("com.Quatatix.DJAlokSongFF577.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // For a merge, a missing file is marked so mergeAndDeleteFile skips it from now
                // on. For a normal load of loadingFile, the load ends with a generic error.
                if (mergeAndDelete) {
                    // the cache to merge from no longer exists
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    // the requested cache file does not exist
                    if (filename != null && filename.equals(loadingFile)) {
                        notifyError();
                        loadingFile = "";
                    }
                }

            } else if ("com.Quatatix.DJAlokSongFF577.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // Errors during a merge load are dropped without a marker, so the merge can be
                // requested again later.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFile)) {
                        notifyError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Handle async broadcast intents.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Each downloader broadcast carries the cache filename of its request. currentCache is
            // true when that filename matches currentFile; otherwise an item is handled only if
            // the current map contains its URI.
            String fileReference = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            boolean currentCache = false;
            if (fileReference != null && fileReference.equals(currentFile)) {
                currentCache = true;
            }

            if ("com.Quatatix.DJAlokSongFF577.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    // A download from another cache whose URI the current map does not hold
                    // changes nothing here.
                    if (currentCache || cache.contains(fromUri)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);

                        // Marking the URI pending here makes isPending true for it when its
                        // DOWNLOADED, CANCELLED or ERROR broadcast arrives, even if download() did
                        // not mark it in this instance.
                        markPending(fromUri);

                        Intent notification = new Intent();
                        notification.setAction(BROADCAST_DOWNLOADING);
                        notification.addCategory(Intent.CATEGORY_DEFAULT);
                        notification.putExtra(EXTRA_FROM_URI, fromUri);
                        notification.putExtra(EXTRA_TO_PATH, toPath);
                        broadcastManager.sendBroadcast(notification);
                    }
                }

            } else if ("com.Quatatix.DJAlokSongFF577.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentCache || cache.contains(fromUri)) {
                        // The order is: set the completed flag, read the path, then set the
                        // DOWNLOADED status, which fires the status broadcast and stamps
                        // lastChangeTime.
                        cache.setCompleted(fromUri, true);
                        String path = cache.getPath(fromUri);
                        cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        boolean wasDownloading = false;
                        // Autoplay fires as soon as the item is marked downloaded. A cancelled
                        // PendingIntent is ignored.
                        if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException ce) {
                                }
                            }
                        }
                        // wasDownloading is read before the URI is removed from pendingDownloads
                        // below, because it decides whether this download is subtracted from
                        // activeDownloads.
                        if (currentCache || isPending(fromUri)) {
                            wasDownloading = true;
                        }

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        notifyDownloaded(fromUri, path);
                        if (wasDownloading) {
                            activeDownloads -= 1;
                            // At zero the counter is clamped, unsaved statuses are saved and the
                            // foreground notification is removed. For example, with two downloads
                            // running, the first DOWNLOADED leaves 1 and keeps the notification.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // For a download requested under another cache file, AudioCacheUpdater records
                    // the result in that file, and its outcome comes back to
                    // AudioCacheUpdaterReceiver.
                    if (currentCache == false) {
                        // update external cache if there is one
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        if (fileReference != null && fileReference.length() > 0 &&
                                fromUri != null && fromUri.length() > 0 &&
                                path != null && path.length() > 0) {
                            Intent updateIntent = new Intent(
                                    "com.Quatatix.DJAlokSongFF577.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // The updater receives every original extra, the autoplay ones
                                // included, and then the cache filename, key and path are set
                                // explicitly.
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, fileReference);
                            updateIntent.putExtra(EXTRA_KEY, fromUri);
                            updateIntent.putExtra(EXTRA_PATH, path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }

            } else if ("com.Quatatix.DJAlokSongFF577.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentCache || cache.contains(fromUri)) {
                        long progress = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                        // With both extras missing, setProgress(0, 0, false) below shows no bar.
                        long total = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);

                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        if (path != null) {
                            // Only the last path segment is shown, trying '/' first and then '\\'.
                            // For example, /files/audio/song.tmp becomes song.tmp.
                            int pos = path.lastIndexOf('/');
                            if (pos < 0) {
                                pos = path.lastIndexOf('\\');
                            }
                            if (pos >= 0) {
                                path = path.substring(pos + 1);
                            }
                        } else {
                            path = "";
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(path)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        // This uses the same id as startForeground, so the foreground notification
                        // is updated in place.
                        notificationManager.notify(R.id.audio_download_notification,
                                notification);
                    }
                }

            } else if ("com.Quatatix.DJAlokSongFF577.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentCache || cache.contains(fromUri)) {
                        // A cancel does the same pending cleanup and counter decrement as
                        // DOWNLOADED, but sends no DOWNLOADED broadcast and fires no autoplay.
                        cache.setStatus(fromUri, CacheItem.Status.CANCELLED);

                        if (currentCache || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads -= 1;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }

            } else if ("com.Quatatix.DJAlokSongFF577.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentCache || cache.contains(fromUri)) {
                        cache.setStatus(fromUri, CacheItem.Status.ERROR);

                        String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        // A message from the downloader goes to clients together with the URL.
                        // Without one, a generic error with an empty file is sent.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            notifyErrorMessage(fromUri, errorMessage);
                        } else {
                            notifyError();
                        }

                        if (currentCache || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads -= 1;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Results are matched by EXTRA_KEY, which is the download URL, not by cache filename.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        /**
         * Handle async broadcast intents.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.Quatatix.DJAlokSongFF577.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra(EXTRA_PATH);

                    // Autoplay runs here using the extras copied from the original DOWNLOADED
                    // broadcast. A cancelled PendingIntent is ignored.
                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException ce) {
                            }
                        }
                    }

                    // The counter is lowered only for a URL that is still pending, since only
                    // those were counted. DOWNLOADED is broadcast either way.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        notifyDownloaded(key, path);
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        notifyDownloaded(key, path);
                    }
                }
            } else if ("com.Quatatix.DJAlokSongFF577.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    // A cancelled or failed update only releases the pending slot and the counter;
                    // no client broadcast is sent.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.Quatatix.DJAlokSongFF577.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
