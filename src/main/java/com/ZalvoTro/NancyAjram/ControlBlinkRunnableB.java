package com.ZalvoTro.NancyAjram;

import android.view.View;

/**
 * Each run flips blinkOn, so successive runs alternate the time view between shown and
 * hidden.
 */
final class ControlBlinkRunnableB
implements Runnable {

	final Audio119524 audio;

	ControlBlinkRunnableB(final Audio119524 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		// With no view, the flag is not flipped either.
		if (audio.currentTimeView != null) {
			if (audio.blinkOn) {
				audio.currentTimeView.setVisibility(View.VISIBLE);
			} else {
				audio.currentTimeView.setVisibility(View.INVISIBLE);
			}
			audio.blinkOn = !audio.blinkOn;
		}
	}
}
