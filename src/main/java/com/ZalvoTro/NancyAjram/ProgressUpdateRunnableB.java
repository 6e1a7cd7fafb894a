/*
 * Copies the service's play position into the seek bar and the current-time label. While the
 * service is playing, it posts audio.progressUpdater again one second later, so the polling stops
 * by itself once playback stops.
 */
package com.ZalvoTro.NancyAjram;

final class ProgressUpdateRunnableB
implements Runnable {

	final Audio119524 audio;

	ProgressUpdateRunnableB(final Audio119524 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		if (audio.audioService != null) {
			if (audio.seekBar != null) {
				final int currPosition = audio.audioService
						.getPosition();
				// A position of -1 is passed to the bar as is, and the label shows 0:00 instead of
				// a formatted time.
				if (currPosition != -1) {
					audio.seekBar.setProgress(currPosition);
					final String trackPosition = Audio119524.formatTime(currPosition);
					audio.setCurrentTime(trackPosition);
				} else {
					audio.seekBar.setProgress(currPosition);
					audio.setCurrentTime("0:00");
				}
				if (audio.audioService.isPlaying())
					audio.seekBar.postDelayed(audio.progressUpdater, 1000);
			}
		}
	}
}
