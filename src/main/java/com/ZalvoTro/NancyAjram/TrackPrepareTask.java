/*
 * Runnable that replaces loading dialog 3 with track-info dialog 2 for one item. It applies the
 * stream metadata captured at construction through setTrackInfo and marks the info as showing.
 */
package com.ZalvoTro.NancyAjram;

final class TrackPrepareTask implements Runnable {

    final Audio119517 owner;
    final AudioItem audioItem;
    final StreamMetadata result;

    TrackPrepareTask(Audio119517 audio119517, AudioItem audioitem, StreamMetadata metadata) {
        owner = audio119517;
        audioItem = audioitem;
        result = metadata;
    }

    /**
     * Fields are applied before dialog 2 is shown.
     */
    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.setTrackInfo(audioItem, result);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
