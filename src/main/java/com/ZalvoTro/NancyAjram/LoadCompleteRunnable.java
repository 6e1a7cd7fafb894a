/*
 * Applies a finished load to an Audio119509 when run. It dismisses dialog 3, hands the item and
 * metadata to setStreamInfo, and sets showingTrackInfo before opening dialog 2.
 */
package com.ZalvoTro.NancyAjram;

final class LoadCompleteRunnable implements Runnable {
    final Audio119509 audio119509;
    final AudioItem item;
    final StreamMetadata metadata;

    LoadCompleteRunnable(Audio119509 audio119509, AudioItem item, StreamMetadata metadata) {
        this.audio119509 = audio119509;
        this.item = item;
        this.metadata = metadata;

    }

    @Override
    public final void run() {
        audio119509.removeDialog(3);
        audio119509.setStreamInfo(item, metadata);
        audio119509.showingTrackInfo = true;
        audio119509.showDialog(2);

    }
}
