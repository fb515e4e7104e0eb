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
        void onStatusChange(String key, CacheItem.CacheStatus status);
    }

    /**
     * Keys are the audio URIs that the cache items are stored by.
     */
    void setItemProgress(String key, int percentComplete);

    void setItemProgressAndState(String key, int percentComplete, CacheItem.CacheStatus status);

    void setItemState(String key, CacheItem.CacheStatus status);

    void setItemFlag(String key, boolean flag);

    boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean downloadFile(String key);

    void cancelDownload(String key);

    boolean deleteCachedFile(String key);

    CacheItem getCacheItem(String key);

    boolean containsItem(String key);

    /**
     * The activity uses this to choose between a download entry and a delete entry for a track.
     */
    boolean hasCachedFile(String key);

    String getCachedPath(String key);

    String getTempPath(String key);

    String getCacheDirectory();

    void requestLoad(String id);

    /**
     * AudioPlayerActivity calls this once bound, with its class name plus "_cache" as the id.
     */
    void loadCache(String id);
}
