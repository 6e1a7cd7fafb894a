/*
 * When metadata for one item arrives, removes dialog 3, fills Audio119524's track info fields,
 * sets showingTrackInfo and opens dialog 2.
 */
package com.ZalvoTro.NancyAjram;

final class TrackInfoListener
implements MetadataListener {

	final Audio119524 audio;
	final AudioItem item;

	TrackInfoListener(final Audio119524 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(final MetadataResult result) {
		audio.removeDialog(3);
		audio.clearInfoPreparePending();
		audio.trackInfoTitle = item.getTitle();
		// A null result blanks artist, album and year, so values from an earlier track don't
		// linger. Title and description always come from the item, and shoutcast is always blank.
		if (result != null) {
			audio.trackInfoArtist = result.getArtist();
			audio.trackInfoAlbum = result.getAlbum();
			audio.trackInfoYear = result.getYear();
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}

		audio.trackInfoShoutcast = "";

		audio.trackInfoDescription = item.getDescription();

		audio.showingTrackInfo = true;
		audio.refreshInfoDialogScrollPosition();
		audio.showDialog(2);
	}
}
