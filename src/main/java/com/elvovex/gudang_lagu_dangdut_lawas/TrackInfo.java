package com.elvovex.gudang_lagu_dangdut_lawas;

/**
 * The tags of a track file.
 */
public class TrackInfo {
    /**
     * Fields start empty, so a frame the tag lacks leaves an empty string, never null.
     */
    public String artist = "";
    public String album = "";
    public String year = "";
    public String genre = "";
}
