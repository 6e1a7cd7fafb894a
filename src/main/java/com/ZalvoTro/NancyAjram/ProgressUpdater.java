/*
 * Refreshes the seek bar and elapsed-time label from the service position. While playing, it
 * reposts owner.seekUpdater after 1000 ms, so the chain stops once playback stops or the service
 * or seek bar is null.
 */
package com.ZalvoTro.NancyAjram;

final class ProgressUpdater implements Runnable {
    final Audio119509 owner;

    ProgressUpdater(Audio119509 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        if (owner.audioService != null) {
            if (owner.seekBar != null) {
                int time = owner.audioService.getPosition();
                // A position of -1 shows 0:00 rather than a formatted time.
                if (time!=-1){
                    owner.seekBar.setProgress(time);
                    owner.setCurrentTime(TimeFormatter.format(time));
                }else {
                    owner.seekBar.setProgress(time);
                    owner.setCurrentTime("0:00");

                }

                if (owner.audioService.isPlaying()) {
                    owner.seekBar.postDelayed(owner.seekUpdater, 1000L);
                }
            }
        }
    }
}
