/*
 * Runs each download on the IntentService's single worker thread, one after another, while
 * onStartCommand sees every intent on the main thread as it arrives. That split lets a CANCEL act
 * at once: onStartCommand marks the URI in the shared cancelled set, and the copy loop checks that
 * set between reads. The CANCEL intent itself later reaches onHandleIntent in queue order, where
 * its mark is cleared. Bytes go to the target path plus ".part" and are renamed into place only
 * after a full copy, so an unfinished download never sits at the target. Every outcome goes out as
 * a broadcast through report.
 */
package com.fenvivo.nisasabyanyahabibalqolbi;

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
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one at a time, and reports DOWNLOADING, then DOWNLOADED,
 * CANCELLED or ERROR. Its CANCEL action stops the download of that URI.
 */
public class FileDownloader extends IntentService {
    /**
     * Prefix of the extra names, both those read from the request intent and those put on the
     * broadcasts.
     */
    private static final String EXTRA = "com.fenvivo.nisasabyanyahabibalqolbi.extra.";
    private static final String BROADCAST = "com.fenvivo.nisasabyanyahabibalqolbi.FileDownloader.broadcast.";
    private static final String CANCEL = "com.fenvivo.nisasabyanyahabibalqolbi.FileDownloader.action.CANCEL";

    /**
     * URIs whose cancel has arrived; the set is written on the main thread and read on the worker,
     * hence the concurrent set.
     */
    private final Set<String> cancelled = ConcurrentHashMap.newKeySet();

    public FileDownloader() {
        super("FileDownloader");
    }

    /** A cancel takes effect at once, while the worker is busy with the download. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // super still queues the CANCEL intent, so onHandleIntent gets it later and clears the
        // mark.
        if (intent != null && CANCEL.equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra(EXTRA + "FROM_URI"));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        // Clearing the mark here keeps a download of the same URI queued after this cancel from
        // being stopped by a stale mark.
        if (CANCEL.equals(intent.getAction())) {
            // Any download of this URI that was running when the cancel arrived has ended by now.
            cancelled.remove(intent.getStringExtra(EXTRA + "FROM_URI"));
            return;
        }
        String from = intent.getStringExtra(EXTRA + "FROM_URI");
        String to = intent.getStringExtra(EXTRA + "TO_PATH");
        boolean autoplay = intent.getBooleanExtra(EXTRA + "AUTOPLAY", false);
        File file = new File(to);
        File partial = new File(to + ".part");
        try {
            // An existing target counts as done and goes straight to DOWNLOADED, with no
            // DOWNLOADING before it, unless OVERWRITE is set.
            if (!file.exists() || intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
                HttpURLConnection connection = (HttpURLConnection) new URL(from).openConnection();
                String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
                if (accept != null) {
                    connection.setRequestProperty("Accept", accept);
                }
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage());
                }
                String type = connection.getContentType();
                ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
                // Only the media type before any ';' is compared, so "text/html; charset=utf-8" is
                // refused when the list holds "text/html".
                if (type != null && refused != null && refused.contains(type.split(";")[0].trim())) {
                    throw new IOException(type);
                }
                report("DOWNLOADING", from, to, autoplay, null);
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        // remove both tests for the mark and consumes it, so one cancel stops one
                        // download.
                        if (cancelled.remove(from)) {
                            partial.delete();
                            report("CANCELLED", from, to, autoplay, null);
                            return;
                        }
                        out.write(buffer, 0, n);
                    }
                }
                // A failed rename becomes an ERROR whose message is the target path.
                if (!partial.renameTo(file)) {
                    throw new IOException(to);
                }
            }
            report("DOWNLOADED", from, to, autoplay, null);
        } catch (IOException | RuntimeException e) {
            // The .part file is deleted on any failure, even when none was made yet; the error
            // message may be null.
            partial.delete();
            report("ERROR", from, to, autoplay, e.getMessage());
        }
    }

    /**
     * The action is BROADCAST plus the outcome, e.g. "...broadcast.ERROR"; ERROR_MESSAGE is null
     * except for ERROR.
     */
    private void report(String what, String from, String to, boolean autoplay, String error) {
        sendBroadcast(new Intent(BROADCAST + what).addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA + "FROM_URI", from)
                .putExtra(EXTRA + "TO_PATH", to)
                .putExtra(EXTRA + "AUTOPLAY", autoplay)
                .putExtra(EXTRA + "ERROR_MESSAGE", error));
    }
}
