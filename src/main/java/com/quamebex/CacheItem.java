/*
 * A plain mutable record of one URI's cache state; AudioCacheMap creates, changes and serializes
 * these, and its defaults are what an unknown URI reports.
 */
package com.quamebex;

/**
 * The state of one source URI in an AudioCacheMap.
 */
public class CacheItem {

    public enum CacheStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public CacheStatus status = CacheStatus.READY;
    public int progress;
    /**
     * Set once the file is downloaded, cleared once it is deleted.
     */
    public boolean downloaded;
    public String filePath = "";
    public String tempPath = "";

    /**
     * The item reported for a URI the map does not hold.
     */
    public static CacheItem empty() { return new CacheItem(); }
}
