/*
 * Holds per-URI download state in an access-ordered LinkedHashMap whose eviction hook deletes the
 * dropped entry's file on a FileDeleteTask. The setters create or update CacheItems and notify the
 * status listener. writeTo and readFrom turn the map into a JSON array and back in recency order,
 * which is how the saver, loader and updater persist it. mergeFrom joins two maps by sharing their
 * item objects.
 */
package com.quamebex;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Cache items keyed by source URI, kept in least recently used order. Past its capacity the least
 * recently used entry is dropped and its file deleted. The methods are synchronized, since savers
 * and loaders use a map on their worker threads while the service changes it.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onFileDeleted(String fromUri, String filePath, boolean success);
    }

    /**
     * With capacity 0 every put is evicted right after it is made, so this map never keeps an
     * entry.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Told of every status change.
     */
    AudioCacheController.StatusListener listener;
    /**
     * Told whether the file of a dropped entry could be deleted.
     */
    DeleteListener deleteListener;

    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // The third argument true orders entries by access, so get and put move a key to the most
        // recent end and the first entry is the least recently used; containsKey does not change
        // the order.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // LinkedHashMap calls this after each put of a new key; with capacity 3, the
                // fourth distinct URI makes size 4, so the eldest entry is removed and its file
                // deleted.
                if (size() <= capacity) return false;
                deleteFile(eldest.getKey(), eldest.getValue().filePath);
                return true;
            }
        };
    }

    private void deleteFile(final String fromUri, final String filePath) {
        // A file that was never written needs no task, so nothing is reported for it.
        if (!new File(filePath).exists()) return;
        FileDeleteTask t = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
            @Override
            public void onResult(boolean success) {
                // The listener field is read when the task finishes on the main thread, so a
                // listener set after the eviction still hears of it.
                if (deleteListener != null) deleteListener.onFileDeleted(fromUri, filePath, success);
            }
        });
        t.execute(filePath);
    }

    synchronized boolean contains(String fromUri) {
        return items.containsKey(fromUri);
    }

    boolean isTracked(String fromUri) {
        return contains(fromUri);
    }

    /**
     * get counts as an access, so reading an item makes it the most recent. A missing URI gives a
     * fresh item that is not stored, so changing it has no effect on the map.
     */
    synchronized CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        return (item != null) ? item : CacheItem.empty();
    }

    /**
     * The folder in the app's private files where audio files go.
     */
    String getFolder() {
        return new File(AudioPlayerApp.getContext().getFilesDir(), "audio").getAbsolutePath();
    }

    /**
     * The name is derived from the whole URI, so each URI has one file and no two share it.
     */
    String getFilePath(String fromUri) {
        // nameUUIDFromBytes makes a name-based UUID from the URI's bytes, so the same URI always
        // maps to the same path across runs.
        return new File(getFolder(), UUID.nameUUIDFromBytes(fromUri.getBytes()).toString()).getAbsolutePath();
    }

    String generateTempPath(String fromUri) {
        // Only computes a path and stores nothing, unlike setTempPath.
        return getFilePath(fromUri) + ".tmp";
    }

    synchronized String getTempPath(String fromUri) {
        return getItem(fromUri).tempPath;
    }

    synchronized void setTempPath(String fromUri, String tempPath) {
        // These setters change only items already present, do nothing for unknown URIs and do not
        // notify the listener.
        if (items.containsKey(fromUri)) items.get(fromUri).tempPath = tempPath;
    }

    synchronized void setItemFlag(String fromUri, boolean flag) {
        if (items.containsKey(fromUri)) items.get(fromUri).downloaded = flag;
    }

    synchronized void setProgress(String fromUri, int progress) {
        if (items.containsKey(fromUri)) items.get(fromUri).progress = progress;
    }

    synchronized void setStatus(String fromUri, CacheItem.CacheStatus status) {
        // getOrCreate runs first, so an unknown URI is added with progress 0 before its status is
        // set.
        setProgressAndStatus(fromUri, getOrCreate(fromUri).progress, status);
    }

    synchronized void setProgressAndStatus(String fromUri, int progress, CacheItem.CacheStatus status) {
        CacheItem item = getOrCreate(fromUri);
        item.progress = progress;
        item.status = status;
        // The listener is called on the caller's thread while this map's lock is held.
        if (listener != null) listener.onStatusChanged(fromUri, status);
    }

    /**
     * Not synchronized itself; it is only called from synchronized methods. Adding a new key may
     * evict the least recently used entry.
     */
    private CacheItem getOrCreate(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            item.filePath = getFilePath(fromUri);
            items.put(fromUri, item);
        }
        return item;
    }

    /**
     * Adds the entries of other that this map lacks; entries this map has stay as they are.
     */
    synchronized void mergeFrom(AudioCacheMap other) {
        // Both locks are held so neither map changes during the copy. The CacheItem objects are
        // shared, not copied, so later changes through either map show in both.
        synchronized (other) {
            for (Map.Entry<String, CacheItem> e : other.items.entrySet()) {
                // Each new key goes to the most recent end and may evict this map's eldest entry
                // once capacity is passed.
                if (!items.containsKey(e.getKey())) items.put(e.getKey(), e.getValue());
            }
        }
    }

    /**
     * Writes every entry as a JSON array, least recently used first, so readFrom keeps the order.
     */
    synchronized void writeTo(File file) throws IOException {
        JSONArray entries = new JSONArray();
        try {
            // Iterating an access-ordered map does not reorder it, so the array runs from least to
            // most recently used.
            for (Map.Entry<String, CacheItem> e : items.entrySet()) {
                CacheItem item = e.getValue();
                // filePath and tempPath start as empty strings; a null one would be dropped by
                // put, and readFrom, which requires every key, would then fail with an
                // IOException.
                entries.put(new JSONObject().put("uri", e.getKey()).put("status", item.status.name())
                        .put("progress", item.progress).put("downloaded", item.downloaded)
                        .put("filePath", item.filePath).put("tempPath", item.tempPath));
            }
        } catch (JSONException e) {
            throw new IOException(e.getMessage());
        }
        // FileOutputStream replaces the file's contents, and the text is written in one call as
        // UTF-8.
        Writer out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
        try {
            out.write(entries.toString());
        } finally {
            out.close();
        }
    }

    /**
     * Reads a file that writeTo wrote into a new map with no listeners.
     */
    static AudioCacheMap readFrom(File file, int capacity) throws IOException {
        StringBuilder text = new StringBuilder();
        Reader in = new InputStreamReader(new FileInputStream(file), "UTF-8");
        try {
            char[] buffer = new char[4096];
            // The whole file is read in 4096-char chunks before any parsing.
            for (int n; (n = in.read(buffer)) != -1; ) text.append(buffer, 0, n);
        } finally {
            in.close();
        }
        // Entries go in file order, oldest first; if the file holds more than capacity, the
        // earliest ones are evicted as they are added and their files deleted if present.
        AudioCacheMap map = new AudioCacheMap(capacity, null);
        try {
            JSONArray entries = new JSONArray(text.toString());
            for (int i = 0; i < entries.length(); i++) {
                JSONObject o = entries.getJSONObject(i);
                CacheItem item = new CacheItem();
                // valueOf throws IllegalArgumentException for a name that is not a constant; like
                // a missing key or a wrong type, it ends as an IOException.
                item.status = CacheItem.CacheStatus.valueOf(o.getString("status"));
                item.progress = o.getInt("progress");
                item.downloaded = o.getBoolean("downloaded");
                item.filePath = o.getString("filePath");
                item.tempPath = o.getString("tempPath");
                // items.put is used directly, so no listener is called and no path is derived; the
                // stored paths are kept as written.
                map.items.put(o.getString("uri"), item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e.getMessage());
        }
        return map;
    }
}
