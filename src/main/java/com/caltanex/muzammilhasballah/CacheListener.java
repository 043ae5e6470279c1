package com.caltanex.muzammilhasballah;

/**
 * Told by the cache store whenever the status of an entry changes.
 */
public interface CacheListener {

    /**
     * Called once for each change, with the entry's new status.
     */
    void onStatusChanged(String url, CacheStatus status);
}
