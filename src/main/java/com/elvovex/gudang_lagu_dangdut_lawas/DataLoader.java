package com.elvovex.gudang_lagu_dangdut_lawas;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks the server of a stream track what it says of the stream, in the background, and hands the
 * answer to its callback on the main thread. The audio itself is not read.
 */
public class DataLoader extends AsyncTask<AudioItem, Void, LoadResult> {

    /**
     * Both methods run on the main thread, after the background request has ended.
     */
    public interface LoadCallback {
        /** The stream's details, or null when they could not be had. */
        void onLoadResult(LoadResult loadResult);

        /**
         * Called before a null result with the track's location and {@link #ERROR_CONNECTION},
         * {@link #ERROR_HTTP_STATUS} or {@link #ERROR_NOT_AUDIO}.
         */
        void onError(String location, int errorCode);
    }

    /** The server cannot be reached or read. */
    public static final int ERROR_CONNECTION = -1;
    /** The server answers with an HTTP error status. */
    public static final int ERROR_HTTP_STATUS = -2;
    /** The server's answer is not audio. */
    public static final int ERROR_NOT_AUDIO = -3;

    private final LoadCallback callback;
    private String location;
    private int error;

    public DataLoader(LoadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected LoadResult doInBackground(AudioItem... items) {
        // Only the first item is used. Further arguments are ignored.
        location = items[0].location;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(location).openConnection();
            // Any code of 400 or more counts as failure. A connection that cannot be opened or
            // answered throws and lands in the catch as ERROR_CONNECTION.
            if (connection.getResponseCode() >= 400) {
                error = ERROR_HTTP_STATUS;
                return null;
            }
            LoadResult result = new LoadResult();
            result.contentType = connection.getContentType();
            // The raw header is checked, so "audio/mpeg; charset=x" passes and a missing
            // Content-Type fails.
            if (result.contentType == null || !result.contentType.startsWith("audio/")) {
                error = ERROR_NOT_AUDIO;
                return null;
            }
            result.name = connection.getHeaderField("icy-name");
            result.genre = connection.getHeaderField("icy-genre");
            result.bitrate = connection.getHeaderField("icy-br");
            result.description = connection.getHeaderField("icy-description");
            return result;
        } catch (IOException e) {
            error = ERROR_CONNECTION;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(LoadResult result) {
        // error stays 0 on success, so onError runs only before a null result. onLoadResult runs
        // in every case.
        if (error != 0) {
            callback.onError(location, error);
        }
        callback.onLoadResult(result);
    }
}
