/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast, with Audio119524
 * as the context.
 */
package com.ZalvoTro.NancyAjram;

import android.widget.Toast;

final class TrackInfoErrorRunnable
implements Runnable {

	final Audio119524 audio;

	TrackInfoErrorRunnable(final Audio119524 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
