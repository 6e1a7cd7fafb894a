/*
 * Receives the resolution outcome for one track. Resolved metadata is shown through the owner, and
 * error codes -1 and -3 store the failing URL in lastHtml.
 */
package com.ZalvoTro.NancyAjram;

final class TrackErrorHandler implements PlaybackErrorListener {

    final Audio119509 owner;
    final AudioItem audioItem;

    TrackErrorHandler(Audio119509 audio119509, AudioItem audioitem) {
        owner = audio119509;
        audioItem = audioitem;
    }

    @Override
    public final void onTrackResolved(StreamMetadata metadata) {
        owner.showTrackInfo(audioItem, metadata);
    }

    @Override
    public final void onTrackError(String url, int code) {
        // Any other code leaves lastHtml unchanged.
        switch (code) {
            case -3:
            case -1:
                owner.lastHtml = url;
                break;
            default:
                break;
        }
    }
}
