package com.ZalvoTro.NancyAjram;

import android.content.DialogInterface;

/**
 * Clears the owner's showingTrackInfo flag when the attached dialog is cancelled, so the info is
 * no longer marked as shown.
 */
final class OnCancelStopListener implements android.content.DialogInterface.OnCancelListener {

    final Audio119509 owner;

    OnCancelStopListener(Audio119509 audio119509) {
        owner = audio119509;
    }

    @Override
    public final void onCancel(DialogInterface dialoginterface) {
        owner.showingTrackInfo = false;
    }
}
