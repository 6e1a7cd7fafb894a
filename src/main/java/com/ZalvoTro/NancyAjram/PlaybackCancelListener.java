/*
 * Cancelling the dialog, for example with the back key, clears showingTrackInfo, so Audio119524 no
 * longer treats track info as shown.
 */
package com.ZalvoTro.NancyAjram;

import android.content.DialogInterface;

final class PlaybackCancelListener
implements DialogInterface.OnCancelListener {

	final Audio119524 audio;

	PlaybackCancelListener(final Audio119524 audio) {
		this.audio = audio;
	}

	@Override
	public final void onCancel(final DialogInterface dialog) {
		audio.showingTrackInfo = false;
	}
}
