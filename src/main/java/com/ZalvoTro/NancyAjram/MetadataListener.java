/*
 * Gets one callback for each file looked up.
 */
package com.ZalvoTro.NancyAjram;

/**
 * Receives the tags of one file from MetadataLoadTask or RemoteInfoTask, on the main thread.
 */
interface MetadataListener {
    void onMetadataLoaded(MetadataResult result);
}
