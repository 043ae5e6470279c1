/*
 * Saves a cache map handed over as a parcelable extra to a private app file and reports the
 * outcome as a broadcast, so the caller learns whether the write succeeded without waiting on it.
 */
package com.caltanex.muzammilhasballah;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap it is given to the named file of the app and broadcasts SAVED, or ERROR
 * when the file cannot be written.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {

        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        String filename = intent.getStringExtra("com.caltanex.muzammilhasballah.extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra("com.caltanex.muzammilhasballah.extra.AUDIO_CACHE");
        String result = "SAVED";

        try {
            // MODE_PRIVATE replaces whatever the file held before with this map.
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
            try {
                cache.write(out);
            } finally {
                // Closing flushes the buffered bytes; a failure while closing also counts as
                // ERROR.
                out.close();
            }
        } catch (IOException e) {

            result = "ERROR";
        }

        // The action ends in the result, giving "...AudioCacheSaver.broadcast.SAVED" or
        // "...ERROR"; the filename extra tells receivers which file it concerns.
        Intent broadcast = new Intent("com.caltanex.muzammilhasballah.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.caltanex.muzammilhasballah.extra.FILENAME", filename);
        sendBroadcast(broadcast);
    }
}
