/*
 * When the dialog is cancelled and infoTask is set, it cancels that task with interruption, runs
 * the refresh and clear calls, and removes dialog 3. Without a task it does nothing.
 */
package com.ZalvoTro.NancyAjram;

import android.content.DialogInterface;

final class CacheCancelListener
implements DialogInterface.OnCancelListener {

	final Audio119524 audio;

	CacheCancelListener(final Audio119524 audio) {
		this.audio = audio;
	}

	@Override
	public final void onCancel(final DialogInterface dialog) {
		if (audio.infoTask != null) {
			audio.infoTask.cancel(true);
			audio.refreshInfoDialogScrollPosition();
			audio.clearInfoPreparePending();
			audio.removeDialog(3);
		}
	}
}
