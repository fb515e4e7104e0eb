package com.elvovex.gudang_lagu_dangdut_lawas;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file named by FILENAME from the app's private files, puts the map it holds with
 * {@link AudioCacheService#putCacheMap} and broadcasts LOADED, or FILE_NOT_FOUND or ERROR, with the
 * name and the MERGE_AND_DELETE flag of the request.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST_PREFIX = "com.elvovex.gudang_lagu_dangdut_lawas.AudioCacheLoader.broadcast.";
    private static final String EXTRA_FILENAME = "com.elvovex.gudang_lagu_dangdut_lawas.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.elvovex.gudang_lagu_dangdut_lawas.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Reads the named cache file.
     *
     * @throws FileNotFoundException when there is no such file
     */
    static AudioCacheMap readCacheMap(Context context, String filename) throws IOException, JSONException {
        return AudioCacheMap.fromJson(readFile(context, filename));
    }

    /**
     * Reads the named file of the app's private files as UTF-8 text.
     *
     * @throws FileNotFoundException when there is no such file
     */
    static String readFile(Context context, String filename) throws IOException {
        InputStream in = context.openFileInput(filename);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // With a non-empty buffer, read blocks until it returns at least one byte or -1 at the
            // end, so "> 0" stops exactly at the end of the file.
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            // The bytes are decoded once at the end, so a multi-byte UTF-8 character split across
            // two reads stays intact.
            return bytes.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result = "LOADED";
        try {
            // On any failure putCacheMap is not called.
            AudioCacheService.putCacheMap(filename, readCacheMap(this, filename));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        // The flag is only passed through to the receiver of the broadcast; it is false when the
        // request lacks it.
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
