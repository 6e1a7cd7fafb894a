package com.ZalvoTro.NancyAjram;

import android.widget.Toast;

final class ShowTrackInfoFailedTask implements Runnable {

    final Audio119509 owner;

    ShowTrackInfoFailedTask(Audio119509 audio119509) {
        owner = audio119509;
    }

    @Override
    public final void run() {
        // Dialog 3 is closed first so it does not stay open behind the toast.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
