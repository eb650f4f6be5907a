package com.prinemex.mhlaba;

/**
 * One entry of the audio cache: where the file of a uri lies and how its download stands.
 */
public class CacheItem {

    public enum CacheState {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public String path = "";

    public CacheState state = CacheState.READY;

    public int size;

    /**
     * True once the whole file is downloaded.
     */
    public boolean complete;

    public int cacheSecs;

    /**
     * System.currentTimeMillis() of the last use; the entry used least recently is evicted first.
     */
    public long lastUsed;

    /**
     * What a uri with no entry reads as.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
