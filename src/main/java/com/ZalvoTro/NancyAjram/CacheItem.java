/*
 * Holds one cached track's download status, cached flag, file path and resume position, read
 * through the two getters. empty() hands every caller the one shared instance, so its fields must
 * not be changed.
 */
package com.ZalvoTro.NancyAjram;

import java.io.Serializable;

/**
 * One entry of the cache map: the track's status, whether its file is cached, where the file
 * is, and the resume position.
 */
final class CacheItem implements Serializable {
    private static final CacheItem EMPTY = new CacheItem();

    DownloadStatus status = DownloadStatus.NONE;
    boolean cached;
    String filePath = "";
    int position;

    static CacheItem empty() {
        return EMPTY;
    }

    DownloadStatus getStatus() {
        return status;
    }

    boolean isCached() {
        return cached;
    }
}
