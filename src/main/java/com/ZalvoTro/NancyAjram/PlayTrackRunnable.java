package com.ZalvoTro.NancyAjram;

/**
 * Plays the item, then reopens dialog 2 for it in place of dialog 3.
 */
final class PlayTrackRunnable
implements Runnable {

	final Audio119524 audio;
	final AudioItem item;
	final DialogRequest callback;

	PlayTrackRunnable(final Audio119524 audio, final AudioItem item, DialogRequest callback) {
		this.audio = audio;
		this.item = item;
		this.callback = callback;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.playTrack(item, callback);
		audio.updateRatingView();
		audio.showingTrackInfo = true;
		// The flag is set before the dialog is shown.
		audio.showDialog(2);
		audio.updateTrackInfoDialog(item.getUniqueId());
	}
}
