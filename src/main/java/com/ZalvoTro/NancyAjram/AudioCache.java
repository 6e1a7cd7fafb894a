/*
 * Declares the operations on a store of per-track download entries keyed by URI, each holding a
 * status, a position, a file path and a cached flag. AudioCacheMap implements it and reports every
 * status it sets to the one listener given here.
 */
package com.ZalvoTro.NancyAjram;

/**
 * The cache of downloaded tracks, keyed by each track's URI.
 */
interface AudioCache {
    /**
     * In AudioCacheMap this never returns null: an unknown uri yields CacheItem.empty() and adds
     * no entry.
     */
    CacheItem getItem(String uri);

    /** The directory the cached files are kept in. */
    String getCacheFile();

    void setListener(AudioCacheListener listener);

    void setPosition(String uri, int position);

    void setItemStatus(String uri, int position, DownloadStatus status);

    void setStatus(String uri, DownloadStatus status);

    void setFilePath(String uri, String path);

    void markCached(String uri, boolean cached);

    boolean hasItem(String uri);

    boolean isCached(String uri);

    DownloadStatus getStatus(String uri);

    String getFilePath(String uri);

    /** The name of the uri's file in the cache directory. */
    String getItemName(String uri);

    /** The path the uri is downloaded to. */
    String getTempPath(String uri);
}
