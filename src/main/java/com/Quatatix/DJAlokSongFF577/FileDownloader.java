/*
 * Runs queued HTTP downloads one after another on the IntentService worker thread, broadcasting
 * DOWNLOADING, PROGRESS after each chunk, and then DOWNLOADED, CANCELLED or ERROR. Cancellation
 * bypasses the queue. onStartCommand runs as soon as a CANCEL arrives and records its time in
 * cancelTimes, which the worker checks between chunks. A request counts as cancelled when its
 * URI's latest cancel time is at or after the request's own timestamp, so a request made after a
 * cancel still runs. Every failure or cancellation deletes the partial file.
 */
package com.Quatatix.DJAlokSongFF577;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads EXTRA_FROM_URI to EXTRA_TO_PATH over HTTP, one intent at a time, and reports through
 * local broadcasts that echo the request's extras. A CANCEL intent, handled in onStartCommand,
 * stops the downloads of its URI that were requested before it.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.Quatatix.DJAlokSongFF577.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.Quatatix.DJAlokSongFF577.FileDownloader.broadcast.";

    /**
     * Read by AudioCacheService from the PROGRESS broadcasts.
     */
    private static final String EXTRA_PROGRESS_BYTES = "com.Quatatix.DJAlokSongFF577.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.Quatatix.DJAlokSongFF577.extra.TOTAL_BYTES";

    /**
     * Time of the latest cancel, by URI.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // A cancel without EXTRA_TIMESTAMP is stamped with the current time, so it stops every
            // earlier request for that URI.
            cancelTimes.put(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI),
                    intent.getLongExtra(AudioCacheService.EXTRA_TIMESTAMP, System.currentTimeMillis()));
        }
        // CANCEL is queued too, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Download requests carry no action; any intent with an action, CANCEL included, is
        // skipped here.
        if (intent == null || intent.getAction() != null) {
            return;
        }
        String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        File file = new File(intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        broadcast("DOWNLOADING", intent);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER));
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException(getString(R.string.download_http_error, code, fromUri));
            }
            // Keeps the media type without parameters, e.g. "audio/wav; rate=8000" becomes
            // "audio/wav". With no Content-Type header, String.valueOf yields "null", which is
            // compared as is.
            String type = String.valueOf(connection.getContentType()).split(";")[0].trim();
            List<String> refused = intent.getStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (refused != null && refused.contains(type)) {
                throw new IOException(getString(R.string.download_refused_type, type, fromUri));
            }
            // This is -1 when the server sends no length, and it is passed along unchanged in
            // PROGRESS broadcasts.
            long total = connection.getContentLengthLong();
            long progress = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[65536];
                // The cancel check comes before each write of up to 64 KiB, and breaking out still
                // closes both streams through try-with-resources.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    if (isCancelled(intent)) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    progress += n;
                    broadcast("PROGRESS", new Intent(intent)
                            .putExtra(EXTRA_PROGRESS_BYTES, progress)
                            .putExtra(EXTRA_TOTAL_BYTES, total));
                }
            }
            // Checked again after the streams close, because the loop may have ended either at end
            // of stream or by break.
            if (isCancelled(intent)) {
                file.delete();
                broadcast("CANCELLED", intent);
            } else {
                broadcast("DOWNLOADED", intent);
            }
        } catch (IOException e) {
            // Removes any partial file; the message comes from the exception, e.g. the HTTP status
            // or refused-type text built above.
            file.delete();
            broadcast("ERROR", new Intent(intent)
                    .putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, e.getMessage()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private boolean isCancelled(Intent request) {
        Long cancelTime = cancelTimes.get(request.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        // A request without EXTRA_TIMESTAMP counts as 0, so any recorded cancel for its URI stops
        // it.
        return cancelTime != null && cancelTime >= request.getLongExtra(AudioCacheService.EXTRA_TIMESTAMP, 0);
    }

    private void broadcast(String name, Intent request) {
        AudioCacheSaver.broadcast(this, BROADCAST_PREFIX + name, request);
    }
}
