/*
 * Shows the current playlist's track titles in a grid, filled when PlaylistManager reports a
 * loaded or expanded playlist, and asks for an expansion when none is saved. It starts and binds
 * AudioCacheService. A tap hands the track to a Downloader whose listener calls
 * onDownloadFinished, which starts AudioService with the file's path or toasts the recorded error.
 * A long press shows dialog 3 and reads TrackInfo from the cached file on a worker thread; one of
 * the info pieces then fills the track fields and shows dialog 2. The factory methods create those
 * pieces, so a subclass can swap them and the fields they fill.
 */
package com.Quatatix.DJAlokSongFF577;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The player screen: shows the playlist's tracks in a grid, gets a tapped track through the
 * cache and plays it, and shows a long-pressed track's info through its four nested pieces.
 */
public class AudioPlayer extends Activity {
    /**
     * Name of the cache file passed to openCache once the service binding connects.
     */
    static final String CACHE_FILE = "audio_cache";
    /**
     * Name of the playlist file, used both to load it and as the save target after expanding.
     */
    static final String PLAYLIST_FILE = "playlist";
    /**
     * Column count handed to ColumnGridLayoutManager on every onResume.
     */
    static final int COLUMNS = 2;
    private static final String STATE_INFO = "info";

    /**
     * The last error message of a download.
     */
    String lastError;

    /**
     * The info that dialog 2 shows.
     */
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackDetails;
    String trackDescription;
    /**
     * Set by the info pieces just before dialog 2 is shown and reset by clearFields when the
     * dialog is dismissed; onSaveInstanceState reads it through isInfoShowing.
     */
    boolean showingTrackInfo;

