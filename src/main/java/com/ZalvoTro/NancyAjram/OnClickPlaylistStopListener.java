/*
 * Clears the activity's showingTrackInfo flag when a dialog button is clicked, whichever button it
 * is, since which is ignored.
 */
package com.ZalvoTro.NancyAjram;

import android.content.DialogInterface;

final class OnClickPlaylistStopListener implements android.content.DialogInterface.OnClickListener {

    final Audio119517 audioActivity;

    OnClickPlaylistStopListener(Audio119517 audio119517) {
        audioActivity = audio119517;
    }

    @Override
    public final void onClick(DialogInterface dialoginterface, int which) {
        audioActivity.showingTrackInfo = false;
    }
}
