/*
 * Each status carries a string resource id that getLabel resolves into display text.
 */
package com.caltanex.muzammilhasballah;

import android.content.Context;

public enum CacheStatus {

    NONE(R.string.status_none),
    QUEUED(R.string.status_queued),
    DOWNLOADING(R.string.status_downloading),
    DOWNLOADED(R.string.status_downloaded),
    PLAYING(R.string.status_playing),
    PAUSED(R.string.status_paused),
    STOPPED(R.string.status_stopped),
    STREAMING(R.string.status_streaming),
    READY(R.string.status_ready),
    CANCELLED(R.string.status_cancelled),
    ERROR(R.string.status_error);

    /**
     * A resource id, not text, so the label follows the context's current language.
     */
    private final int label;

    CacheStatus(int label) {

        this.label = label;
    }

    public String getLabel(Context context) {

        // Throws if the resource id is absent from the context's resources.
        return context.getString(label);
    }
}
