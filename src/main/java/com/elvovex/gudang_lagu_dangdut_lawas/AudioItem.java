package com.elvovex.gudang_lagu_dangdut_lawas;

/**
 * One track of a playlist.
 */
public class AudioItem {
    /** Track type of a file that is played whole: an asset, a local file or an http(s) file. */
    public static final String TYPE_FILE = "file";
    /** Track type of a live http(s) stream. */
    public static final String TYPE_STREAM = "stream";

    public String title;
    /** An asset path, an absolute file path or an http(s) URL. */
    public String location;
    public String description;
    /** {@link #TYPE_FILE} or {@link #TYPE_STREAM}. */
    public String type;

    boolean isStream() {
        return TYPE_STREAM.equals(type);
    }

    boolean isRemote() {
        return location != null && (location.startsWith("http://") || location.startsWith("https://"));
    }
}
