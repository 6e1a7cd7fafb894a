package com.ZalvoTro.NancyAjram;

final class PrepareTrackRunnable
implements Runnable {

	final Audio119524 audio;
	final AudioItem item;

	PrepareTrackRunnable(final Audio119524 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Shows dialog 2 with the title and description only. Artist, album, year and shoutcast are
		// blanked, so stale data from an earlier track is not shown.
		audio.removeDialog(3);
		audio.clearInfoPreparePending();
		audio.refreshInfoDialogScrollPosition();
		audio.trackInfoTitle = item.getTitle();
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.getDescription();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
