package com.caltanex.muzammilhasballah;

import android.app.Service;
import android.os.Binder;

/**
 * Hands the bound service itself to its connection.
 */
public class AudioCacheBinder extends Binder {

    private final Service service;

    public AudioCacheBinder(Service service) {

        this.service = service;
    }

    /**
     * Returned as a plain Service, and callers cast it to the service they bound.
     */
    public Service getService() {

        return service;
    }
}
