package com.dalvovik.acc;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache: one CacheItem per track uri, stored in a .dat file by AudioCacheSaver and read back by
 * AudioCacheLoader.
 */
public class AudioCacheMap {

    public interface DeleteCallback {
        void onDeleted(String filename, String path, boolean result);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();
    CacheCallbacks.StatusListener statusListener;
    DeleteCallback deleteCallback;

    public AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    /**
     * Creates and stores an item the first time a key is set, so any setter adds the key and
     * isDownloading becomes true for it.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /** Takes over the items of other; they replace this map's items under the same key. */
    public void merge(AudioCacheMap other) {
        // Items of other replace ours under equal keys; the CacheItem objects themselves are
        // shared, not copied.
        items.putAll(other.items);
    }

    public void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public void setStatus(String key, CacheItem.CacheState status) {
        CacheItem item = item(key);
        // The listener hears only real changes; setting the same state twice gives one call.
        if (item.state != status) {
            item.state = status;
            if (statusListener != null) statusListener.onStatusChange(key, status);
        }
    }

    public void setPinned(String key, boolean pinned) {
        item(key).pinned = pinned;
    }

    public void setFilename(String key, String filename) {
        item(key).fileName = filename;
    }

    public CacheItem.CacheState getStatus(String key) {
        return getItem(key).state;
    }

    public CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item : CacheItem.empty();
    }

    /** The map has an item for this key. */
    public boolean isDownloading(String key) {
        // Any item counts, whatever its state, even one made only by setProgress or setPinned.
        return key != null && items.containsKey(key);
    }

    public boolean isCached(String key) {
        return getItem(key).pinned;
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getAbsolutePath();
    }

    /** Path of the cached file of a key; a name that is no key is taken as the file name itself. */
    public String getCachedPath(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        // A key with no item is used as the file name itself.
        return new File(getDirectory(), item != null ? item.fileName : key).getAbsolutePath();
    }

    /** A file name for the uri's download that no file in the directory and no item has yet. */
    public String createFilename(String uri) {
        String base = uri;
        int end = base.indexOf('?');
        if (end >= 0) base = base.substring(0, end);
        base = base.substring(base.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        if (base.length() == 0) base = "audio";
        String name = base;
        // Checks the disk and the items, so a name taken by an item whose file is not written yet
        // is not handed out again. Example: "b_c.mp3", then "1_b_c.mp3", "2_b_c.mp3".
        for (int i = 1; new File(getDirectory(), name).exists() || isUsed(name); i++) {
            name = i + "_" + base;
        }
        return name;
    }

    private boolean isUsed(String filename) {
        for (CacheItem item : items.values()) {
            if (filename.equals(item.fileName)) return true;
        }
        return false;
    }

    /** Reads the items written by writeTo. */
    public void readFrom(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        // Format: an int count, then per item its key, state name, pinned flag, file name and
        // progress, in the order writeTo writes them. Items read are added to this map; those read
        // before a failure stay in it.
        int count = data.readInt();
        for (int i = 0; i < count; i++) {
            String key = data.readUTF();
            CacheItem item = new CacheItem();
            // An unknown state name throws IllegalArgumentException, which the loader and updater
            // treat as an error.
            item.state = CacheItem.CacheState.valueOf(data.readUTF());
            item.pinned = data.readBoolean();
            item.fileName = data.readUTF();
            item.progress = data.readInt();
            items.put(key, item);
        }
    }

    public void writeTo(OutputStream out) throws IOException {
        DataOutputStream data = new DataOutputStream(out);
        // Snapshot, so the count written matches the entries written even if items change
        // meanwhile.
        Map<String, CacheItem> copy = new HashMap<>(items);
        data.writeInt(copy.size());
        for (Map.Entry<String, CacheItem> entry : copy.entrySet()) {
            CacheItem item = entry.getValue();
            data.writeUTF(entry.getKey());
            data.writeUTF(item.state.name());
            data.writeBoolean(item.pinned);
            data.writeUTF(item.fileName);
            data.writeInt(item.progress);
        }
        // Only flushes; the caller owns and closes the stream.
        data.flush();
    }
}
