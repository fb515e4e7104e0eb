/*
 * Keeps per-URI CacheItem state in a LinkedHashMap in access order, so every get and put moves an
 * item to the end, and the insertion that pushes the size past capacity evicts the front one.
 * Every setter goes through item(), which creates the item on first use, and setState and
 * setProgressAndState report the new status to statusListener after leaving the lock. When an
 * evicted item has its flag set, its file at getPath is deleted on a FileDeleter task and the
 * outcome goes to deleteListener. toJson and fromJson round-trip the capacity and the items in
 * their order, and mergeFrom folds another map in.
 */
package com.elvovex.gudang_lagu_dangdut_lawas;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The items of one audio cache by URI, least recently used first. Past its capacity the least
 * recently used item is dropped and its downloaded file deleted. The files live in one cache
 * directory under the temporary directory, which Android sets to the app's cache directory.
 */
public class AudioCacheMap {

    /**
     * Told whether the file of a dropped item could be deleted.
     */
    public interface FileDeleteListener {
        void onDeleteResult(String id, String path, boolean result);
    }

    /**
     * With capacity 0 an item is evicted as soon as it is put, so setters on this map change only
     * a detached item and the map stays empty.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public volatile AudioCacheApi.StatusListener statusListener;
    public volatile FileDeleteListener deleteListener;

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int capacity, FileDeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
        // 16 and 0.75 are the usual defaults; true selects access order, which makes the eviction
        // below least-recently-used.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after each insertion; e.g. with capacity 2 holding A then B, putting C
                // makes the size 3, so A, the least recently touched, is removed.
                if (size() <= AudioCacheMap.this.capacity) {
                    return false;
                }
                // Only an item whose flag marks a downloaded file gets a deletion; the entry is
                // dropped either way.
                if (eldest.getValue().flag) {
                    deleteFile(eldest.getKey());
                }
                return true;
            }
        };
    }

    private void deleteFile(final String key) {
        // The path is computed from the key at eviction time and is also passed on to the listener
        // with the result.
        final String path = getPath(key);
        new FileDeleter(new FileDeleter.DeleteResultListener() {
            @Override
            public void onResult(boolean result) {
                // Read once into a local so the null check and the call use the same value of the
                // volatile field.
                FileDeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onDeleteResult(key, path, result);
                }
            }
        }).execute(path);
    }

    /** The item of the key, made and put in the map when it has none. */
    private CacheItem item(String key) {
        // get counts as an access, so looking up an existing item also makes it the most recent;
        // putting a new one may evict another.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            item.key = key;
            items.put(key, item);
        }
        return item;
    }

    /**
     * Called outside the synchronized blocks, so the listener runs without holding this map's
     * lock.
     */
    private void changed(String key, CacheItem.CacheStatus status) {
        AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChange(key, status);
        }
    }

    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    /** The path of the key's file in the cache directory, whether or not it was downloaded. */
    public String getPath(String key) {
        String name = key.substring(key.lastIndexOf('/') + 1);
        return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "-" + name).getPath();
    }

    public String createTempPath(String key) {
        // The temp file sits beside the final file, with FileDownloader.TEMP_SUFFIX appended.
        return getPath(key) + FileDownloader.TEMP_SUFFIX;
    }

    public synchronized void setTempPath(String key, String path) {
        item(key).tempPath = path;
    }

    public synchronized String getTempPathFor(String key) {
        CacheItem item = items.get(key);
        // An unknown key gives "" and creates no item.
        return item == null ? "" : item.tempPath;
    }

    public synchronized boolean contains(String key) {
        // containsKey does not change the access order, unlike the get in the other readers.
        return items.containsKey(key);
    }

    public synchronized boolean hasFile(String key) {
        CacheItem item = items.get(key);
        // The flag is what this map treats as the file being present; an unknown key counts as
        // having none.
        return item != null && item.flag;
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // No item is put for an unknown key; the caller gets CacheItem.empty() instead.
        return item == null ? CacheItem.empty() : item;
    }

    public synchronized CacheItem.CacheStatus getState(String key) {
        return getItem(key).status;
    }

    public void setState(String key, CacheItem.CacheStatus status) {
        synchronized (this) {
            item(key).status = status;
        }
        changed(key, status);
    }

    public synchronized void setProgress(String key, int percentComplete) {
        item(key).progress = percentComplete;
    }

    public void setProgressAndState(String key, int percentComplete, CacheItem.CacheStatus status) {
        synchronized (this) {
            CacheItem item = item(key);
            item.progress = percentComplete;
            item.status = status;
        }
        changed(key, status);
    }

    public synchronized void setFlag(String key, boolean flag) {
        item(key).flag = flag;
    }

    /**
     * Takes in the items of the other map that this one lacks, or holds without a file where the
     * other has one.
     */
    public void mergeFrom(AudioCacheMap other) {
        ArrayList<CacheItem> others;
        // Takes a snapshot under the other map's lock and releases it before taking this one, so
        // the two locks are never held at once.
        synchronized (other) {
            others = new ArrayList<>(other.items.values());
        }
        synchronized (this) {
            for (CacheItem item : others) {
                CacheItem own = items.get(item.key);
                // E.g. own flag false and other flag true replaces the fields; both true keeps the
                // own item; a key missing here is always taken.
                if (own == null || (!own.flag && item.flag)) {
                    // Fields are copied into this map's own item, so the two maps share no
                    // CacheItem; no status change is reported for merged items.
                    CacheItem copy = item(item.key);
                    copy.status = item.status;
                    copy.progress = item.progress;
                    copy.flag = item.flag;
                    copy.tempPath = item.tempPath;
                }
            }
        }
    }

    public synchronized String toJson() throws JSONException {
        JSONArray array = new JSONArray();
        // Items are written in access order, least recent first, so the puts in fromJson rebuild
        // the same order.
        for (CacheItem item : items.values()) {
            JSONObject json = new JSONObject();
            json.put("key", item.key);
            json.put("status", item.status.name());
            json.put("progress", item.progress);
            json.put("flag", item.flag);
            json.put("tempPath", item.tempPath);
            array.put(json);
        }
        return new JSONObject().put("capacity", capacity).put("items", array).toString();
    }

    public static AudioCacheMap fromJson(String text) throws JSONException {
        JSONObject json = new JSONObject(text);
        // The delete listener is null here, so an eviction while rebuilding reports no delete
        // result.
        AudioCacheMap map = new AudioCacheMap(json.getInt("capacity"), null);
        JSONArray array = json.getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            JSONObject entry = array.getJSONObject(i);
            // A key that appears twice gets the fields of its later entry.
            CacheItem item = map.item(entry.getString("key"));
            // An unknown status name makes valueOf throw IllegalArgumentException rather than
            // JSONException.
            item.status = CacheItem.CacheStatus.valueOf(entry.getString("status"));
            item.progress = entry.getInt("progress");
            item.flag = entry.getBoolean("flag");
            item.tempPath = entry.getString("tempPath");
        }
        return map;
    }
}
