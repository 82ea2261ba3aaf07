/*
 * Streams one HTTP resource per intent to a file on the service's worker thread and reports each
 * stage as a local broadcast. The order is fixed: DOWNLOADING before connecting, PROGRESS during
 * and after the copy, then DOWNLOADED or ERROR, and on ERROR the file is deleted. The static
 * broadcast helper is also used by the loader, saver and updater, so every result of the cache
 * services carries the extras of the request that caused it.
 */
package com.selvilia.msror;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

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
 * Fetches FROM_URI over HTTP, asking for ACCEPT_HEADER, and writes the body to TO_PATH. It
 * broadcasts DOWNLOADING, PROGRESS (every 64 KiB and at the end) and DOWNLOADED, or ERROR with a
 * message for an HTTP error, one of the UNACCEPTABLE_MIME_TYPES or a failed transfer. Every
 * broadcast carries the extras it was started with, so the cache service gets its own back.
 */
public class FileDownloader extends IntentService {

    /**
     * With 8 KiB reads, progress goes out every eighth read, after 65536, then 131072 bytes and so
     * on.
     */
    private static final int PROGRESS_STEP = 64 * 1024;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        File file = new File(intent.getStringExtra("com.selvilia.msror.extra.TO_PATH"));
        HttpURLConnection connection = null;
        // Sent before connecting, so a receiver sees DOWNLOADING even when the connection then
        // fails.
        send(broadcast(intent, "DOWNLOADING"));
        try {
            connection = (HttpURLConnection) new URL(intent.getStringExtra("com.selvilia.msror.extra.FROM_URI")).openConnection();
            String accept = intent.getStringExtra("com.selvilia.msror.extra.ACCEPT_HEADER");
            if (accept != null) connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            // Any status outside 2xx is an error; a 404 gives the message HTTP 404 Not Found.
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.selvilia.msror.extra.UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null) {
                for (String mimeType : unacceptable) {
                    // Only the lowercased type is compared, as a prefix, so text/html also matches
                    // text/html; charset=utf-8, and list entries must be lowercase to match
                    // anything.
                    if (type.toLowerCase(Locale.US).startsWith(mimeType)) {
                        throw new IOException("Unacceptable MIME type " + type);
                    }
                }
            }
            // getContentLength is -1 when the server sends no length, and that -1 goes out as
            // TOTAL_BYTES.
            long total = connection.getContentLength();
            InputStream in = connection.getInputStream();
            // Opened only after the status and type checks pass, so a refused response creates no
            // file.
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                long done = 0, reported = 0;
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    if (done - reported >= PROGRESS_STEP) {
                        reported = done;
                        sendProgress(intent, done, total);
                    }
                }
                // Sent once more after the loop, so the last PROGRESS has the final count even for
                // a body under 64 KiB. It repeats the last count when the size is a multiple of 64
                // KiB.
                sendProgress(intent, done, total);
            } finally {
                in.close();
                out.close();
            }
            send(broadcast(intent, "DOWNLOADED"));
        } catch (IOException e) {
            // Removes a partly written file; when the response was refused, no file was created
            // and delete just returns false.
            file.delete();
            // The message is the exception's toString, class name first, as in
            // java.io.IOException: HTTP 404 Not Found.
            send(broadcast(intent, "ERROR").putExtra("com.selvilia.msror.extra.ERROR_MESSAGE", e.toString()));
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /** A broadcast of action that carries every extra of intent. The cache's services echo theirs with it. */
    static Intent broadcast(String action, Intent intent) {
        Intent broadcast = new Intent(action);
        // With a category set, only receivers whose filters list CATEGORY_DEFAULT match this
        // broadcast.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra, including unrelated ones, so callers get back any tag they put on
        // the request.
        broadcast.putExtras(intent);
        return broadcast;
    }

    private Intent broadcast(Intent intent, String what) {
        return broadcast("com.selvilia.msror.FileDownloader.broadcast." + what, intent);
    }

    private void send(Intent broadcast) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private void sendProgress(Intent intent, long done, long total) {
        send(broadcast(intent, "PROGRESS")
                .putExtra("com.selvilia.msror.extra.PROGRESS_BYTES", done)
                .putExtra("com.selvilia.msror.extra.TOTAL_BYTES", total));
    }
}
