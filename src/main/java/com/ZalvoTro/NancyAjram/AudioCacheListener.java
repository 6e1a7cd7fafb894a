/*
 * Callback that an AudioCache calls each time it sets an item's status.
 */
package com.ZalvoTro.NancyAjram;

/**
 * Told by an AudioCache when the status of one of its items changes.
 */
interface AudioCacheListener {
    void onStatusChanged(String uri, DownloadStatus status);
}
