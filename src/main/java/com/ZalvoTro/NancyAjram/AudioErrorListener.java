/*
 * Relays playback callbacks for one audio item back to Audio119524, which shows that item's track
 * info once its stream resolves.
 */
package com.ZalvoTro.NancyAjram;

final class AudioErrorListener
implements PlaybackErrorListener {

	final Audio119524 audio;
	final AudioItem item;

	AudioErrorListener(final Audio119524 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackResolved(final StreamMetadata metadata) {
		audio.showTrackInfo(item, metadata);
	}

	@Override
	public final void onTrackError(final String url, int error) {
		// Only codes -3 and -1 store the failing URL in lastHtml; every other code is dropped.
		switch (error) {
			case -3:
			case -1:
				audio.lastHtml = url;
				break;
			default:
				break;
		}
	}
}
