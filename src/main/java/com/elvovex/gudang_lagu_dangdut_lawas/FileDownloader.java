/*
 * Requests run one at a time on IntentService's worker thread, while cancel requests are recorded
 * on the main thread in onStartCommand. They go into cancelTimes, a concurrent map the worker
 * checks after every buffer read. A download checks the HTTP status and content type, streams into
 * the temp file with one progress broadcast per chunk, and then renames. Every broadcast carries
 * all extras of its request, so a receiver can match it by FROM_URI, TO_PATH or TIMESTAMP.
 */
package com.elvovex.gudang_lagu_dangdut_lawas;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP(S) to TO_PATH, one request at a time, and broadcasts DOWNLOADING,
 * PROGRESS, then DOWNLOADED, CANCELLED or ERROR with the extras of the request. The file is
 * written beside the target with {@link #TEMP_SUFFIX} and renamed when complete. CANCEL stops the
 * downloads of FROM_URI requested before its TIMESTAMP.
 */
public class FileDownloader extends IntentService {
    static final String TEMP_SUFFIX = ".tmp";

    private static final String ACTION_CANCEL = "com.elvovex.gudang_lagu_dangdut_lawas.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.elvovex.gudang_lagu_dangdut_lawas.FileDownloader.broadcast.";
    private static final String EXTRA_PREFIX = "com.elvovex.gudang_lagu_dangdut_lawas.extra.";

    /** The time of the last cancel request of each URI. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here, because the worker would reach a queued cancel only after the download.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // A later cancel for the same URI replaces the stored time, and entries are never
            // removed. A missing TIMESTAMP stores 0, which stops only requests whose own TIMESTAMP
            // is 0 or missing.
            cancelTimes.put(intent.getStringExtra(EXTRA_PREFIX + "FROM_URI"), intent.getLongExtra(EXTRA_PREFIX + "TIMESTAMP", 0L));
        }
        // The cancel intent still enters the worker queue, and onHandleIntent drops it there.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        File target = new File(intent.getStringExtra(EXTRA_PREFIX + "TO_PATH"));
        File temp = new File(target.getPath() + TEMP_SUFFIX);
        // Without OVERWRITE, an existing target counts as done. DOWNLOADED is sent with no
        // DOWNLOADING or PROGRESS before it.
        if (!intent.getBooleanExtra(EXTRA_PREFIX + "OVERWRITE", false) && target.exists()) {
            broadcast("DOWNLOADED", intent);
            return;
        }
        String from = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(from).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER"));
            int code = connection.getResponseCode();
            String type = connection.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
            if (code >= 400) {
                error(intent, from, "HTTP " + code);
                return;
            }
            // Only the media type before any parameters is compared. For "audio/mpeg; charset=x"
            // the split gives "audio/mpeg", which must equal a list entry exactly, case included.
            if (type != null && refused != null && refused.contains(type.split(";")[0].trim())) {
                error(intent, from, type);
                return;
            }
            broadcast("DOWNLOADING", intent);
            // This is -1 when the server sends no length, so TOTAL_BYTES can stay -1 while
            // PROGRESS_BYTES grows.
            long total = connection.getContentLength();
            long done = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(temp);
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    Long cancelTime = cancelTimes.get(from);
                    // The request stops when the URI's latest cancel time is at or after its own
                    // TIMESTAMP. For example, a cancel stamped 2000 stops a request stamped 1500
                    // but not one stamped 2500.
                    if (cancelTime != null && cancelTime >= intent.getLongExtra(EXTRA_PREFIX + "TIMESTAMP", 0L)) {
                        // The stream is closed before delete so the file is released. The finally
                        // block closes it again, which FileOutputStream tolerates.
                        out.close();
                        temp.delete();
                        broadcast("CANCELLED", intent);
                        return;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    // The request is copied so the progress extras are not added to the original
                    // intent, which the final broadcast reuses.
                    Intent progress = new Intent(intent);
                    progress.putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", done);
                    progress.putExtra(EXTRA_PREFIX + "TOTAL_BYTES", total);
                    broadcast("PROGRESS", progress);
                }
            } finally {
                in.close();
                out.close();
            }
            // renameTo reports failure by returning false. Throwing here sends that case through
            // the same temp cleanup and ERROR broadcast.
            if (!temp.renameTo(target)) {
                throw new IOException(target.getPath());
            }
            broadcast("DOWNLOADED", intent);
        } catch (IOException e) {
            // This path is also reached when connecting or opening the streams fails, before any
            // temp file exists; delete then just returns false.
            temp.delete();
            error(intent, from, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void error(Intent request, String from, String reason) {
        Intent error = new Intent(request);
        // The reason is inserted into the string resource with the URI. A 404 status, for example,
        // arrives as "HTTP 404".
        error.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", getString(R.string.unable_to_download, from, reason));
        broadcast("ERROR", error);
    }

    /** Sends the extras of the request under the given broadcast. */
    private void broadcast(String name, Intent request) {
        Intent broadcast = new Intent(BROADCAST_PREFIX + name);
        // Every category on the intent must be in a receiver's IntentFilter for it to match, so
        // receivers have to list CATEGORY_DEFAULT.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
