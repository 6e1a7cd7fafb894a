/*
 * Lets the user scrub playback with the seek bar. Progress changes made by code, such as
 * ProgressUpdater's setProgress calls, arrive with fromUser false and are ignored.
 */
package com.ZalvoTro.NancyAjram;

import android.widget.SeekBar;

final class ProgressSeekListener implements SeekBar.OnSeekBarChangeListener {

    final Audio119509 audio119509;

    ProgressSeekListener(Audio119509 audio119509) {
        this.audio119509 = audio119509;
    }

    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        if (fromUser) {
            if (audio119509.audioService != null) {

                // The time label follows the thumb even when another playlist is playing; only the
                // seek itself is skipped then.
                if (audio119509.isPlayingThisPlaylist()) {
                    audio119509.audioService.seekTo(progress);
                }
                audio119509.setCurrentTime(TimeFormatter.format(progress));

            }
        }
    }

    public final void onStartTrackingTouch(SeekBar seekbar) {

    }

    public final void onStopTrackingTouch(SeekBar seekbar) {

    }
}
