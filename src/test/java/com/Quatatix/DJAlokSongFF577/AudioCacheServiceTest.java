/*
 * Robolectric tests drive AudioCacheService through the AudioCacheApi its binder returns, against
 * an HTTP server on this machine. They check results through recorded local broadcasts,
 * notifications and files. setUp starts the service, serves a 3000-byte WAV and a small HTML page,
 * and records eight broadcast actions, including the AudioCacheUpdater's SAVED. tearDown closes
 * the server and stops the services. Because the work runs on service threads and reports through
 * broadcasts, each test waits with services.await on a condition before asserting, and the last
 * test exercises AudioCacheMap directly with a capacity of 2.
 */
package com.Quatatix.DJAlokSongFF577;

import static com.Quatatix.DJAlokSongFF577.AudioCacheService.BROADCAST_DELETED;
import static com.Quatatix.DJAlokSongFF577.AudioCacheService.BROADCAST_DOWNLOADED;
import static com.Quatatix.DJAlokSongFF577.AudioCacheService.BROADCAST_ERROR;
import static com.Quatatix.DJAlokSongFF577.AudioCacheService.BROADCAST_LOADED;
import static com.Quatatix.DJAlokSongFF577.AudioCacheService.BROADCAST_SAVED;
import static com.Quatatix.DJAlokSongFF577.AudioCacheService.BROADCAST_STATUS_CHANGE;
import static com.Quatatix.DJAlokSongFF577.AudioCacheService.EXTRA_ERROR_MESSAGE;
import static com.Quatatix.DJAlokSongFF577.AudioCacheService.EXTRA_FILE;
import static com.Quatatix.DJAlokSongFF577.AudioCacheService.EXTRA_FILENAME;
import static com.Quatatix.DJAlokSongFF577.AudioCacheService.EXTRA_FROM_URI;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The track cache, used as a client uses it, against an HTTP server on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Checked in aDownloadForAnotherCacheFileUpdatesThatFile; its extras carry the downloaded URL
     * as EXTRA_KEY and the written file as EXTRA_PATH.
     */
    private static final String UPDATER_SAVED = "com.Quatatix.DJAlokSongFF577.AudioCacheUpdater.broadcast.SAVED";
    /**
     * The content is never inspected; only its length is, e.g. 3000 as the file size and 1500 as
     * the half-way progress.
     */
    private static final byte[] AUDIO = new byte[3000];

    private final Application app = RuntimeEnvironment.getApplication();
    private Services services;
    private ContentServer server;
    private AudioCacheApi cache;
    private Broadcasts broadcasts;
    private String url;

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws Exception {
        services = new Services();
        server = new ContentServer().serve("/song.wav", "audio/wav", AUDIO).serve("/page", "text/html", new byte[10]);
        url = server.url("/song.wav");
        // onBind's binder returns the service object itself, cast to AudioCacheApi so the tests
        // call it in-process.
        cache = ((ServiceBinder<AudioCacheApi>) services.get(AudioCacheService.class).onBind(null)).getService();
        broadcasts = new Broadcasts(BROADCAST_DOWNLOADED, BROADCAST_DELETED, BROADCAST_SAVED, BROADCAST_LOADED,
                BROADCAST_STATUS_CHANGE, BROADCAST_ERROR, AudioCacheService.BROADCAST_ALREADY_IN_CACHE, UPDATER_SAVED);
    }

    @After
    public void tearDown() {
        server.close();
        services.stop();
    }

    @Test
    public void openingAnotherCacheFileSavesTheOldOneAndLoadsTheNewOne() throws Exception {
        cache.openCache("first");
        cache.download(url);
        services.await(() -> cache.isCached(url));

        // Opening another cache makes the service save "first" under its name and leaves the URL
        // uncached in "second".
        cache.openCache("second");
        services.await(() -> broadcasts.last(BROADCAST_SAVED, EXTRA_FILENAME, "first") != null);
        assertFalse(cache.isCached(url));

        // "first" is registered again with null before reopening; the test then expects a LOADED
        // broadcast and the URL back in the cache.
        AudioCacheService.registerCache("first", null);
        cache.openCache("first");
        services.await(() -> broadcasts.last(BROADCAST_LOADED, EXTRA_FILENAME, "first") != null);
        assertTrue(cache.isCached(url));
    }

    @Test
    public void downloadFetchesTheTrackIntoTheCacheAndPlaysItWhenAsked() throws Exception {
        url = server.url("/held.wav");
        // The held response lets the test observe the download mid-way: it waits for the
        // notification's progress to read 1500 of 3000 before releasing the rest.
        server.hold("/held.wav", "audio/wav", AUDIO);
        cache.openCache("downloads");
        PendingIntent autoPlay = PendingIntent.getBroadcast(app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        // Passes false, true and an autoPlay PendingIntent after the URL; once the file arrives,
        // the first broadcast the app sent must be "autoplay".
        assertTrue(cache.download(url, false, true, autoPlay));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        services.await(() -> shadowOf(notifications).getNotification(R.id.audio_download_notification) != null
                && shadowOf(notifications).getNotification(R.id.audio_download_notification)
                .extras.getInt(Notification.EXTRA_PROGRESS) == AUDIO.length / 2);
        server.release();
        services.await(() -> broadcasts.last(BROADCAST_DOWNLOADED, EXTRA_FROM_URI, url) != null);

        // The status broadcasts for the URL must arrive in exactly this order, with no other
        // status between them.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(url));
        assertTrue(cache.isCached(url));
        assertEquals(AUDIO.length, new File(cache.getPath(url)).length());
        assertEquals(cache.getPath(url), broadcasts.last(BROADCAST_DOWNLOADED, EXTRA_FROM_URI, url)
                .getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertEquals("autoplay", shadowOf(app).getBroadcastIntents().get(0).getAction());

        // A second download of a cached URL answers ALREADY_IN_CACHE and must leave no download
        // notification showing.
        cache.download(url);
        services.await(() -> broadcasts.last(AudioCacheService.BROADCAST_ALREADY_IN_CACHE, EXTRA_FROM_URI, url) != null);
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void aRefusedTypeEndsInErrorAndNothingIsRequestedOffline() throws Exception {
        cache.openCache("refused");
        String page = server.url("/page");
        // The page's text/html type must end in ERROR, with an error message naming the type and
        // no file left at its cache path.
        cache.download(page);
        services.await(() -> cache.getItem(page).status == CacheItem.Status.ERROR);
        services.await(() -> broadcasts.last(BROADCAST_ERROR, null, null) != null);
        assertTrue(broadcasts.last(BROADCAST_ERROR, EXTRA_FILE, page).getStringExtra(EXTRA_ERROR_MESSAGE).contains("text/html"));
        assertFalse(new File(cache.getPath(page)).exists());

        // Clearing the active network makes ConnectivityUtil.isOnline false. download must then
        // return false, and the server's request count must not move.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        int requests = server.requests.get();
        assertFalse(cache.download(url));
        // An always-true await is used as a settling step before the request count is compared.
        services.await(() -> true);
        assertEquals(requests, server.requests.get());
    }

    @Test
    public void cancelStopsADownloadInProgress() throws Exception {
        String slow = server.url("/slow.wav");
        server.hold("/slow.wav", "audio/wav", AUDIO);
        cache.openCache("cancels");
        cache.download(slow);
        services.await(() -> cache.getItem(slow).status == CacheItem.Status.DOWNLOADING);

        // The cancel is issued and delivered before the server releases the rest of the body, so
        // FileDownloader's isCancelled check fires and the partial file is deleted.
        cache.cancelDownload(slow);
        services.deliver();
        server.release();
        services.await(() -> cache.getItem(slow).status == CacheItem.Status.CANCELLED);
        assertFalse(cache.isCached(slow));
        assertFalse(new File(cache.getPath(slow)).exists());
    }

    @Test
    public void deleteRemovesTheDownloadedFile() throws Exception {
        cache.openCache("deletes");
        cache.download(url);
        services.await(() -> cache.isCached(url));
        String path = cache.getPath(url);

        // deleteDownload returning true is not the end: the file's removal is checked only after
        // the DELETED broadcast for the URL.
        assertTrue(cache.deleteDownload(url));
        services.await(() -> broadcasts.last(BROADCAST_DELETED, EXTRA_FROM_URI, url) != null);
        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(url));
    }

    @Test
    public void aSavedCacheIsLoadedByANewService() throws Exception {
        cache.openCache("saved");
        cache.download(url);
        services.await(() -> cache.isCached(url));
        services.await(() -> broadcasts.last(BROADCAST_SAVED, EXTRA_FILENAME, "saved") != null);
        // Counts the broadcasts so far; a save requested only-if-changed right after a save must
        // add none.
        int saves = broadcasts.received.size();
        app.startService(new Intent(AudioCacheService.ACTION_SAVE_CACHE, null, app, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true));
        services.await(() -> true);
        assertEquals(saves, broadcasts.received.size());

        AudioCacheService.registerCache("saved", null);
        // After a restart, reopening "saved" must broadcast LOADED and report the URL cached, so
        // the entry came from the saved file; ACTION_LOAD_CACHE then reloads it.
        cache = services.restart(AudioCacheService.class);
        cache.openCache("saved");
        services.await(() -> broadcasts.last(BROADCAST_LOADED, EXTRA_FILENAME, "saved") != null);
        assertTrue(cache.isCached(url));
        broadcasts.received.clear();
        app.startService(new Intent(AudioCacheService.ACTION_LOAD_CACHE, null, app, AudioCacheService.class));
        services.await(() -> broadcasts.last(BROADCAST_LOADED, EXTRA_FILENAME, "saved") != null);
        assertTrue(cache.isCached(url));
    }

    @Test
    public void mergeAndDeleteFileTakesInAnotherCacheOnce() throws Exception {
        cache.openCache("other");
        cache.download(url);
        services.await(() -> cache.isCached(url));
        cache.openCache("main");
        services.await(() -> broadcasts.last(BROADCAST_SAVED, EXTRA_FILENAME, "other") != null);
        assertFalse(cache.isCached(url));

        // Merges "other" into the open "main" cache, after which its file must be deleted; a
        // second call, with the file gone, must start no service.
        cache.mergeAndDeleteFile("other");
        services.await(() -> broadcasts.last(BROADCAST_LOADED, EXTRA_FILENAME, "other") != null);
        assertTrue(cache.isCached(url));
        services.await(() -> !app.getFileStreamPath("other").exists());

        cache.mergeAndDeleteFile("other");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aDownloadForAnotherCacheFileUpdatesThatFile() throws Exception {
        cache.openCache("earlier");
        cache.download(url);
        // Switching caches while the download is pending: the finished file is recorded in
        // "earlier" through the updater, not in the now-open "later".
        cache.openCache("later");
        services.await(() -> broadcasts.last(UPDATER_SAVED, AudioCacheService.EXTRA_KEY, url) != null);

        String path = broadcasts.last(UPDATER_SAVED, AudioCacheService.EXTRA_KEY, url)
                .getStringExtra(AudioCacheService.EXTRA_PATH);
        assertEquals(AUDIO.length, new File(path).length());
        assertTrue(AudioCacheService.getCache("earlier").isCached(url));
        assertFalse(cache.isCached(url));
    }

    @Test
    public void theMapDropsItsLeastRecentlyUsedItemAndMergesWhatItLacks() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Capacity 2, with a listener that records each deletion as the key plus its success flag.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + " " + success));
        File b = app.getFileStreamPath("b.wav");
        new FileOutputStream(b).close();
        map.setPath("a", "a.wav");
        map.setPath("b", b.getPath());
        // Touching "a" makes "b" the least recently used, so adding "c" evicts "b" and deletes its
        // real file, giving "b true".
        map.getItem("a");
        map.setPath("c", "c.wav");
        assertEquals(Arrays.asList("b true"), deleted);
        assertFalse(b.exists());
        assertFalse(map.contains("b"));

        AudioCacheMap other = new AudioCacheMap(2, null);
        other.setPath("c", "other.wav");
        other.setPath("d", "d.wav");
        // mergeFrom keeps the existing entry (c stays c.wav) and adds the missing d. At capacity 2
        // this pushes out a, then the least recently used.
        map.mergeFrom(other);
        assertEquals("c.wav", map.getPath("c"));
        assertEquals("d.wav", map.getPath("d"));
        assertFalse(map.contains("a"));
    }

    /**
     * Collects, in arrival order, the EXTRA_STATUS values of the status broadcasts whose
     * EXTRA_FILE equals key.
     */
    private List<String> statuses(String key) {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : broadcasts.received) {
            if (BROADCAST_STATUS_CHANGE.equals(intent.getAction()) && key.equals(intent.getStringExtra(EXTRA_FILE))) {
                statuses.add(intent.getStringExtra(AudioCacheService.EXTRA_STATUS));
            }
        }
        return statuses;
    }
}
