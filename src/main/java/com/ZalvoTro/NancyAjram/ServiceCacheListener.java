/*
 * Each callback passes the uri and status unchanged to the service's broadcastStatusChange, on
 * whatever thread the cache calls from.
 */
package com.ZalvoTro.NancyAjram;

/**
 * Sends the status changes of the service's cache map out as STATUS_CHANGE broadcasts.
 */
final class ServiceCacheListener implements AudioCacheListener {
    private final AudioCacheService service;

    ServiceCacheListener(AudioCacheService service) {
        this.service = service;
    }

    public void onStatusChanged(String uri, DownloadStatus status) {
        service.broadcastStatusChange(uri, status);
    }
}
