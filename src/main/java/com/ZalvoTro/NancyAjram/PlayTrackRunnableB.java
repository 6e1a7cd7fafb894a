package com.ZalvoTro.NancyAjram;

/**
 * Fills the track info from the item, then opens dialog 2 for it in place of dialog 3.
 */
final class PlayTrackRunnableB
implements Runnable {

	final Audio119524 audio;
	final AudioItem item;
	final StreamMetadata metadata;

	PlayTrackRunnableB(final Audio119524 audio, final AudioItem item, StreamMetadata metadata) {
		this.audio = audio;
		this.item = item;
		this.metadata = metadata;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.setTrackInfo(item, metadata);
		audio.showingTrackInfo = true;
		// The flag is set before the dialog is shown.
		audio.showDialog(2);
	}
}
