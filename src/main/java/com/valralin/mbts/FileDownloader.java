/*
 * onStartCommand runs on the main thread for every start, while onHandleIntent takes the queued
 * intents one at a time on a worker thread. cancelledUri is the state the two share: a CANCEL
 * writes it at once, even while a download holds the worker, and the copy loop reads it. Every
 * success broadcast echoes FROM_URI, TO_PATH and the request's AUTOPLAY flag. ERROR carries
 * FROM_URI and the exception message instead.
 */
package com.valralin.mbts;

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
 * Downloads FROM_URI into TO_PATH, one file at a time, and reports DOWNLOADING, DOWNLOADED,
 * CANCELLED or ERROR. A CANCEL action for the URI being downloaded stops it and removes the
 * partial file. A file already at TO_PATH is kept, and reported DOWNLOADED, unless OVERWRITE is set.
 */
public class FileDownloader extends IntentService {
    /**
     * Written on the main thread and read by the worker's copy loop; volatile makes the write
     * visible to the worker without locking.
     */
    private volatile String cancelledUri;

    public FileDownloader() {
        super(FileDownloader.class.getSimpleName());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here rather than in onHandleIntent, because a queued CANCEL would only reach the
        // worker after the current download finished.
        if (intent != null && "com.valralin.mbts.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            cancelledUri = intent.getStringExtra("com.valralin.mbts.extra.FROM_URI");
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // CANCEL intents still pass through super into the queue, and are ignored when their turn
        // comes.
        if (intent == null || "com.valralin.mbts.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        final String fromUri = intent.getStringExtra("com.valralin.mbts.extra.FROM_URI");
        final String toPath = intent.getStringExtra("com.valralin.mbts.extra.TO_PATH");
        final ArrayList<String> unacceptable = intent.getStringArrayListExtra(
                "com.valralin.mbts.extra.UNACCEPTABLE_MIME_TYPES");
        final File file = new File(toPath);
        // Cleared for each new request, so an earlier cancel of the same URI does not stop this
        // download.
        cancelledUri = null;
        // An existing file with OVERWRITE unset is reported DOWNLOADED without any network access.
        if (file.exists() && !intent.getBooleanExtra("com.valralin.mbts.extra.OVERWRITE", false)) {
            broadcast("com.valralin.mbts.FileDownloader.broadcast.DOWNLOADED", fromUri, toPath, intent);
            return;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            // Connects within 15 s and waits at most 30 s per read; a timeout is an IOException
            // and ends in ERROR.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            final String accept = intent.getStringExtra("com.valralin.mbts.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            final int responseCode = connection.getResponseCode();
            // Every 4xx and 5xx status is turned into an IOException, so it takes the ERROR path
            // and deletes the file.
            if (responseCode >= 400) {
                throw new IOException("HTTP " + responseCode + " for " + fromUri);
            }
            final String contentType = connection.getContentType();
            // This is a prefix match on the lowercased type, so "text/html; charset=UTF-8" is
            // rejected by the entry "text/html". Entries must be lowercase to match.
            if (contentType != null && unacceptable != null) {
                for (String type : unacceptable) {
                    if (contentType.toLowerCase().startsWith(type)) {
                        throw new IOException("Unacceptable content type " + contentType + " for " + fromUri);
                    }
                }
            }
            // Sent once, after the status and type checks and before the first byte is written.
            broadcast("com.valralin.mbts.FileDownloader.broadcast.DOWNLOADING", fromUri, toPath, intent);
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                final byte[] buffer = new byte[8192];
                int length;
                // Cancellation is checked after each read of up to 8192 bytes; once cancelled, the
                // chunk just read is not written.
                while ((length = in.read(buffer)) != -1 && !fromUri.equals(cancelledUri)) {
                    out.write(buffer, 0, length);
                }
            }
            // Deleting the partial file means a later request does not find it and report it as
            // DOWNLOADED.
            if (fromUri.equals(cancelledUri)) {
                file.delete();
                broadcast("com.valralin.mbts.FileDownloader.broadcast.CANCELLED", fromUri, toPath, intent);
            } else {
                broadcast("com.valralin.mbts.FileDownloader.broadcast.DOWNLOADED", fromUri, toPath, intent);
            }
        } catch (IOException ex) {
            // The file is removed on any failure, including a pre-existing one when OVERWRITE was
            // set.
            file.delete();
            final Intent error = new Intent("com.valralin.mbts.FileDownloader.broadcast.ERROR");
            error.addCategory(Intent.CATEGORY_DEFAULT);
            error.putExtra("com.valralin.mbts.extra.FROM_URI", fromUri);
            error.putExtra("com.valralin.mbts.extra.ERROR_MESSAGE", ex.getMessage());
            sendBroadcast(error);
        } finally {
            // Runs on every path, including the early throws, so the connection is always
            // released.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void broadcast(String action, String fromUri, String toPath, Intent request) {
        final Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valralin.mbts.extra.FROM_URI", fromUri);
        intent.putExtra("com.valralin.mbts.extra.TO_PATH", toPath);
        intent.putExtra("com.valralin.mbts.extra.AUTOPLAY",
                request.getBooleanExtra("com.valralin.mbts.extra.AUTOPLAY", false));
        sendBroadcast(intent);
    }
}
