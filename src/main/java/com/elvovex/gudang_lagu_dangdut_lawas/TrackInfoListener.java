package com.elvovex.gudang_lagu_dangdut_lawas;

/**
 * Gets the tags of a track file, or null when it has none.
 */
interface TrackInfoListener {
    /**
     * When TrackInfoLoader calls this, it runs on the main thread from onPostExecute.
     */
    void onTrackInfo(TrackInfo trackInfo);
}
