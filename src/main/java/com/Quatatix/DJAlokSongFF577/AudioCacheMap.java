/*
 * Keeps one cache file's items keyed by URL in an access-ordered map, so each lookup or insert
 * marks an item as recently used, and going past capacity evicts the least recently used item and
 * deletes its file. Callers change an item's path, progress, status and completion through track,
 * which creates missing items. setCompleted then renames the file to a name derived from the URL
 * under the shared directory. writeTo and readFrom store the items as a JSON array in iteration
 * order, so a reload keeps the usage order. Reads and writes of items hold the map's lock, except
 * in readFrom on a map no one else holds yet.
 */
package com.Quatatix.DJAlokSongFF577;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache items of one cache file, by URL. It holds at most capacity items: the least recently
 * used one is dropped, its file deleted and the delete listener told.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleted(String url, String path, boolean success);
    }

    /**
     * With capacity 0, removeEldestEntry drops any item the moment it is added, so this map never
     * keeps one; it has no delete listener.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * The folder of the downloaded files; AudioCacheService sets it.
     */
    static String directory = "";

    /**
     * Volatile so setStatus can read it without the lock; setStatus copies it to a local before
     * the null check so a concurrent clear cannot null it between the check and the call.
     */
    public volatile CacheStatusListener statusListener;
    public volatile DeleteListener deleteListener;

    /**
     * Read by removeEldestEntry after every put; the map holds at most this many items.
     */
    private final int capacity;

    /**
     * In access order, so the first entry is the least recently used.
     */
    private final LinkedHashMap<String, CacheItem> items =
            new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                    // LinkedHashMap calls this after each put. For example, with capacity 2 and
                    // items a then b, reading a and then adding c evicts b, because b is now the
                    // eldest.
                    if (size() <= capacity) {
                        return false;
                    }
                    String path = eldest.getValue().path;
                    File file = new File(path);
                    // An empty path or a file already gone counts as a successful delete; only a
                    // failed File.delete reports false. The entry is removed even when the delete
                    // fails.
                    boolean success = path.length() == 0 || !file.exists() || file.delete();
                    if (deleteListener != null) {
                        deleteListener.onDeleted(eldest.getKey(), path, success);
                    }
                    return true;
                }
            };

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    public synchronized boolean contains(String url) {
        return items.containsKey(url);
    }

    /**
     * @return true if the item's download completed.
     */
    public synchronized boolean isCached(String url) {
        // items.get counts as an access, so checking an item also moves it to the recently used
        // end.
        CacheItem item = items.get(url);
        return item != null && item.completed;
    }

    public synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        // Returns CacheItem.empty() for an unknown URL instead of null, and unlike track it does
        // not add the URL.
        return item != null ? item : CacheItem.empty();
    }

    public String getPath(String url) {
        return getItem(url).path;
    }

    public synchronized void setPath(String url, String path) {
        track(url).path = path;
    }

    /**
     * @return where a download in progress is written.
     */
    public String getTempPath(String url) {
        // The partial file's name is the final path plus .part, so the two differ only by that
        // suffix.
        return getFinalPath(url) + ".part";
    }

    /**
     * @return where the completed file lives.
     */
    public String getFinalPath(String url) {
        // Keeps the text after the last slash and turns every character other than word
        // characters, dots and hyphens into an underscore, so .../my song.mp3 gives my_song.mp3.
        // The hex hash of the whole URL is prefixed so equal names from different URLs usually
        // stay apart.
        String name = url.substring(url.lastIndexOf('/') + 1).replaceAll("[^\\w.-]", "_");
        return new File(directory, Integer.toHexString(url.hashCode()) + "_" + name).getPath();
    }

    public String getDirectory() {
        return directory;
    }

    public CacheItem.Status getStatus(String url) {
        return getItem(url).status;
    }

    public void setStatus(String url, CacheItem.Status status) {
        synchronized (this) {
            track(url).status = status;
        }
        // The listener is called after the lock is released, so the map is not held while listener
        // code runs.
        CacheStatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(url, status);
        }
    }

    /**
     * Completing an item moves its file to the final path.
     */
    public synchronized void setCompleted(String url, boolean completed) {
        CacheItem item = track(url);
        item.completed = completed;
        String finalPath = getFinalPath(url);
        // Only a completion moves the file, and only when the item is not already at the final
        // path. If renameTo fails, for example because the file is missing, path keeps its old
        // value while completed stays set.
        if (completed && !finalPath.equals(item.path) && new File(item.path).renameTo(new File(finalPath))) {
            item.path = finalPath;
        }
    }

    public synchronized void setProgress(String url, int progress) {
        track(url).progress = progress;
    }

    public void setProgress(String url, int progress, CacheItem.Status status) {
        // Progress is stored first and the status change is reported after, so a status listener
        // already sees the new progress.
        setProgress(url, progress);
        setStatus(url, status);
    }

    /**
     * Adds the items of another map that this one lacks.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        // The other map is copied under its own lock and merged under this one, so the two locks
        // are never held at the same time.
        synchronized (other) {
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (CacheItem item : copy.values()) {
                // Existing items win: a URL already present is skipped, not replaced. These puts
                // can evict this map's least recently used items once the total passes capacity.
                if (!items.containsKey(item.url)) {
                    items.put(item.url, item);
                }
            }
        }
    }

    /**
     * Writes the items in access order, least recently used first, so readFrom rebuilds the same
     * order; a JSON error is rethrown as an IOException naming the file.
     */
    synchronized void writeTo(File file) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            JSONArray array = new JSONArray();
            for (CacheItem item : items.values()) {
                array.put(new JSONObject().put("url", item.url).put("path", item.path)
                        .put("status", item.status.name()).put("progress", item.progress)
                        .put("completed", item.completed));
            }
            out.write(array.toString().getBytes("UTF-8"));
        } catch (JSONException e) {
            throw new IOException(file.getPath(), e);
        }
    }

    static AudioCacheMap readFrom(File file) throws IOException {
        // Capacity comes from AudioCacheService.defaultCacheSize(), not from the file, and the new
        // map has no delete listener.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            byte[] data = new byte[(int) file.length()];
            in.readFully(data);
            JSONArray array = new JSONArray(new String(data, "UTF-8"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                CacheItem item = new CacheItem(json.getString("url"));
                item.path = json.getString("path");
                item.status = CacheItem.Status.valueOf(json.getString("status"));
                item.progress = json.getInt("progress");
                item.completed = json.getBoolean("completed");
                // These puts go through removeEldestEntry, so if the file holds more items than
                // the capacity, the earliest entries are dropped, and their files deleted, while
                // it is read.
                map.items.put(item.url, item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(file.getPath(), e);
        }
        return map;
    }

    /**
     * @return the item for a URL, added if it is new.
     */
    private CacheItem track(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem(url);
            items.put(url, item);
        }
        return item;
    }
}
