/*
 * Handles queued download requests one at a time on the service's worker thread: each intent names
 * a source URI and a target path, and every outcome goes out as a local broadcast carrying the
 * request's extras so receivers can match it to their request. Cancellation goes through a shared
 * set of source URIs: a CANCEL intent adds its URI as soon as it arrives, and the worker checks
 * and removes it before connecting and after each read. A queued CANCEL intent that reaches the
 * worker later only clears its own entry.
 */
package com.dalvovik.acc;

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
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH with one HTTP GET and reports through local broadcasts that echo the request's extras.
 */
public class FileDownloader extends IntentService {

    private static final String CANCEL = "com.dalvovik.acc.FileDownloader.action.CANCEL";
    private static final int TIMEOUT_MILLIS = 15000;

    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, so the set is synchronized. Removing an entry is also the test, so each cancel is
     * acted on once.
     */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Recorded here rather than in onHandleIntent because the worker takes intents in order
        // and would see the cancel only after the running download had ended.
        if (intent != null && CANCEL.equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra("com.dalvovik.acc.extra.FROM_URI"));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void send(String broadcast, Intent request, String errorMessage) {
        // The action ends with the outcome: CANCELLED, DOWNLOADED, ERROR, DOWNLOADING or PROGRESS.
        Intent intent = new Intent("com.dalvovik.acc.FileDownloader.broadcast." + broadcast);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        if (errorMessage != null) intent.putExtra("com.dalvovik.acc.extra.ERROR_MESSAGE", errorMessage);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String fromUri = intent.getStringExtra("com.dalvovik.acc.extra.FROM_URI");
        if (CANCEL.equals(intent.getAction())) {
            // the download it meant has ended before: forget the request
            cancelled.remove(fromUri);
            return;
        }
        // Cancelled while still queued: reported without opening a connection.
        if (cancelled.remove(fromUri)) {
            send("CANCELLED", intent, null);
            return;
        }
        File file = new File(intent.getStringExtra("com.dalvovik.acc.extra.TO_PATH"));
        // An existing target counts as already downloaded and no request is made, unless OVERWRITE
        // is true.
        if (file.exists() && !intent.getBooleanExtra("com.dalvovik.acc.extra.OVERWRITE", false)) {
            send("DOWNLOADED", intent, null);
            return;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            String accept = intent.getStringExtra("com.dalvovik.acc.extra.ACCEPT_HEADER");
            if (accept != null) connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            // Integer division keeps only the status class, so 200 or 206 pass while 304 or 404
            // become an ERROR broadcast.
            if (code / 100 != 2) {
                send("ERROR", intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String mimeType = connection.getContentType();
            // Parameters and case are dropped before matching, so "Text/HTML; charset=UTF-8" is
            // compared as "text/html".
            if (mimeType != null) mimeType = mimeType.split(";")[0].trim().toLowerCase();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.dalvovik.acc.extra.UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(mimeType)) {
                send("ERROR", intent, "Unacceptable content type " + mimeType);
                return;
            }
            // -1 when the server sends no length; it is passed on unchanged in TOTAL_BYTES.
            long total = connection.getContentLengthLong();
            send("DOWNLOADING", intent, null);
            long progress = 0;
            long lastProgressTime = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[16384];
                int count;
                while ((count = in.read(buffer)) > 0) {
                    // Checked after each read, so a cancel takes effect once the next block of up
                    // to 16384 bytes arrives; the stream is closed before the partial file is
                    // deleted.
                    if (cancelled.remove(fromUri)) {
                        out.close();
                        file.delete();
                        send("CANCELLED", intent, null);
                        return;
                    }
                    out.write(buffer, 0, count);
                    progress += count;
                    long now = System.currentTimeMillis();
                    // Limits PROGRESS broadcasts to one per 500 ms. lastProgressTime starts at 0,
                    // so the first block always sends one.
                    if (now - lastProgressTime >= 500) {
                        lastProgressTime = now;
                        // Progress goes on a copy so the request's own extras stay as they were
                        // for the final DOWNLOADED broadcast.
                        Intent request = new Intent(intent);
                        request.putExtra("com.dalvovik.acc.extra.PROGRESS_BYTES", progress);
                        request.putExtra("com.dalvovik.acc.extra.TOTAL_BYTES", total);
                        send("PROGRESS", request, null);
                    }
                }
            }
            send("DOWNLOADED", intent, null);
        } catch (IOException e) {
            // Removes whatever was written, including an older copy being overwritten, so a later
            // request does not take a broken file as downloaded.
            file.delete();
            send("ERROR", intent, e.toString());
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