    /**
     * Null until onServiceConnected and again after onServiceDisconnected; download and showInfo
     * check it.
     */
    AudioCacheApi cache;
    RecyclerView grid;
    private final List<AudioItem> tracks = new ArrayList<>();
    /**
     * Keeps the receiver from being registered twice, since the info pieces call registerIntents
     * again.
     */
    private boolean intentsRegistered;
    /**
     * The info text of dialog 2 kept over a restart of the screen.
     */
    private String restoredInfo;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cache = ((ServiceBinder<AudioCacheApi>) binder).getService();
            // The cache file is opened on every connection, including reconnects after the service
            // restarts.
            cache.openCache(CACHE_FILE);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cache = null;
        }
    };

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // PLAYLIST_NOT_LOADED means there is no saved playlist, so one is built; a loaded or
            // expanded playlist is read back from PlaylistManager and shown.
            if (PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                expandPlaylist();
            } else {
                showPlaylist(PlaylistManager.getCurrentPlaylist());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            restoredInfo = savedInstanceState.getString(STATE_INFO);
        }
        grid = new RecyclerView(this);
        grid.setAdapter(new TrackAdapter());
        setContentView(grid);
        // The receiver is registered before the playlist load is started, so the load's result
        // broadcast cannot go unheard.
        registerIntents();
        // Starting the service as well as binding it keeps it running after this screen unbinds in
        // onDestroy.
        startService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class));
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        startService(PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // picks the columns again, as the setting may have changed meanwhile
        grid.setLayoutManager(new ColumnGridLayoutManager(this, COLUMNS));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Restored text that no dialog has shown yet is saved again across a second restart;
        // infoMessage prefers it over the empty fields.
        if (isInfoShowing() || restoredInfo != null) {
            outState.putString(STATE_INFO, infoMessage());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(R.string.settings);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        startActivity(new Intent(this, SettingsActivity.class));
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            // The message is fixed when the dialog is built, and Activity keeps the built dialog,
            // so clearFields removes it to let the next showDialog(2) build one with the new text.
            Dialog dialog = new AlertDialog.Builder(this)
                    .setMessage(infoMessage())
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            // Dismissing clears the fields and the restored text, so a later save does not bring
            // the dialog back.
            dialog.setOnDismissListener(d -> clearFields());
            return dialog;
        }
        if (id == 3) {
            // Progress dialog shown while showInfo reads the track's file.
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.reading_track_info));
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * The piece that receives a track's download.
     */
    Downloader.DownloadListener newDownloadListener(AudioItem item) {
        // Overridable so a subclass can supply a listener that stores the error in its own field.
        return new ItemDownloadListener(this, item);
    }

    /**
     * The piece that shows the info read from a track's file.
     */
    InfoCallback newInfoCallback(AudioItem item) {
        return new ItemInfoCallback(this, item);
    }

    /**
     * The piece that shows the info of a track with no file.
     */
    Runnable newInfoShowRunnable(AudioItem item) {
        return new ItemShowRunnable(this, item);
    }

    /**
     * The piece that tells that the info could not be read.
     */
    Runnable newInfoFailureRunnable() {
        return new InfoFailureRunnable(this);
    }

    /**
     * @return the info fields that the pieces filled, one a line.
     */
    String infoText() {
        // lines skips empty and null fields, so a blank artist, album or genre adds no empty line.
        return lines(trackTitle, trackArtist, trackAlbum, trackGenre, trackDetails, trackDescription);
    }

    /**
     * @return true while dialog 2 is up.
     */
    boolean isInfoShowing() {
        return showingTrackInfo;
    }

    /**
     * @return the message that the listener recorded for a failed download.
     */
    String downloadMessage() {
        return lastError;
    }

    /**
     * Gets the track's file through the cache and plays it.
     */
    void download(AudioItem item) {
        // A tap before the service is connected does nothing.
        if (cache != null) {
            new Downloader(this, cache, item.location, newDownloadListener(item)).start();
        }
    }

    void onDownloadFinished(AudioItem item, LoadResult result) {
        // A null path is the failure case; the toast shows the message the listener stored for a
        // cancel or error, if any.
        if (result.path == null) {
            Toast.makeText(this, downloadMessage(), Toast.LENGTH_LONG).show();
            return;
        }
        // AudioService gets the local path to play and the title for its notification.
        startService(new Intent(this, AudioService.class)
                .putExtra(AudioService.EXTRA_PATH, result.path)
                .putExtra(AudioService.EXTRA_TITLE, item.title));
    }

    /**
     * Shows dialog 3 while the track's info is read from its file, then dialog 2.
     */
    void showInfo(AudioItem item) {
        // Rotation stays locked while dialog 3 is up so the screen is not recreated during the
        // read; the info callback, the show runnable and the failure branch below each unlock it.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        showDialog(3);
        // A track that is not cached gets a path naming no file, so its info is shown from the
        // item alone.
        String path = cache != null && cache.isCached(item.location) ? cache.getPath(item.location) : "";
        if (!new File(path).isFile()) {
            // Runs right away on the UI thread and removes the dialog 3 just shown.
            newInfoShowRunnable(item).run();
            return;
        }
        // The pieces are created on the UI thread before the worker starts; only the TrackInfo
        // read happens off it.
        InfoCallback callback = newInfoCallback(item);
        Runnable failure = newInfoFailureRunnable();
        new Thread(() -> {
            Runnable done;
            try {
                TrackInfo info = new TrackInfo(path);
                done = () -> callback.onTrackInfo(info);
            } catch (RuntimeException e) {
                done = () -> {
                    failure.run();
                    unlockScreenRotation();
                };
            }
            // The chosen outcome runs on the UI thread, where the dialogs and fields are touched.
            runOnUiThread(done);
        }).start();
    }

    void registerIntents() {
        if (!intentsRegistered) {
            IntentFilter filter = new IntentFilter(PlaylistManager.BROADCAST_PLAYLIST_LOADED);
            filter.addAction(PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
            filter.addAction(PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
            intentsRegistered = true;
        }
    }

    /**
     * Clears the info and drops dialog 2, which the next showDialog(2) makes anew.
     */
    void clearFields() {
        // Fields become empty strings rather than null; lines skips both alike.
        trackTitle = trackArtist = trackAlbum = trackGenre = trackDetails = trackDescription = "";
        showingTrackInfo = false;
        restoredInfo = null;
        removeDialog(2);
    }

    void unlockScreenRotation() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /**
     * The first time there is no saved playlist: expands a base playlist from the track arrays
     * and saves it.
     */
    private void expandPlaylist() {
        // A new playlist built from the file name and the app name becomes current before the
        // expansion is requested; the expanded result arrives later through the PLAYLIST_EXPANDED
        // broadcast, which showPlaylist handles.
        PlaylistManager.setCurrentPlaylist(
                new Playlist.PlaylistBuilder(PLAYLIST_FILE, getString(R.string.app_name)).build());
        // The four array resources supply the tracks' files, titles, descriptions and types, and
        // the result is saved under PLAYLIST_FILE.
        startService(new Intent(PlaylistManager.ACTION_EXPAND, null, this, PlaylistManager.class)
                .putExtra(PlaylistManager.EXTRA_FILES_RES_ID, R.array.track_files)
                .putExtra(PlaylistManager.EXTRA_TITLES_RES_ID, R.array.track_titles)
                .putExtra(PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.track_descriptions)
                .putExtra(PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.track_types)
                .putExtra(PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE)
                .putExtra(PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true));
    }

    private void showPlaylist(Playlist playlist) {
        // A null current playlist leaves the grid as it was.
        if (playlist != null) {
            setTitle(playlist.title);
            tracks.clear();
            tracks.addAll(playlist.tracks);
            grid.getAdapter().notifyDataSetChanged();
        }
    }

    private String infoMessage() {
        // After a restart the track fields are empty, so the restored text is used while it
        // exists.
        return restoredInfo != null ? restoredInfo : infoText();
    }

    /**
     * @return the non-empty fields, one a line.
     */
    static String lines(String... fields) {
        StringBuilder text = new StringBuilder();
        for (String field : fields) {
            if (field != null && field.length() > 0) {
                text.append(text.length() > 0 ? "\n" : "").append(field);
            }
        }
        return text.toString();
    }

    static final class TrackHolder extends RecyclerView.ViewHolder {
        TrackHolder(TextView view) {
            super(view);
        }
    }

    final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView view = new TextView(AudioPlayer.this);
            // 16dp is converted to pixels for the device's density.
            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                    getResources().getDisplayMetrics());
            view.setPadding(padding, padding, padding, padding);
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            return new TrackHolder(view);
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            AudioItem item = tracks.get(position);
            ((TextView) holder.itemView).setText(item.title);
            holder.itemView.setOnClickListener(v -> download(item));
            // Returning true consumes the long press, so the click listener does not also start a
            // download.
            holder.itemView.setOnLongClickListener(v -> {
                showInfo(item);
                return true;
            });
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }

    /**
     * Keeps the track with the listener, since onLoaded receives only the LoadResult.
     */
    static final class ItemDownloadListener implements Downloader.DownloadListener
    {

        private final AudioPlayer outer;

        private final AudioItem item;

        ItemDownloadListener(final AudioPlayer outer, final AudioItem item)
        {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onLoaded(final LoadResult loadResult)
        {
            // Passes both the download result and the item it was started for on to the player.
            outer.onDownloadFinished(item, loadResult);

            return;
        }

        @Override
        public final void onStatus(final String message, final int code)
        {
            // Only codes STATUS_CANCELLED and STATUS_ERROR record the message as lastError; every
            // other status is ignored.
            if ((Downloader.STATUS_CANCELLED != code) && (Downloader.STATUS_ERROR != code)) return;
            else outer.lastError = message;

            return;
        }
    }

    /**
     * Runs on the UI thread with the TrackInfo that showInfo read.
     */
    static final class ItemInfoCallback implements InfoCallback
    {


        private final AudioPlayer outer;


        private final AudioItem item;

        ItemInfoCallback(final AudioPlayer outer, final AudioItem item)
        {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(final TrackInfo trackInfo)
        {
            // Dialog 3 is removed before dialog 2 is shown with the new details.
            outer.removeDialog(3);
            // clearFields resets everything and removes any old dialog 2 before the new values go
            // in, so showDialog below rebuilds it with them.
            outer.clearFields();
            outer.trackTitle = item.title;

            // When no track info is available, artist, album and genre are set to empty strings; title
            // and description always come from the item.
            if (null != trackInfo)
            {
                outer.trackArtist = trackInfo.artist;
                outer.trackAlbum = trackInfo.album;
                outer.trackGenre = trackInfo.genre;
            }

            else
            {
                outer.trackArtist = "";
                outer.trackAlbum = "";
                outer.trackGenre = "";
            }

            outer.trackDetails = "";
            outer.trackDescription = item.description;
            outer.registerIntents();
            outer.showingTrackInfo = true;
            outer.unlockScreenRotation();
            // showingTrackInfo is set before the dialog appears, so a save while it is up keeps
            // its text.
            outer.showDialog(2);

            return;
        }
    }

    /**
     * Used when the track has no cached file, so no TrackInfo is needed.
     */
    static final class ItemShowRunnable implements Runnable
    {
        private final AudioPlayer outer;

        private final AudioItem item;

        ItemShowRunnable(final AudioPlayer outer,
                final AudioItem item)
        {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void run()
        {
            // Shows the info dialog using only the item's title and description; artist, album, genre
            // and details are blank.
            outer.removeDialog(3);
            outer.clearFields();
            outer.unlockScreenRotation();
            outer.trackTitle = item.title;
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackGenre = "";
            outer.trackDetails = "";
            outer.trackDescription = item.description;
            outer.registerIntents();
            outer.showingTrackInfo = true;
            outer.showDialog(2);

            return;
        }
    }

    /**
     * Leaves rotation locked; showInfo's failure branch unlocks it after this runs.
     */
    static final class InfoFailureRunnable implements Runnable
    {

        private final AudioPlayer outer;

        InfoFailureRunnable(final AudioPlayer outer)
        {
            this.outer = outer;
        }

        @Override
        public final void run()
        {
            // On failure, dialog 3 is removed and a long toast is shown instead of dialog 2.
            outer.removeDialog(3);
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).
                    show();

            return;
        }
    }
}
