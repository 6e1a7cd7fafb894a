/*
 * Clears the owner's showingTrackInfo flag on any dialog button click; the which argument is not
 * examined.
 */
package com.ZalvoTro.NancyAjram;

import android.content.DialogInterface;

final class OnClickStopListener implements android.content.DialogInterface.OnClickListener {

    final Audio119509 owner;

    OnClickStopListener(Audio119509 audio119509) {
        owner = audio119509;
    }

    @Override
    public final void onClick(DialogInterface dialoginterface, int which) {
        owner.showingTrackInfo = false;
    }
}
