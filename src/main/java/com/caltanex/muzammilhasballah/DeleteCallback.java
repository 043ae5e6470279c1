package com.caltanex.muzammilhasballah;

/**
 * Finishes a deletion of a cached file: the entry is marked not downloaded and DELETED goes out.
 */
public class DeleteCallback {

    private final AudioCacheService service;
    private final String url;
    private final String path;

    public DeleteCallback(AudioCacheService service, String url, String path) {

        this.service = service;
        this.url = url;
        this.path = path;
    }

    void onDeleted(boolean deleted) {

        // deleted is false if any one of the files could not be removed.
        if (deleted) {

            service.setDownloaded(url, false);
            service.setStatus(url, CacheStatus.READY);
            service.broadcastDeleted(url, path);
        } else {

            // On failure the entry's status and downloaded flag are left as they were.
            service.broadcastErrorMessage(url, "Unable to delete " + path);
        }
    }
}
