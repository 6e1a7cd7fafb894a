/*
 * Scrolls the given ScrollView to x zero and Audio119524's trackInfoScrollY, reading that value
 * when the runnable runs, not when it was built.
 */
package com.ZalvoTro.NancyAjram;

import android.widget.ScrollView;

final class ScrollToPositionRunnable
implements Runnable {

	final Audio119524 audio;
	final ScrollView scrollView;

	ScrollToPositionRunnable(final Audio119524 audio, final ScrollView scrollView) {
		this.audio = audio;
		this.scrollView = scrollView;
	}

	@Override
	public final void run() {
		scrollView.scrollTo(0, audio.trackInfoScrollY);
	}
}
