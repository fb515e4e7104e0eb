package com.elvovex.gudang_lagu_dangdut_lawas;

/**
 * The cache's record of one audio URI.
 */
public class CacheItem {
    public enum CacheStatus {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    /**
     * Non-null defaults let an empty item be read without null checks.
     */
    public String key = "";
    public CacheStatus status = CacheStatus.READY;
    public int progress;
    /** True while the item has a downloaded file at its cached path. */
    public boolean flag;
    public String tempPath = "";

    /** An item that stands for no URI. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
