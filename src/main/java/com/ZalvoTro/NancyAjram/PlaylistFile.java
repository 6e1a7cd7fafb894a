/*
 * Saves one Playlist as a JSON object in a private app file and loads it back. toJson and fromJson
 * mirror each other: playlist fields plus a tracks array whose objects carry uri, title,
 * description, type, album, artist and year. The no-argument constructor serves load and the other
 * serves save, which needs the playlist. pending, running and failed are volatile so another
 * thread can watch the work, and load polls cancelState between reads, leaving no playlist when
 * cancelled. Every failure sets failed and leaves as an IOException, with JSON errors wrapped.
 */
package com.ZalvoTro.NancyAjram;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist stored as JSON in a file of the app's private files. A load can be stopped from
 * another thread by setting {@link #cancelState}.
 */
public class PlaylistFile {
    /** Set to CANCELLED, from any thread, to stop a load. */
    volatile CancelState cancelState;
    /** When the loaded file was last written, in milliseconds. */
    long lastModified;
    private Playlist playlist;
    private volatile boolean pending = true;
    private volatile boolean running;
    private volatile boolean failed;

    /** For loading. */
    public PlaylistFile() {
    }

    /** For saving the playlist. */
    public PlaylistFile(Playlist playlist) {
        this.playlist = playlist;
    }

    public boolean isCancelled() {
        return cancelState == CancelState.CANCELLED;
    }

    /** Not started yet. */
    public boolean isPending() {
        return pending;
    }

    public boolean isRunning() {
        return running;
    }

    /** The last load or save ended with an error. */
    public boolean isFailed() {
        return failed;
    }

    /** The loaded playlist, or null when none was loaded. */
    public Playlist getPlaylist(Context context) {
        return playlist;
    }

    /**
     * Reads the file; a cancel stops it without a playlist.
     *
     * @throws java.io.FileNotFoundException when there is no such file
     * @throws IOException when it can't be read or holds no playlist
     */
    public void load(Context context, String filename) throws IOException {
        pending = false;
        running = true;
        try {
            // A missing file throws FileNotFoundException here, which the IOException handler
            // below also marks as failed.
            InputStream in = context.openFileInput(filename);
            lastModified = context.getFileStreamPath(filename).lastModified();
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[4096];
                // The cancel check runs before every read, so a cancel takes effect within one 4
                // KB chunk; read returns -1 at the end of the file.
                for (int n; !isCancelled() && (n = in.read(buffer)) > 0; )
                    data.write(buffer, 0, n);
            } finally {
                in.close();
            }
            // Decoding waits until all bytes are in, since a multi-byte UTF-8 character can
            // straddle two buffers; a cancelled load returns normally with playlist null and
            // failed false.
            if (!isCancelled())
                playlist = fromJson(new JSONObject(data.toString("UTF-8")));
        } catch (JSONException e) {
            failed = true;
            throw new IOException("Not a playlist file: " + filename, e);
        } catch (IOException e) {
            failed = true;
            throw e;
        } finally {
            running = false;
        }
    }

    public void save(Context context, String filename) throws IOException {
        pending = false;
        running = true;
        try {
            // The JSON is built and encoded before the file is opened, so a JSON error never
            // truncates the existing file.
            byte[] data = toJson(playlist).toString().getBytes("UTF-8");
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(data);
            } finally {
                out.close();
            }
        } catch (JSONException e) {
            failed = true;
            throw new IOException(e);
        } catch (IOException e) {
            failed = true;
            throw e;
        } finally {
            running = false;
        }
    }

    private static JSONObject toJson(Playlist playlist) throws JSONException {
        JSONArray tracks = new JSONArray();
        for (AudioItem item : playlist.getTracks())
            tracks.put(new JSONObject().put("uri", item.getUri()).put("title", item.getTitle())
                    .put("description", item.getDescription()).put("type", item.getTrackType().name())
                    .put("album", item.getAlbum()).put("artist", item.getArtist()).put("year", item.getYear()));
        // org.json's put drops a key whose value is null, so absent fields are not written and
        // come back as null through optString on load.
        return new JSONObject().put("id", playlist.getId()).put("description", playlist.getDescription())
                .put("category", playlist.getCategory()).put("icon", playlist.getIcon())
                .put("source", playlist.getSource() == null ? null : playlist.getSource().name())
                .put("tracks", tracks);
    }

    private static Playlist fromJson(JSONObject json) throws JSONException {
        // tracks, id and each track's type are required: getJSONArray and getString throw
        // JSONException without them, which load reports as not a playlist file.
        JSONArray tracks = json.getJSONArray("tracks");
        List<AudioItem> items = new ArrayList<AudioItem>();
        for (int i = 0; i < tracks.length(); i++) {
            JSONObject track = tracks.getJSONObject(i);
            items.add(new AudioItem(track.optString("uri", null), track.optString("title", null),
                    track.optString("description", null), TrackType.valueOf(track.getString("type")),
                    track.optString("album", null), track.optString("artist", null), track.optString("year", null)));
        }
        String source = json.optString("source", null);
        return new Playlist(json.getString("id"), json.optString("description", null),
                json.optString("category", null), json.optString("icon", null),
                source == null ? null : PlaylistSource.valueOf(source), null, items);
    }
}
