/*
 * Eleven states, from NONE through the download steps to the player's uses.
 */
package com.ZalvoTro.NancyAjram;

/**
 * The state of a cached track: its download, and (PLAYING to PAUSED) how the player uses it.
 */
enum DownloadStatus {
    NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, STOPPED, PAUSED
}
