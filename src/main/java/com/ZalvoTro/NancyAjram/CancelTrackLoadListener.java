/*
 * When the loading dialog is cancelled, this cancels the owner's current task, clears the track
 * info and removes dialog 3.
 */
package com.ZalvoTro.NancyAjram;

import android.content.DialogInterface;

final class CancelTrackLoadListener implements android.content.DialogInterface.OnCancelListener {

    final Audio119509 owner;

    CancelTrackLoadListener(Audio119509 audio119509) {
        owner = audio119509;
    }

    @Override
    public final void onCancel(DialogInterface dialoginterface) {
        // Does nothing when no task is pending.
        if(owner.currentTask != null) {
            owner.currentTask.cancel(true);
            owner.refreshTrackInfoView();
            owner.resetTrackInfo();
            owner.removeDialog(3);
        }
    }
}
