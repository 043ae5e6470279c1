/*
 * Start intents are queued and handled one by one on the IntentService worker thread by
 * onHandleIntent, while onStartCommand runs on the main thread. The two volatile fields are the
 * only link between them: current names the URI being fetched, and cancelled is polled by the copy
 * loop between reads, so a cancel takes effect once the read in progress returns. Each outcome is
 * sent by broadcast with FROM_URI and TO_PATH attached, so receivers can match it to their own
 * entry.
 */
package com.caltanex.muzammilhasballah;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI over HTTP into TO_PATH, one download at a time, broadcasting DOWNLOADING,
 * PROGRESS and then DOWNLOADED, CANCELLED or ERROR. The body goes to a ".part" file beside TO_PATH
 * that becomes the track only when complete, so a refused, failed or cancelled download leaves
 * nothing at TO_PATH.
 */
public class FileDownloader extends IntentService {

    /**
     * Package-visible so that other classes can build the cancel intent.
     */
    static final String ACTION_CANCEL = "com.caltanex.muzammilhasballah.FileDownloader.action.CANCEL";
    private static final String EXTRA = "com.caltanex.muzammilhasballah.extra.";
    private static final long PROGRESS_INTERVAL_MS = 500;

    /**
     * Written on the worker thread and read on the main thread, hence volatile; null between
     * downloads.
     */
    private volatile String current;
    private volatile boolean cancelled;

    public FileDownloader() {

        super("FileDownloader");
    }

    /**
     * CANCEL is taken here, on the main thread, since the worker is busy with the download it
     * stops; it is still queued so that the worker's stopSelf bookkeeping counts it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {

            String from = intent.getStringExtra(EXTRA + "FROM_URI");
            // A cancel for a URI that is only queued, not current, is ignored here.
            if (from != null && from.equals(current)) {

                cancelled = true;
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (ACTION_CANCEL.equals(intent.getAction())) {

            // The cancel was already applied in onStartCommand; this only lets the queue count the
            // intent.
            return;
        }

        String from = intent.getStringExtra(EXTRA + "FROM_URI");
        String to = intent.getStringExtra(EXTRA + "TO_PATH");
        File file = new File(to);

        // Without OVERWRITE an existing file counts as done: DOWNLOADED goes out with AUTOPLAY
        // passed on, and the network is not touched.
        if (!intent.getBooleanExtra(EXTRA + "OVERWRITE", false) && file.exists()) {

            sendBroadcast(broadcast("DOWNLOADED", from, to).putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false)));
            return;
        }

        current = from;
        // Reset so that a cancel left over from the previous download cannot stop this one.
        cancelled = false;
        File part = new File(to + ".part");
        HttpURLConnection connection = null;

        try {
            sendBroadcast(broadcast("DOWNLOADING", from, to));

            connection = (HttpURLConnection) new URL(from).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {

                connection.setRequestProperty("Accept", accept);
            }

            int code = connection.getResponseCode();
            // Integer division keeps the class only: 206 gives 2 and passes, while 304 or 404 send
            // ERROR.
            if (code / 100 != 2) {

                sendBroadcast(broadcast("ERROR", from, to).putExtra(EXTRA + "ERROR_MESSAGE", "HTTP error " + code));
                return;
            }

            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null) {

                // A header such as "audio/mpeg; charset=UTF-8" becomes "audio/mpeg" before the
                // list is checked.
                String mimeType = type.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptable.contains(mimeType)) {

                    sendBroadcast(broadcast("ERROR", from, to).putExtra(EXTRA + "ERROR_MESSAGE", "Unacceptable content type " + mimeType));
                    return;
                }
            }

            // An unknown length of -1 becomes 0, so receivers get a total of 0.
            long total = Math.max(connection.getContentLength(), 0);
            long bytes = 0;
            long lastProgress = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);

            try {
                byte[] buffer = new byte[8192];
                int count;
                while (!cancelled && (count = in.read(buffer)) != -1) {

                    out.write(buffer, 0, count);
                    bytes += count;

                    long now = System.currentTimeMillis();
                    // lastProgress starts at 0, so the first chunk always reports; after that,
                    // reports come at most every 500 ms.
                    if (now - lastProgress >= PROGRESS_INTERVAL_MS) {

                        lastProgress = now;
                        sendBroadcast(progress(from, to, bytes, total));
                    }
                }
            } finally {
                out.close();
            }

            if (cancelled) {

                part.delete();
                sendBroadcast(broadcast("CANCELLED", from, to));
                return;
            }

            // A last report with the final count, since the throttle may have skipped the closing
            // chunks.
            sendBroadcast(progress(from, to, bytes, total));

            // A failed rename becomes an IOException, so the catch below deletes the part file and
            // sends ERROR.
            if (!part.renameTo(file)) {

                throw new IOException("Unable to write " + to);
            }

            sendBroadcast(broadcast("DOWNLOADED", from, to).putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false)));
        } catch (IOException e) {

            part.delete();
            // Some IOExceptions carry no message; toString then gives at least the exception
            // class.
            sendBroadcast(broadcast("ERROR", from, to).putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage() != null ? e.getMessage() : e.toString()));
        } finally {
            if (connection != null) {

                connection.disconnect();
            }
            // Cleared so that a later cancel for this URI matches nothing.
            current = null;
        }
    }

    private Intent progress(String from, String to, long bytes, long total) {

        return broadcast("PROGRESS", from, to).putExtra(EXTRA + "PROGRESS_BYTES", bytes).putExtra(EXTRA + "TOTAL_BYTES", total);
    }

    private static Intent broadcast(String name, String from, String to) {

        Intent intent = new Intent("com.caltanex.muzammilhasballah.FileDownloader.broadcast." + name);
        // A receiver's intent filter must list the default category to match these broadcasts.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "FROM_URI", from);
        intent.putExtra(EXTRA + "TO_PATH", to);
        return intent;
    }
}
