/*
 * Copies the service's playback position into the seek bar and time label, then reposts
 * owner.positionUpdater after 1000 ms while the service reports playing.
 */
package com.ZalvoTro.NancyAjram;

final class ProgressUpdater2 implements Runnable {

    final Audio119517 owner;

    ProgressUpdater2(Audio119517 audio119517) {
        owner = audio119517;
    }

    @Override
    public final void run() {
        // Without a service or seek bar nothing is reposted, so the update loop stops.
        if(owner.audioService == null)
            return;
        if(owner.seekBar == null)
        {
            return;
        }
        int position = owner.audioService.getPosition();
        // A position of -1 is still written to the bar as is, while the label shows 0:00.
        if(position != -1)
        {
            owner.seekBar.setProgress(position);
            owner.setCurrentTime(TimeFormatter.format(position));
        } else
        {
            owner.seekBar.setProgress(position);
            owner.setCurrentTime("0:00");
        }
        if(owner.audioService.isPlaying())
            owner.seekBar.postDelayed(owner.positionUpdater, 1000L);
    }
}
