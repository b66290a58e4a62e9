/*
 * doInBackground fetches and parses the status page on a worker thread, keeping the raw text in
 * html and the parsed figures in trackInfo. onPostExecute then runs on the main thread. It calls
 * onTrackInfoRetrieved only for result 0, and calls onResult for every result, passing the raw
 * html. That html is null when the page could not be read.
 */
package com.valralin.mbts;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a SHOUTcast stream's status page (/7.html: current listeners, status, peak, max, unique,
 * bitrate, song title). The result is 0 on success, -1 for a page not in that form, -2 when the
 * page can't be read, -3 when the server has no source on air.
 */
final class MetadataTask extends AsyncTask<String, Void, Integer> {

    interface ResultListener {
        void onTrackInfoRetrieved(StreamTrackInfo trackInfo);

        void onResult(String html, int result);
    }

    /**
     * DOTALL lets the body span several lines, and the greedy ".*" runs to the last "</body>".
     */
    private static final Pattern BODY = Pattern.compile("<body>(.*)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final ResultListener listener;
    private String html;
    private StreamTrackInfo trackInfo;

    MetadataTask(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Integer doInBackground(String... streamUrls) {
        HttpURLConnection connection = null;
        try {
            // Resolving "/7.html" against the stream URL keeps its scheme, host and port and
            // replaces the path and query.
            connection = (HttpURLConnection) new URL(new URL(streamUrls[0]), "/7.html").openConnection();
            // SHOUTcast servers answer with the stream itself unless the client looks like a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // 10 s to connect and 10 s per read; a timeout is an IOException and gives -2.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                final byte[] buffer = new byte[4096];
                int length;
                while ((length = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, length);
                }
            }
            html = bytes.toString("UTF-8");
        } catch (IOException ex) {
            return -2;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        final Matcher body = BODY.matcher(html);
        // The limit of 7 keeps commas inside the song title in the last field:
        // "12,1,40,100,30,128,Artist, Song" gives fields[6] = "Artist, Song".
        final String[] fields = body.find() ? body.group(1).split(",", 7) : new String[0];
        // A page with no body, or fewer than seven fields, is not the expected format.
        if (fields.length < 7) {
            return -1;
        }
        final StreamTrackInfo info = new StreamTrackInfo();
        try {
            // The order is current, status, peak, max, unique, bitrate; any non-integer field
            // gives -1.
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.streamStatus = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException ex) {
            return -1;
        }
        // Status 0 means no source is on air; trackInfo stays null, so onPostExecute skips
        // onTrackInfoRetrieved.
        if (info.streamStatus == 0) {
            return -3;
        }
        info.songTitle = fields[6].trim();
        trackInfo = info;
        return 0;
    }

    @Override
    protected void onPostExecute(Integer result) {
        // doInBackground returns a non-null Integer on every path, so unboxing here is always
        // safe.
        if (result == 0) {
            listener.onTrackInfoRetrieved(trackInfo);
        }
        listener.onResult(html, result);
    }
}
