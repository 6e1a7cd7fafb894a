/*
 * When the loading dialog is cancelled, this cancels the owner's pending track-info task, clears
 * the shown track info and removes dialog 3.
 */
package com.ZalvoTro.NancyAjram;

import android.content.DialogInterface;

final class CancelPlaylistTrackLoadListener implements android.content.DialogInterface.OnCancelListener {

    final Audio119517 audioActivity;

    CancelPlaylistTrackLoadListener(Audio119517 audio119517) {
        audioActivity = audio119517;
    }

    @Override
    public final void onCancel(DialogInterface dialoginterface) {
        // Does nothing when no info task was started, so the dialog state is left as it is.
        if(audioActivity.infoTask != null) {
            audioActivity.infoTask.cancel(true);
            audioActivity.refreshTrackInfoView();
            audioActivity.resetTrackInfo();
            audioActivity.removeDialog(3);
        }
    }
}
