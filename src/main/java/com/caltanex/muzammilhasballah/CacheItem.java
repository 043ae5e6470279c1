package com.caltanex.muzammilhasballah;

/**
 * One entry of the audio cache.
 */
public class CacheItem {

    CacheStatus status = CacheStatus.NONE;
    String path = "";
    int progress = -1;
    boolean downloaded;

    /**
     * Each call returns a new instance, so callers may change it freely.
     */
    static CacheItem empty() {

        return new CacheItem();
    }
}
