package com.ZalvoTro.NancyAjram;

import android.content.DialogInterface;

/**
 * Clears the activity's showingTrackInfo flag when the attached dialog is cancelled, so the track
 * info is no longer marked as shown.
 */
final class OnCancelPlaylistStopListener implements android.content.DialogInterface.OnCancelListener {

    final Audio119517 audioActivity;

    OnCancelPlaylistStopListener(Audio119517 audio119517) {
        audioActivity = audio119517;
    }

    @Override
    public final void onCancel(DialogInterface dialoginterface) {
        audioActivity.showingTrackInfo = false;
    }
}
