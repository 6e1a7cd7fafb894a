package com.ZalvoTro.NancyAjram;

final class ProgressUpdater implements Runnable {
    final Audio119509 audio01;

    ProgressUpdater(Audio119509 audio01) {
        this.audio01 = audio01;
    }

    /**
     * Refreshes the seek bar and label, then reposts itself every 1000 ms while playing.
     */
    @Override
    public final void run() {
        if (audio01.audioService != null) {
            if (audio01.seekBar != null) {
                int time = audio01.audioService.getPosition();
                // A position of -1 means none is known; the label then shows "0:00".
                if (time!=-1){
                    audio01.seekBar.setProgress(time);
                    audio01.setCurrentTime(TimeFormatter.format(time));
                }else {
                    audio01.seekBar.setProgress(time);
                    audio01.setCurrentTime("0:00");

                }

                // When paused or stopped, the updates end and something else must post this again.
                if (audio01.audioService.isPlaying()) {
                    audio01.seekBar.postDelayed(audio01.seekUpdater, 1000L);
                }
            } else {
                Audio119509 _tmp = audio01;

            }
        }
    }
}
