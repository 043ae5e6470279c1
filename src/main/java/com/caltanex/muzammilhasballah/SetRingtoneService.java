/*
 * Reads the track, asset folder and ringtone type from the intent extras and copies the track's
 * bytes into the public ringtones directory. It then sets that copy as the system default for the
 * type and reports the outcome with a broadcast.
 */
package com.caltanex.muzammilhasballah;

import android.app.IntentService;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a bundled or local track to the shared ringtones folder and makes it the default sound of
 * the given RingtoneManager type; broadcasts RINGTONE_SET, or ERROR when that fails.
 */
public class SetRingtoneService extends IntentService
{
    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        AudioItem audioItem = intent.getParcelableExtra("com.caltanex.muzammilhasballah.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.caltanex.muzammilhasballah.SetRingtoneService.AUDIO_FOLDER");
        int type = intent.getIntExtra("com.caltanex.muzammilhasballah.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String action = "com.caltanex.muzammilhasballah.SetRingtoneService.RINGTONE_SET";

        try
        {
            String uri = audioItem.getUri();
            // Only the last path segment of the uri names the copy, so two tracks with the same
            // file name overwrite each other.
            File target = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), new File(uri).getName());
            target.getParentFile().mkdirs();

            // Asset tracks open relative to the folder extra when that extra is non-empty; other
            // tracks treat the uri as a plain file path.
            try (InputStream in = audioItem.isAsset() ? getAssets().open(folder == null || folder.length() == 0 ? uri : folder + "/" + uri) : new FileInputStream(uri);
                 OutputStream out = new FileOutputStream(target))
            {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1)
                {
                    out.write(buffer, 0, read);
                }
            }
            // Setting the default needs permission to write system settings. Without it a
            // SecurityException, which is a RuntimeException, turns the result into ERROR.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, Uri.fromFile(target));
        }
        catch (IOException | RuntimeException e)
        {
            // A missing audio item extra ends here too, because its NullPointerException is a
            // RuntimeException.
            action = "com.caltanex.muzammilhasballah.SetRingtoneService.ERROR";
        }

        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(result);
    }
}
