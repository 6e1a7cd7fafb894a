/*
 * Reads tags from an asset file off the main thread and hands them to a MetadataListener.
 * doInBackground passes the descriptor to extractMetadata, which fills a MetadataBuilder from a
 * MediaMetadataRetriever. On a null descriptor or a runtime failure it returns an empty
 * MetadataResult instead. The result reaches the listener in onPostExecute unless the task was
 * cancelled, and cancelling also drops the listener.
 */
package com.ZalvoTro.NancyAjram;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

public final class MetadataLoadTask extends AsyncTask implements InfoTask {
    private MetadataListener listener;

    public MetadataLoadTask(MetadataListener listener) {
        this.listener = listener;
    }

    private static MetadataResult extractMetadata(AssetFileDescriptor... descriptors) {
        MetadataResult defaultResult;

        // A null descriptor returns before any retriever is created, so nothing needs releasing.
        if (descriptors[0]==null) {
            return MetadataResult.empty();
        } else {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();

            try {
                AssetFileDescriptor data = descriptors[0];

                retriever.setDataSource(data.getFileDescriptor(), data.getStartOffset(), data.getLength());

                        // Artist falls back to the album-artist tag when the artist tag is absent;
                        // the other fields get whatever the retriever returns, null included.
                        return (new MetadataBuilder())
                                .setTitle(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
                                .setArtist(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) == null ? retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST) : retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST))
                                .setAlbum(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
                                .setYear(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
                                .setDuration(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
                                .setGenre(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE))
                                .build();


            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                // IllegalArgumentException is caught first as the narrower case; any other
                // RuntimeException from setDataSource or extraction also yields an empty result.
                defaultResult = MetadataResult.empty();
            } catch (RuntimeException e) {
                e.printStackTrace();
                defaultResult = MetadataResult.empty();
            } finally {
                // The finally block also runs on the successful return, so the retriever is
                // released on every path.
                try {
                    retriever.release();
                } catch (IOException e) {
                    // release() declares IOException since API 29.
                    e.printStackTrace();
                }
            }
            return defaultResult;
        }


    }

    /**
     * Reads params[0]: callers pass a bare descriptor, which arrives wrapped in a plain Object[].
     */
    protected final Object doInBackground(Object params[]) {
        return extractMetadata((AssetFileDescriptor) params[0]);
    }

    protected final void onCancelled() {
        listener = null;
    }

    protected final void onPostExecute(Object result) {
        MetadataResult metadata = (MetadataResult) result;
        // Both checks mean a listener cleared by onCancelled is never called.
        if (!isCancelled() && listener != null) {
            listener.onMetadataLoaded(metadata);
        }
    }
}
