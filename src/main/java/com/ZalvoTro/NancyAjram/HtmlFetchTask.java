/*
 * Builds the status URL from the stream URL's protocol, host and port, reads the whole page into
 * one string, and parses the line in its body into a StreamMetadata. The error code starts at -2
 * and becomes -3 or -1 only once the server has answered. A failure before or during reading
 * therefore keeps -2. After a cancel the listener is not called at all.
 */
package com.ZalvoTro.NancyAjram;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the status page of a live stream's server off the UI thread. The page is "/7.html" at the
 * server root; its body is one line "current,status,peak,max,unique,bitrate,song title". The
 * listener is called on the background thread: onTrackResolved with the parsed values, or
 * onTrackError with one of these codes and then onTrackResolved with StreamMetadata.empty(), so
 * that the track info still shows.
 * <ul>
 * <li>-1: the page is not a status page (the URL is not worth asking again)</li>
 * <li>-2: the page could not be read (no connection)</li>
 * <li>-3: the server refused the page (HTTP status other than 200; not worth asking again)</li>
 * </ul>
 */
final class HtmlFetchTask extends AsyncTask implements InfoTask {
    private final PlaybackErrorListener listener;

    HtmlFetchTask(PlaybackErrorListener listener) {
        this.listener = listener;
    }

    /**
     * The stream URL is params[0]: callers pass a bare String or a String[].
     */
    protected final Object doInBackground(Object params[]) {
        String url = (String) params[0];
        StreamMetadata metadata = null;
        int error = -2;
        try {
            URL stream = new URL(url);
            // The stream's own path is dropped: a stream on port 8000 at path /live maps to path
            // /7.html on the same host and port. A URL without a port passes -1, which URL takes
            // as the protocol's default port.
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(),
                    stream.getHost(), stream.getPort(), "/7.html").openConnection();
            // Such servers may send the audio stream instead of the page to a client that does not
            // name itself a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    error = -3;
                } else {
                    StringBuilder page = new StringBuilder();
                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(connection.getInputStream(), "UTF-8"));
                    // Lines are joined without separators, so a body spread over several lines is
                    // matched as one string.
                    for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                        page.append(line);
                    }
                    reader.close();
                    metadata = parse(page.toString());
                    // Set even when parse returns null, because the page was read but is not a
                    // status page.
                    error = -1;
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // The exception is only logged: metadata stays null, and the code already set decides
            // which error is reported.
            e.printStackTrace();
        }
        // A cancelled task reports nothing, so a screen that cancelled the lookup gets no late
        // callback.
        if (isCancelled()) {
            return null;
        }
        if (metadata == null) {
            listener.onTrackError(url, error);
            metadata = StreamMetadata.empty();
        }
        listener.onTrackResolved(metadata);
        return null;
    }

    /**
     * @return the values in the page's body, or null when the body holds no such line
     */
    private static StreamMetadata parse(String page) {
        // The greedy (.*) runs from the first <body> to the last </body>. Without DOTALL it could
        // not span line breaks, but the lines were already joined.
        Matcher body = Pattern.compile("<body>(.*)</body>", Pattern.CASE_INSENSITIVE).matcher(page);
        if (!body.find()) {
            return null;
        }
        // The song title comes last and may itself hold commas.
        String[] fields = body.group(1).split(",", 7);
        // Example: "1,1,5,100,3,128,Song, Part 2" splits into seven fields, with "Song, Part 2" as
        // the last. Six fields or fewer mean there is no title, which gives null.
        if (fields.length < 7) {
            return null;
        }
        try {
            // The six counts are trimmed before parsing, and the title is kept as it is, spaces
            // included. One non-numeric count makes the whole page unusable.
            return new StreamMetadata(Integer.parseInt(fields[0].trim()),
                    Integer.parseInt(fields[1].trim()), Integer.parseInt(fields[2].trim()),
                    Integer.parseInt(fields[3].trim()), Integer.parseInt(fields[4].trim()),
                    Integer.parseInt(fields[5].trim()), fields[6]);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
