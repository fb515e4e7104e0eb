package com.elvovex.gudang_lagu_dangdut_lawas;

/**
 * What the server of a stream says of it in its response headers; a value it does not give is
 * null.
 */
public class LoadResult {
    /**
     * In a result that DataLoader returns, this always starts with "audio/".
     */
    public String contentType;
    /** icy-name */
    public String name;
    /** icy-genre */
    public String genre;
    /** icy-br, in kbit/s */
    public String bitrate;
    /** icy-description */
    public String description;
}
