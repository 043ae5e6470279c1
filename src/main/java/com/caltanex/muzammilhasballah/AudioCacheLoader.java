package com.caltanex.muzammilhasballah;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads an AudioCacheMap from the named file of the app and broadcasts it with LOADED; a file not
 * written yet loads as an empty map. A file that cannot be read ends in ERROR.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * IntentService handles its requests one at a time on a worker thread, so two loads never read
     * at the same time.
     */
    public AudioCacheLoader() {

        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        String filename = intent.getStringExtra("com.caltanex.muzammilhasballah.extra.FILENAME");
        Intent broadcast = new Intent();
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // FILENAME goes back with every result, so the receiver can drop replies for other files.
        broadcast.putExtra("com.caltanex.muzammilhasballah.extra.FILENAME", filename);

        try {
            AudioCacheMap cache;
            try {
                // FileNotFoundException is an IOException. Catching it here, inside the outer try,
                // makes a missing file load as empty instead of ending in ERROR.
                DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)));
                try {
                    cache = AudioCacheMap.read(in);
                } finally {
                    // Closed in finally, so a read that fails partway still releases the file.
                    in.close();
                }
            } catch (FileNotFoundException e) {

                cache = new AudioCacheMap();
            }

            broadcast.setAction("com.caltanex.muzammilhasballah.AudioCacheLoader.broadcast.LOADED");
            broadcast.putExtra("com.caltanex.muzammilhasballah.extra.AUDIO_CACHE", cache);
        } catch (IOException e) {

            broadcast.setAction("com.caltanex.muzammilhasballah.AudioCacheLoader.broadcast.ERROR");
        }

        sendBroadcast(broadcast);
    }
}
