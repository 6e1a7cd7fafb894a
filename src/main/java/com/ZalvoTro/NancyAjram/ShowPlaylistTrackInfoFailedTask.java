package com.ZalvoTro.NancyAjram;

import android.widget.Toast;

final class ShowPlaylistTrackInfoFailedTask implements Runnable {

    final Audio119517 audioActivity;

    ShowPlaylistTrackInfoFailedTask(Audio119517 audio119517) {
        audioActivity = audio119517;
    }

    @Override
    public final void run() {
        // Dialog 3 is closed first so it does not stay open behind the toast.
        audioActivity.removeDialog(3);
        Toast.makeText(audioActivity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
