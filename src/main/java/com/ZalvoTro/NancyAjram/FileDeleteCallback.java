/*
 * Receives FileDeleteTask's result on the main thread and updates AudioCacheService. On success
 * the entry is marked uncached and set to READY, and a deletion broadcast goes out; on failure an
 * error message is sent with the path.
 */
package com.ZalvoTro.NancyAjram;

/**
 * Updates the cache entry of uri once FileDeleteTask has deleted its file at path.
 */
final class FileDeleteCallback {
    private final AudioCacheService service;
    private final String uri;
    private final String path;

    FileDeleteCallback(AudioCacheService service, String uri, String path) {
        this.service = service;
        this.uri = uri;
        this.path = path;
    }

    void onFileDeleted(boolean deleted) {
        if (deleted) {
            service.markCached(uri, false);
            service.setStatus(uri, DownloadStatus.READY);
            service.broadcastDeleted(uri, path);
        } else {
            service.broadcastErrorMessage(path, "Could not delete the file");
        }
    }
}
