/*
 * After an error, onTrackResolved still follows with empty metadata, so onTrackError is never the
 * last call for a lookup.
 */
package com.ZalvoTro.NancyAjram;

/**
 * Receives the outcome of an HtmlFetchTask, on the task's background thread.
 */
interface PlaybackErrorListener {
    void onTrackResolved(StreamMetadata metadata);

    /**
     * @param url  the stream URL the status page was looked up for
     * @param code one of HtmlFetchTask's error codes; -1 and -3 mean the URL has no status page
     */
    void onTrackError(String url, int code);
}
