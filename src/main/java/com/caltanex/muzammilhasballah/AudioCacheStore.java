package com.caltanex.muzammilhasballah;

/**
 * The audio cache as AudioCacheService uses it: an entry per url with its status, file path,
 * playback progress and whether its file was downloaded.
 */
public interface AudioCacheStore {

    CacheItem getCacheItem(String url);

    String getCacheDirectory();

    void setListener(CacheListener l);

    void setProgress(String url, int progress);

    /**
     * Sets progress and then status, so a listener hears only the status change.
     */
    void updateItem(String url, int p, CacheStatus s);

    void setStatus(String url, CacheStatus s);

    void setPath(String url, String path);

    void setDownloaded(String url, boolean downloaded);

    /**
     * In AudioCacheMap this is true for any url a setter has touched, even one with no file.
     */
    boolean contains(String url);

    /**
     * In AudioCacheMap this needs the downloaded flag and a non-empty path, and the status is not
     * consulted.
     */
    boolean hasFile(String url);

    /** Returns -1 for an unknown url. */
    int getProgress(String url);

    /** Returns NONE for an unknown url. */
    CacheStatus getStatus(String url);

    /** Returns "" for an unknown url. */
    String getPath(String url);

    String getFileName(String url);

    /**
     * Only builds the path. It neither records it nor creates the file.
     */
    String createPath(String url);
}
