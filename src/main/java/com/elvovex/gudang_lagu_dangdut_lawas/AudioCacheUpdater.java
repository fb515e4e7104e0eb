package com.elvovex.gudang_lagu_dangdut_lawas;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download that finished for a cache that is no longer current: SET_DOWNLOADED marks
 * KEY as downloaded in the cache named AUDIO_CACHE_FILENAME, in memory or in its file, saves that
 * cache and broadcasts SAVED, or ERROR, with the extras of the request.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String ACTION_SET_DOWNLOADED = "com.elvovex.gudang_lagu_dangdut_lawas.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST_PREFIX = "com.elvovex.gudang_lagu_dangdut_lawas.AudioCacheUpdater.broadcast.";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.elvovex.gudang_lagu_dangdut_lawas.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.elvovex.gudang_lagu_dangdut_lawas.extra.KEY";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // AudioCacheService starts it with startForegroundService, which requires this at once.
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // An intent with another action does nothing and sends no broadcast.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String result = "SAVED";
        try {
            // A map held in memory is preferred over the file, so the change also shows in the map
            // the service holds.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheLoader.readCacheMap(this, filename);
                } catch (FileNotFoundException e) {
                    // A cache that was never saved starts empty with the default capacity, so the
                    // download is still recorded.
                    map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            // The flag is set before the state because setState tells the status listener, which
            // then already sees the file marked.
            map.setFlag(key, true);
            map.setState(key, CacheItem.CacheStatus.DOWNLOADED);
            // The map is written even when it came from memory, so the file matches it.
            AudioCacheSaver.writeCacheMap(this, filename, map);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // All extras of the request are copied, so receivers get the filename and key back.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
