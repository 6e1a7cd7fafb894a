/*
 * Turns user drags of the seek bar into seeks. When the change comes from the user and a service
 * is bound, the label shows the formatted position, and the service seeks only while
 * isPlayingPlaylist holds. Progress set from code is ignored, so the poller's setProgress calls
 * don't feed back into seekTo.
 */
package com.ZalvoTro.NancyAjram;

import android.widget.SeekBar;

final class SeekBarProgressListenerB
implements SeekBar.OnSeekBarChangeListener {

	final Audio119524 audio;

	SeekBarProgressListenerB(final Audio119524 audio) {
		this.audio = audio;
	}

	@Override
	public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
		if (fromUser && audio.audioService != null) {
			if (audio.isPlayingPlaylist()) {
				audio.audioService.seekTo(progress);
			}

			final String trackPosition = Audio119524.formatTime(progress);
			audio.setCurrentTime(trackPosition);
		}
	}

	@Override
	public final void onStartTrackingTouch(final SeekBar seekBar) {
	}

	@Override
	public final void onStopTrackingTouch(final SeekBar seekBar) {
	}
}
