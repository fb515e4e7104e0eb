package com.elvovex.gudang_lagu_dangdut_lawas;

import android.app.PendingIntent;

/**
 * What the audio cache offers its clients: downloads of audio URIs into the current cache, their
 * state, and the switch between named caches.
 */
public interface AudioCacheApi {

    /**
     * Told of every change of the state of a cache item.
     */
    interface StatusListener {
        void onStatusChange(String filename, CacheItem.CacheStatus status);
    }

    void setItemProgress(String filename, int percentComplete);

    void setItemProgressAndState(String filename, int percentComplete, CacheItem.CacheStatus status);

    void setItemState(String filename, CacheItem.CacheStatus status);

    void setItemFlag(String filename, boolean flag);

    boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean downloadFile(String key);

    void cancelDownload(String key);

    boolean deleteCachedFile(String key);

    CacheItem getCacheItem(String key);

    boolean containsItem(String key);

    boolean hasCachedFile(String key);

    String getCachedPath(String key);

    String getTempPath(String key);

    String getCacheDirectory();

    void requestLoad(String id);

    void loadCache(String id);
}
