/*
 * An IntentService that handles download requests one after another on its worker thread, copying
 * the HTTP body into the target file and reporting each step as a broadcast whose action ends in
 * the result name. onStartCommand runs on the main thread and only raises the volatile cancelled
 * flag, which the copy loop in onHandleIntent polls between reads. Every failure goes through
 * error, which removes the target file first. Each broadcast echoes FROM_URI, TO_PATH and AUTOPLAY
 * from the request, so receivers can match it to their own download.
 */
package com.ZalvoTro.NancyAjram;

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

/**
 * Downloads FROM_URI to TO_PATH, one file at a time, and broadcasts DOWNLOADING, then DOWNLOADED,
 * CANCELLED or ERROR, each with FROM_URI. An existing file is kept unless OVERWRITE is set. A
 * response of one of the UNACCEPTABLE_MIME_TYPES, or with an error status, is not kept.
 * <p/>
 * The CANCEL action is seen in onStartCommand, on the main thread, as the download it stops
 * holds the worker thread.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.ZalvoTro.NancyAjram.FileDownloader.action.CANCEL";
    private static final String EXTRA_FROM_URI = "com.ZalvoTro.NancyAjram.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.ZalvoTro.NancyAjram.extra.TO_PATH";

    /**
     * Written on the worker thread and read on the main thread, hence volatile.
     */
    private volatile String currentUri;
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only the download now running can be cancelled; a cancel naming a queued or finished URI
        // leaves the flag unchanged.
        if (ACTION_CANCEL.equals(intent.getAction()) && intent.getStringExtra(EXTRA_FROM_URI).equals(currentUri)) {
            cancelled = true;
        }
        // The cancel is queued too, so that the service stops once it has been handled.
        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcast(String result, Intent intent, String errorMessage) {
        // For example, result ERROR gives the action
        // com.ZalvoTro.NancyAjram.FileDownloader.broadcast.ERROR; ERROR_MESSAGE is null for every
        // result except ERROR.
        Intent broadcast = new Intent("com.ZalvoTro.NancyAjram.FileDownloader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI, intent.getStringExtra(EXTRA_FROM_URI));
        broadcast.putExtra(EXTRA_TO_PATH, intent.getStringExtra(EXTRA_TO_PATH));
        broadcast.putExtra("com.ZalvoTro.NancyAjram.extra.AUTOPLAY",
                intent.getBooleanExtra("com.ZalvoTro.NancyAjram.extra.AUTOPLAY", false));
        broadcast.putExtra("com.ZalvoTro.NancyAjram.extra.ERROR_MESSAGE", errorMessage);
        sendBroadcast(broadcast);
    }

    private void error(Intent intent, String message) {
        new File(intent.getStringExtra(EXTRA_TO_PATH)).delete();
        broadcast("ERROR", intent, message);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        currentUri = intent.getStringExtra(EXTRA_FROM_URI);
        // Cleared for each download, so a cancel raised during the previous one does not stop this
        // one.
        cancelled = false;
        File file = new File(intent.getStringExtra(EXTRA_TO_PATH));
        // An existing file counts as done: DOWNLOADED is sent without DOWNLOADING, and nothing is
        // fetched.
        if (file.exists() && !intent.getBooleanExtra("com.ZalvoTro.NancyAjram.extra.OVERWRITE", false)) {
            broadcast("DOWNLOADED", intent, null);
            return;
        }
        broadcast("DOWNLOADING", intent, null);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(currentUri).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra("com.ZalvoTro.NancyAjram.extra.ACCEPT_HEADER"));
            // Any status other than 200 ends the download. Because error deletes the target, an
            // older copy that was kept because OVERWRITE was set is removed too.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                error(intent, "HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
                return;
            }
            // "text/html; charset=UTF-8" is the type text/html
            String type = String.valueOf(connection.getContentType()).split(";")[0].trim().toLowerCase();
            ArrayList<String> refused = intent.getStringArrayListExtra("com.ZalvoTro.NancyAjram.extra.UNACCEPTABLE_MIME_TYPES");
            // When the intent carries no list, every type is accepted.
            if (refused != null && refused.contains(type)) {
                error(intent, "Unacceptable content type " + type);
                return;
            }
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int n;
                // The flag is checked before each read, so a cancel takes effect within one
                // 8192-byte block and leaves the partial file for the check below.
                while (!cancelled && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                // The finally block also runs when a read or write throws, so the streams are
                // closed before the catch reports the IOException.
                out.close();
                in.close();
            }
        } catch (IOException e) {
            // Connection, response and copy failures are all handled here; the message is the
            // exception's class and text.
            error(intent, e.toString());
            return;
        }
        // A cancelled copy is deleted, so the target holds no partial file once CANCELLED is sent.
        if (cancelled) {
            file.delete();
            broadcast("CANCELLED", intent, null);
        } else {
            broadcast("DOWNLOADED", intent, null);
        }
    }
}
