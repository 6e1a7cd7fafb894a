/*
 * A click on any button of the dialog this listener is attached to clears showingTrackInfo, so
 * track info no longer counts as shown.
 */
package com.ZalvoTro.NancyAjram;

import android.content.DialogInterface;

final class DialogDismissListener
implements DialogInterface.OnClickListener {

	final Audio119524 audio;

	DialogDismissListener(final Audio119524 audio) {
		this.audio = audio;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		audio.showingTrackInfo = false;
	}
}
