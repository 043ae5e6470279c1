package com.caltanex.muzammilhasballah;

/**
 * Broadcasts the status changes of the service's own cache map.
 */
public class ServiceCacheListener implements CacheListener {

    private final AudioCacheService service;

    public ServiceCacheListener(AudioCacheService service) {

        this.service = service;
    }

    @Override
    public void onStatusChanged(String url, CacheStatus status) {

        // Each change becomes one broadcast; nothing is filtered or merged here.
        service.broadcastStatusChange(url, status);
    }
}
