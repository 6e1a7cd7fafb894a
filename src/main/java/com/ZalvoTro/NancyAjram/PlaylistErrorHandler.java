/*
 * Receives the resolution outcome for one audio item. A resolved stream's metadata goes to the
 * activity to be shown, and error codes -1 and -3 record the failing URL in lastBadHtml.
 */
package com.ZalvoTro.NancyAjram;

final class PlaylistErrorHandler implements PlaybackErrorListener {

    final Audio119517 audioActivity;
    final AudioItem audioItem;

    PlaylistErrorHandler(Audio119517 audio119517, AudioItem audioitem) {
        audioActivity = audio119517;
        audioItem = audioitem;
    }

    @Override
    public final void onTrackResolved(StreamMetadata metadata) {
        audioActivity.showTrackInfo(audioItem, metadata);
    }

    @Override
    public final void onTrackError(String url, int code) {
        // Any other code is ignored, leaving lastBadHtml as it was.
        switch (code) {
            case -3:
            case -1:
                audioActivity.lastBadHtml = url;
                break;
            default:
                break;
        }
    }
}
