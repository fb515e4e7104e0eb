package com.elvovex.gudang_lagu_dangdut_lawas;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map kept under FILENAME by {@link AudioCacheService#getCacheMap} to the app's
 * private file of that name and broadcasts SAVED, or ERROR, with the name.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST_PREFIX = "com.elvovex.gudang_lagu_dangdut_lawas.AudioCacheSaver.broadcast.";
    private static final String EXTRA_FILENAME = "com.elvovex.gudang_lagu_dangdut_lawas.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification of a cache service that AudioCacheService starts in the foreground, on the
     * channel AudioCacheService creates.
     */
    static Notification foregroundNotification(Context context) {
        // The channel id "audio_cache" has to equal the one AudioCacheService creates.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.app_name))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // AudioCacheService starts it with startForegroundService, which requires this at once.
        startForeground(R.id.audio_cache_saver_notification, foregroundNotification(this));
    }

    static void writeCacheMap(Context context, String filename, AudioCacheMap map) throws IOException, JSONException {
        // MODE_PRIVATE replaces the file's previous content instead of appending.
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            // One UTF-8 byte array is written, matching the decoding in AudioCacheLoader.readFile.
            out.write(map.toJson().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // A name with no map held yields ERROR without the file being touched; only a map found
        // and written yields SAVED.
        String result = "ERROR";
        if (map != null) {
            try {
                writeCacheMap(this, filename, map);
                result = "SAVED";
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        // Unlike the loader's broadcast, this one carries only the filename.
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
