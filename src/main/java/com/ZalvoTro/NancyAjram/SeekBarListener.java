/*
 * Handles user drags on the seek bar. The time label follows the thumb, but the service seeks only
 * when the activity's playlist is the one playing.
 */
package com.ZalvoTro.NancyAjram;

import android.widget.SeekBar;

final class SeekBarListener implements SeekBar.OnSeekBarChangeListener {

    final Audio119517 owner;

    SeekBarListener(Audio119517 audio119517) {
        owner = audio119517;
    }

    @Override
    public final void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
        // fromUser filters out programmatic progress changes, such as ProgressUpdater2's periodic
        // update, so those never cause a seek or a label change here.
        if(fromUser && owner.audioService != null) {
            if(owner.isPlayingPlaylist())
                owner.audioService.seekTo(progress);
            owner.setCurrentTime(TimeFormatter.format(progress));
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekbar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekbar) {
    }
}
