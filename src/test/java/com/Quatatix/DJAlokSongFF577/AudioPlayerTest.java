/*
 * Runs four scenarios against each of the three player screen classes named by the parameter. Each
 * test gets a fresh Services and a ContentServer that serves only /a.wav, so songB always gets a
 * 404. start() builds the chosen screen, then pumps the main looper and started services through
 * Services.await until the grid shows the expected track count. savePlaylist() must run before
 * start() so the screen loads the two-track playlist instead of the three resource tracks.
 * infoOfA() and infoOfB() give the info text each screen is expected to show.
 */
package com.Quatatix.DJAlokSongFF577;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaMetadataRetriever;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;
import java.util.List;

/**
 * The three player screens, each through its own pieces: start, tap a track, long-press a track.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioPlayerTest {
    /**
     * Each row becomes one constructor argument, and the {0} pattern labels each run with that
     * screen name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][]{{"AudioPlayer"}, {"Audioplayer_1608621825_243ed955de"},
                {"Audioplayer_1608621830_64a4cae61c"}});
    }

    private final String name;
    private final Application app = RuntimeEnvironment.getApplication();
    private Services services;
    private ContentServer server;
    private ActivityController<? extends AudioPlayer> controller;
    private String songA;
    private String songB;

    public AudioPlayerTest(String name) {
        this.name = name;
    }

    @Before
    public void setUp() throws Exception {
        services = new Services();
        // Only /a.wav gets a body, 2000 zero bytes, so a request for /b.wav gets a 404 and the tap
        // test depends on that.
        server = new ContentServer().serve("/a.wav", "audio/wav", new byte[2000]);
        songA = server.url("/a.wav");
        songB = server.url("/b.wav");
        // Both calls reset static state shared between tests, so every run behaves like a first
        // start and cannot see an earlier run's playlist or cache.
        PlaylistManager.setCurrentPlaylist(null);
        AudioCacheService.registerCache(AudioPlayer.CACHE_FILE, null);
    }

    @After
    public void tearDown() {
        // Closing the server first releases any held request, and stop() then destroys every
        // service that Services created.
        server.close();
        services.stop();
    }

    @Test
    public void theFirstStartExpandsThePlaylistAndShowsItsTracks() throws Exception {
        AudioPlayer player = start(3);

        assertEquals(app.getString(R.string.app_name), player.getTitle());
        assertEquals("Track One", title(player, 0));
        assertEquals("Track Three", title(player, 2));
        // The playlist is saved through started services, so the file appears only after several
        // await passes.
        services.await(() -> app.getFileStreamPath(AudioPlayer.PLAYLIST_FILE).exists());
        assertNotNull(AudioCacheService.getCache(AudioPlayer.CACHE_FILE));
    }

    @Test
    public void aTappedTrackIsDownloadedAndPlayed() throws Exception {
        savePlaylist();
        AudioPlayer player = start(2);

        // Child 1 is songB, which answers 404: the toast must carry the code and the URL, and no
        // intent may reach AudioService.
        player.grid.getChildAt(1).performClick();
        services.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.download_http_error, 404, songB), ShadowToast.getTextOfLatestToast());
        for (Intent intent : services.delivered) {
            assertFalse(intent.getComponent().getClassName().endsWith("AudioService"));
        }

        // Song A downloads fully, and services.get returns the same AudioService instance that the
        // delivered intents reached.
        player.grid.getChildAt(0).performClick();
        AudioService audio = services.get(AudioService.class);
        services.await(() -> audio.player != null && audio.player.isPlaying());
        // The notification's title comes from the track title and its text from the playlist title
        // "Mix".
        assertEquals("Song A", shadowOf(audio).getLastForegroundNotification().extras.getString("android.title"));
        assertEquals("Mix", shadowOf(audio).getLastForegroundNotification().extras.getString("android.text"));
    }

    @Test
    public void aLongPressedTrackShowsItsInfo() throws Exception {
        savePlaylist();
        AudioPlayer player = start(2);
        // The first tap caches songA, so getPath yields the local file whose metadata is
        // registered with the shadow retriever below.
        player.grid.getChildAt(0).performClick();
        services.await(() -> player.cache.isCached(songA));
        String path = player.cache.getPath(songA);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_GENRE, "Genre");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

        player.grid.getChildAt(0).performLongClick();
        // While the info loads, a progress dialog shows and the orientation is locked, and it is
        // unlocked once the info dialog replaces it.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LOCKED, player.getRequestedOrientation());
        services.await(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        assertEquals(infoOfA(), infoShown());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, player.getRequestedOrientation());

        // songB was never cached because of the 404, so its info holds only what the playlist
        // carries.
        player.grid.getChildAt(1).performLongClick();
        assertEquals(infoOfB(), infoShown());

        // The retriever now throws for the cached file, so a third long-press must end in the
        // unable-to-get-info toast.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException());
        player.grid.getChildAt(0).performLongClick();
        services.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theShownInfoOutlivesARotation() throws Exception {
        savePlaylist();
        start(2).grid.getChildAt(1).performLongClick();

        // turned and turned back, with the dialog up all the while
        for (int turn = 0; turn < 2; turn++) {
            // await(() -> true) does a single pass of looper idling and service delivery after
            // each recreation.
            controller.recreate();
            services.await(() -> true);
            // a phone brings the dialog back itself
            controller.get().showDialog(2);
            assertEquals(infoOfB(), infoShown());
        }
    }

    private AudioPlayer start(int tracks) throws Exception {
        // Any name other than the first two falls through to the last screen class.
        Class<? extends AudioPlayer> screen = name.equals("AudioPlayer") ? AudioPlayer.class
                : name.equals("Audioplayer_1608621825_243ed955de") ? Audioplayer_1608621825_243ed955de.class
                : Audioplayer_1608621830_64a4cae61c.class;
        controller = Robolectric.buildActivity(screen).setup();
        AudioPlayer player = controller.get();
        // cache is set only once the screen has it, so tests that use player.cache may rely on it
        // being non-null after start().
        services.await(() -> player.cache != null && player.grid.getChildCount() == tracks);
        return player;
    }

    private void savePlaylist() throws Exception {
        // The four arrays run in parallel, giving each track its location, title, description and
        // type, in the playlist with id "mix" and title "Mix".
        new Playlist.PlaylistStorage(new Playlist.PlaylistBuilder("mix", "Mix").addTracks(
                new String[]{songA, songB}, new String[]{"Song A", "Song B"},
                new String[]{"First", "Second"}, new String[]{"audio/wav", "audio/wav"}).build())
                .write(app, AudioPlayer.PLAYLIST_FILE);
    }

    private String infoOfA() {
        // Lines are joined by \n. The base screen shows title, artist, album, genre and
        // description. The 1825 screen ends with the URL instead of the description, and the 1830
        // screen shows the year "1999" in place of the genre.
        return name.equals("AudioPlayer") ? "Song A\nArtist\nAlbum\nGenre\nFirst"
                : name.equals("Audioplayer_1608621825_243ed955de") ? "Song A\nArtist\nAlbum\nGenre\n" + songA
                : "Song A\nArtist\nAlbum\n1999\nFirst";
    }

    private String infoOfB() {
        // Only title plus description, or title plus URL for the 1825 screen, since songB is never
        // cached.
        return name.equals("Audioplayer_1608621825_243ed955de") ? "Song B\n" + songB : "Song B\nSecond";
    }

    private static String infoShown() {
        // The cast fails if the latest dialog is still the progress dialog.
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }

    private static String title(AudioPlayer player, int position) {
        // Each grid child is expected to be a TextView that holds the track title.
        return ((android.widget.TextView) player.grid.getChildAt(position)).getText().toString();
    }
}
