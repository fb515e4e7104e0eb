package com.elvovex.gudang_lagu_dangdut_lawas;

/**
 * One track of a playlist.
 */
public class AudioItem {
    /** Track type of a live http(s) stream; other tracks are of type "file". */
    public static final String TYPE_STREAM = "stream";

    public String title;
    /** An asset path, an absolute file path or an http(s) URL. */
    public String location;
    public String description;
    /** "file" or {@link #TYPE_STREAM}. */
    public String type;

    boolean isStream() {
        return TYPE_STREAM.equals(type);
    }

    boolean isRemote() {
        return location != null && (location.startsWith("http://") || location.startsWith("https://"));
    }
}
