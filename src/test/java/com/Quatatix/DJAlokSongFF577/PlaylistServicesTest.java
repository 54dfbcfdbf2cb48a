/*
 * Runs the same LOAD, EXPAND, SAVE and CANCEL checks against five IntentService classes. setUp()
 * binds each class's static status, current-playlist and load-intent methods to function fields,
 * plus its action prefix. Every test then builds intents from these fields, runs them with run(),
 * and reads the resulting status and the broadcasts that Broadcasts recorded. run() handles the
 * intent on the test thread and then idles the main looper so the local broadcasts arrive before
 * any assertion.
 */
package com.Quatatix.DJAlokSongFF577;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * LOAD, EXPAND, SAVE and CANCEL of each of the five playlist services.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistServicesTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> services() {
        return Arrays.asList(new Object[][]{{"PlaylistManager"},
                {"Audioplayer_1608621830_64a4cae61c_PlaylistManager"},
                {"Audioplayer_1608621822_db814f3a55_PlaylistManager"},
                {"Audioplayer_1608621827_43fafdae09_PlaylistManager"},
                {"Audioplayer_1608621830_ad8c5d44a0_PlaylistManager"}});
    }

    private final String name;
    private final Application app = RuntimeEnvironment.getApplication();
    private Class<? extends IntentService> serviceClass;
    private String prefix;
    /**
     * This is the default extra prefix; one service class uses a different one, set in its case
     * below.
     */
    private String extraPrefix = "com.Quatatix.DJAlokSongFF577.PlaylistManager.extra.";
    private Function<ContextWrapper, PlaylistStatus> status;
    private Supplier<Playlist> current;
    private Consumer<Playlist> setCurrent;
    private BiFunction<Context, String, Intent> loadIntent;
    private Broadcasts broadcasts;

    public PlaylistServicesTest(String name) {
        this.name = name;
    }

    @Before
    public void setUp() {
        // The default branch covers the fifth class, so an unknown name also ends up there.
        switch (name) {
            case "PlaylistManager":
                serviceClass = PlaylistManager.class;
                prefix = PlaylistManager.getActionPrefix();
                status = PlaylistManager::getStatus;
                current = PlaylistManager::getCurrentPlaylist;
                setCurrent = PlaylistManager::setCurrentPlaylist;
                loadIntent = PlaylistManager::createLoadIntent;
                break;
            case "Audioplayer_1608621830_64a4cae61c_PlaylistManager":
                serviceClass = Audioplayer_1608621830_64a4cae61c_PlaylistManager.class;
                prefix = Audioplayer_1608621830_64a4cae61c_PlaylistManager.getActionPrefix();
                status = Audioplayer_1608621830_64a4cae61c_PlaylistManager::readStatus;
                current = Audioplayer_1608621830_64a4cae61c_PlaylistManager::getCurrentPlaylist;
                setCurrent = Audioplayer_1608621830_64a4cae61c_PlaylistManager::setCurrentPlaylist;
                loadIntent = Audioplayer_1608621830_64a4cae61c_PlaylistManager::buildLoadIntent;
                break;
            case "Audioplayer_1608621822_db814f3a55_PlaylistManager":
                serviceClass = Audioplayer_1608621822_db814f3a55_PlaylistManager.class;
                prefix = Audioplayer_1608621822_db814f3a55_PlaylistManager.getActionPrefix();
                status = Audioplayer_1608621822_db814f3a55_PlaylistManager::readStatus;
                current = Audioplayer_1608621822_db814f3a55_PlaylistManager::getLoadedPlaylist;
                setCurrent = Audioplayer_1608621822_db814f3a55_PlaylistManager::setLoadedPlaylist;
                loadIntent = Audioplayer_1608621822_db814f3a55_PlaylistManager::createLoadIntent;
                break;
            case "Audioplayer_1608621827_43fafdae09_PlaylistManager":
                serviceClass = Audioplayer_1608621827_43fafdae09_PlaylistManager.class;
                prefix = Audioplayer_1608621827_43fafdae09_PlaylistManager.actionPrefix();
                extraPrefix = "com.Acmeapps.DJAlokSongFF577.PlaylistManager.extra.";
                status = Audioplayer_1608621827_43fafdae09_PlaylistManager::readStatus;
                current = Audioplayer_1608621827_43fafdae09_PlaylistManager::getCurrentPlaylist;
                setCurrent = Audioplayer_1608621827_43fafdae09_PlaylistManager::setCurrentPlaylist;
                loadIntent = Audioplayer_1608621827_43fafdae09_PlaylistManager::createLoadIntent;
                break;
            default:
                serviceClass = Audioplayer_1608621830_ad8c5d44a0_PlaylistManager.class;
                prefix = Audioplayer_1608621830_ad8c5d44a0_PlaylistManager.getActionPrefix();
                status = Audioplayer_1608621830_ad8c5d44a0_PlaylistManager::readStatus;
                current = Audioplayer_1608621830_ad8c5d44a0_PlaylistManager::getCurrentPlaylist;
                setCurrent = Audioplayer_1608621830_ad8c5d44a0_PlaylistManager::setCurrentPlaylist;
                loadIntent = Audioplayer_1608621830_ad8c5d44a0_PlaylistManager::createLoadIntent;
        }
        // Built after the switch because the five recorded actions depend on the prefix.
        broadcasts = new Broadcasts(prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_NOT_LOADED",
                prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.ERROR");
    }

    @Test
    public void loadReadsASavedPlaylist() throws Exception {
        // The current playlist is cleared after writing, so whatever is loaded must come from the
        // file.
        new Playlist.PlaylistStorage(playlist()).write(app, "saved");
        setCurrent.accept(null);
        run(loadIntent.apply(app, "saved"));

        assertEquals(PlaylistStatus.FRESH, status.apply(app));
        Intent loaded = broadcasts.last(prefix + "broadcast.PLAYLIST_LOADED", extraPrefix + "FILENAME", "saved");
        assertEquals("mix", loaded.getStringExtra(extraPrefix + "PLAYLIST_ID"));
        assertEquals(Arrays.asList("Song A", "Song B"), titles(current.get()));
        assertEquals("http://tracks/b.wav", current.get().tracks.get(1).location);
    }

    @Test
    public void loadReportsAMissingFileAnEmptyNameABrokenFileAndAStalePlaylist() throws Exception {
        // A missing file reports NOT_FOUND through the not-loaded broadcast, and the status name
        // is carried as a string extra.
        run(loadIntent.apply(app, "missing"));
        assertEquals(PlaylistStatus.NOT_FOUND, status.apply(app));
        assertEquals("NOT_FOUND", broadcasts.last(prefix + "broadcast.PLAYLIST_NOT_LOADED",
                extraPrefix + "FILENAME", "missing").getStringExtra(extraPrefix + "STATUS"));

        // An empty file name counts as a loading error and is reported through the ERROR
        // broadcast. A null extra lets last() take any ERROR intent.
        run(loadIntent.apply(app, ""));
        assertEquals(PlaylistStatus.ERROR_LOADING, status.apply(app));
        assertEquals("ERROR_LOADING", broadcasts.last(prefix + "broadcast.ERROR", null, null)
                .getStringExtra(extraPrefix + "STATUS"));

        // A file that is not a playlist must also end in ERROR_LOADING.
        try (FileOutputStream out = app.openFileOutput("broken", Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes());
        }
        run(loadIntent.apply(app, "broken"));
        assertEquals(PlaylistStatus.ERROR_LOADING, status.apply(app));

        new Playlist.PlaylistStorage(playlist()).write(app, "old");
        // After the 20 ms sleep the file is at least 20 ms old, more than the 10 ms maximum age,
        // so the load reports STALE.
        Thread.sleep(20);
        run(loadIntent.apply(app, "old").putExtra(extraPrefix + "MAX_AGE_MILLISECS", 10L));
        assertEquals(PlaylistStatus.STALE, status.apply(app));
    }

    @Test
    public void expandBuildsTheTracksFromTheArraysAndSavesThem() throws Exception {
        // With no current playlist there is nothing to expand, so the status becomes
        // ERROR_EXPANDING.
        setCurrent.accept(null);
        run(expandIntent());
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status.apply(app));

        // The base playlist's fields are set directly, and the assertions check that expanding
        // keeps them while adding the three resource tracks.
        Playlist.PlaylistBuilder base = new Playlist.PlaylistBuilder("base", "Base");
        base.description = "about";
        base.imageUrl = "http://tracks/cover.png";
        base.author = "DJ";
        base.category = "dance";
        setCurrent.accept(base.build());
        // FILENAME together with SAVE_AFTER_EXPANDING makes the expand also save, so the status
        // ends as SAVED and the file exists.
        run(expandIntent().putExtra(extraPrefix + "FILENAME", "expanded")
                .putExtra(extraPrefix + "SAVE_AFTER_EXPANDING", true));

        assertNotNull(broadcasts.last(prefix + "broadcast.PLAYLIST_EXPANDED", extraPrefix + "PLAYLIST_ID", "base"));
        assertEquals(PlaylistStatus.SAVED, status.apply(app));
        Playlist expanded = current.get();
        assertEquals(Arrays.asList("Track One", "Track Two", "Track Three"), titles(expanded));
        assertEquals("http://localhost:8000/track2.wav", expanded.tracks.get(1).location);
        assertEquals(Arrays.asList("Base", "about", "http://tracks/cover.png", "DJ", "dance"),
                Arrays.asList(expanded.title, expanded.description, expanded.imageUrl, expanded.author, expanded.category));
        assertTrue(app.getFileStreamPath("expanded").exists());
    }

    @Test
    public void saveWritesTheCurrentPlaylistThatLoadReadsBack() throws Exception {
        // Saving with no playlist, and then with an empty file name, both give ERROR_SAVING, and
        // no SAVED broadcast may appear.
        setCurrent.accept(null);
        run(new Intent(prefix + "action.SAVE").putExtra(extraPrefix + "FILENAME", "list"));
        assertEquals(PlaylistStatus.ERROR_SAVING, status.apply(app));
        setCurrent.accept(playlist());
        run(new Intent(prefix + "action.SAVE").putExtra(extraPrefix + "FILENAME", ""));
        assertEquals(PlaylistStatus.ERROR_SAVING, status.apply(app));
        assertNull(broadcasts.last(prefix + "broadcast.PLAYLIST_SAVED", null, null));

        run(new Intent(prefix + "action.SAVE").putExtra(extraPrefix + "FILENAME", "list"));
        assertEquals(PlaylistStatus.SAVED, status.apply(app));
        assertNotNull(broadcasts.last(prefix + "broadcast.PLAYLIST_SAVED", extraPrefix + "FILENAME", "list"));

        // The current playlist is cleared before loading, so the titles and descriptions checked
        // below must have come back from the saved file.
        setCurrent.accept(null);
        run(loadIntent.apply(app, "list"));
        assertEquals(Arrays.asList("Song A", "Song B"), titles(current.get()));
        assertEquals("Second", current.get().tracks.get(1).description);
    }

    @Test
    public void cancelStopsARunningLoadAndAnExpand() throws Exception {
        // Opening a FIFO for reading blocks until a writer opens it, which holds the load on the
        // worker thread. This needs the mkfifo command on the machine.
        File pipe = app.getFileStreamPath("pipe");
        pipe.getParentFile().mkdirs();
        new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor();
        // startCommand goes through the IntentService's own queue, so the load runs on a real
        // worker thread and not on the test thread.
        ServiceController<? extends IntentService> controller =
                Robolectric.buildService(serviceClass, loadIntent.apply(app, "pipe")).create();
        controller.startCommand(0, 1);
        // the worker thread now waits in PlaylistStorage.open until the pipe has a writer
        waitFor(PlaylistServicesTest::readingOnWorker);
        // CANCEL is handed to onStartCommand while the worker is still blocked, and the test
        // expects the service to act on it at once.
        controller.get().onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 2);
        // Opening the pipe for writing unblocks the reader. The load then finishes but must report
        // CANCELLED_LOADING.
        try (FileOutputStream out = new FileOutputStream(pipe)) {
            out.write("{}\n".getBytes());
        }
        // Each pass idles the main looper, because the ERROR broadcast is posted there from the
        // worker.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return broadcasts.last(prefix + "broadcast.ERROR", extraPrefix + "STATUS", "CANCELLED_LOADING") != null;
        });
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status.apply(app));
        controller.destroy();

        setCurrent.accept(playlist());
        // This time the CANCEL arrives before handleIntent runs the expand, so the expand must
        // already see it as cancelled.
        IntentServiceController<? extends IntentService> expand =
                Robolectric.buildIntentService(serviceClass, expandIntent()).create();
        expand.get().onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);
        expand.handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(broadcasts.last(prefix + "broadcast.ERROR", extraPrefix + "STATUS", "CANCELLED_EXPANDING"));
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // It polls every 5 ms and fails the test with "timed out" after 10 seconds.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

    private static boolean readingOnWorker() {
        // Stack frames run from innermost to outermost. A PlaylistStorage frame found after a
        // FileInputStream frame therefore means PlaylistStorage is inside a FileInputStream call,
        // here the blocked open of the pipe.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            boolean opening = false;
            for (StackTraceElement frame : stack) {
                opening |= frame.getClassName().equals("java.io.FileInputStream");
                if (opening && frame.getClassName().endsWith("PlaylistStorage")) {
                    return true;
                }
            }
        }
        return false;
    }

    private Intent expandIntent() {
        // The four resource arrays provide the track files, titles, descriptions and types that
        // EXPAND turns into tracks.
        return new Intent(prefix + "action.EXPAND")
                .putExtra(extraPrefix + "FILES_RES_ID", R.array.track_files)
                .putExtra(extraPrefix + "TITLES_RES_ID", R.array.track_titles)
                .putExtra(extraPrefix + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                .putExtra(extraPrefix + "TRACK_TYPES_RES_ID", R.array.track_types);
    }

    private void run(Intent intent) {
        // handleIntent runs the intent on the calling thread, so the service's work is done when
        // this returns. Only the broadcasts posted to the looper remain, and idle() then delivers
        // them.
        Robolectric.buildIntentService(serviceClass, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Playlist playlist() {
        // The same two-track playlist with id "mix", used by several tests and read back after
        // saving.
        return new Playlist.PlaylistBuilder("mix", "Mix").addTracks(
                new String[]{"http://tracks/a.wav", "http://tracks/b.wav"}, new String[]{"Song A", "Song B"},
                new String[]{"First", "Second"}, new String[]{"audio/wav", "audio/wav"}).build();
    }

    private static List<String> titles(Playlist playlist) {
        String[] titles = new String[playlist.tracks.size()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = playlist.tracks.get(i).title;
        }
        return Arrays.asList(titles);
    }
}
