/*
 * Uses raw AsyncTask, so parameters and the result travel as Object and are cast. doInBackground
 * builds a MetadataResult of artist, album and year on a worker thread, and onPostExecute hands it
 * to the listener on the UI thread.
 */
package com.ZalvoTro.NancyAjram;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote file off the UI thread and hands them to the listener. The media
 * framework reads the file over HTTP from its URL.
 */
final class RemoteInfoTask extends AsyncTask implements InfoTask {
    private final MetadataListener listener;

    RemoteInfoTask(MetadataListener listener) {
        this.listener = listener;
    }

    /**
     * The URL is params[0]: callers pass a bare String or a String[].
     */
    protected final Object doInBackground(Object params[]) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The empty header map sends no extra request headers; a bad URL or an unreachable
            // server throws a RuntimeException that is caught below.
            retriever.setDataSource((String) params[0], new HashMap<String, String>());
            // As for an asset, the artist falls back to the album artist.
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            return new MetadataBuilder()
                    .setArtist(artist == null ? retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST) : artist)
                    .setAlbum(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
                    .setYear(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
                    .build();
        } catch (RuntimeException e) {
            // An unreachable or unreadable file gives the empty result.
            e.printStackTrace();
            // Any runtime failure, including a params[0] that isn't a String, ends with the empty
            // result, so the listener gets a value rather than null.
            return MetadataResult.empty();
        } finally {
            try {
                // Runs on both paths to free the retriever's native resources.
                retriever.release();
            } catch (IOException e) {
                // release() declares IOException since API 29.
                e.printStackTrace();
            }
        }
    }

    // Not called once the task is cancelled.
    protected final void onPostExecute(Object result) {
        listener.onMetadataLoaded((MetadataResult) result);
    }
}
