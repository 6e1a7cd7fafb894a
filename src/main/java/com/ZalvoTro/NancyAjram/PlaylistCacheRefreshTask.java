package com.ZalvoTro.NancyAjram;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Walks the playlist off the UI thread to bring cache entries in line with connectivity and
 * playback state. The result says whether anything changed.
 */
final class PlaylistCacheRefreshTask extends AsyncTask {

	/**
	 * Must be set before execute, because doInBackground dereferences it without a null check.
	 */
	Audio119517 audioActivity;

	PlaylistCacheRefreshTask() {
	}

	@Override
	protected final Object doInBackground(Object params[]) {
		boolean changed;
		// Without a playlist or cache service the task reports no change.
		if (audioActivity.playlist != null && audioActivity.audioCacheService != null) {
			changed = false;
			boolean connected = ConnectivityHelper.isConnected();
			boolean wifi = ConnectivityHelper.isWifiConnected();
			if (audioActivity.audioService != null) {
				boolean playlistAlreadyStored = audioActivity.playlist.isSameAs(audioActivity.audioService.getPlaylist());
                // When the service holds another playlist, an empty item is used, so no entry
                // matches.
                AudioItem currentItem = playlistAlreadyStored ? audioActivity.audioService.getCurrentItem() : AudioItem.empty();
				int count = audioActivity.playlist.size();
				// The loop stops early once cancelled. Entries already updated stay updated.
				for (int i = 0; i < count
						&& !isCancelled(); i++) {
					AudioItem item = audioActivity.playlist.getItem(i);
					if (item != null) {
						String html = item.getUrl();
						// newHtml is true when this item matches the service's current item.
						boolean newHtml = item.matches(
								currentItem);
						if (audioActivity.audioCacheService.contains(html)) {
							CacheItem cacheitem = audioActivity.audioCacheService
									.get(html);
							// The download flag is cleared when offline, or when hasNewHtml
							// returns false for the url.
							if (cacheitem.isDownloading()
									&& (
										!connected || !Audio119517.hasNewHtml(audioActivity, html))) {
								audioActivity.audioCacheService.setDownloading(html, false);
								changed |= true;
							}
							CacheState cachestate = cacheitem.getState();
							// On wifi, a QUEUED remote entry without a local source is queued for
							// download, which does not count as a change. Otherwise a PLAYING or
							// STREAMING entry that is not current becomes STOPPED.
							if (!wifi
									|| cachestate != CacheState.QUEUED) {
								if (cachestate == CacheState.PLAYING
										|| cachestate == CacheState.STREAMING) {
									if (!playlistAlreadyStored || !newHtml) {
										audioActivity.audioCacheService
												.setState(html,
														CacheState.STOPPED);
										changed |= true;

									}
								}
							} else if (item.isRemote()
									&& !item.getSourceInfo().isLocal()) {
								audioActivity.audioCacheService.queueDownload(
										item.getUrl(), false, false);

							}
						}
						// The current item takes STREAMING, PLAYING or PAUSED from the service,
						// even if its url is not cached. A stopped service leaves its state
						// unchanged.
						if (playlistAlreadyStored && newHtml ) {
							if (audioActivity.audioService.isPlaying()) {
								if (audioActivity.audioService.isStreaming()) {
									audioActivity.audioCacheService
											.setState(html,
													CacheState.STREAMING);
									changed |= true;

								} else {
									audioActivity.audioCacheService.setState(
											html,
											CacheState.PLAYING);
									changed |= true;

								}
							} else if (audioActivity.audioService
									.isPaused()) {
								audioActivity.audioCacheService.setState(
										html,
										CacheState.PAUSED);
								changed |= true;

							}
						}
					}
				}

			} else {
				// Without the audio service only download flags are cleared. Playback states are
				// left untouched.
				int count = audioActivity.playlist.size();
				for (int i = 0; i < count
						&& !isCancelled(); i++) {
					AudioItem item = audioActivity.playlist.getItem(i);
					if (item != null) {
						String html = item.getUrl();
						if (audioActivity.audioCacheService.contains(html)
								&& audioActivity.audioCacheService
										.get(html).isDownloading()
								&& (
									!connected || !Audio119517.hasNewHtml(audioActivity, html))) {
							audioActivity.audioCacheService.setDownloading(html, false);
							changed |= true;

						}
					}
				}

			}
		} else {
            changed = false;
			if (audioActivity.playlist != null
					&& audioActivity.audioCacheService == null) {

			}
		}
		return new Boolean(changed);
	}

	@Override
	protected final void onCancelled() {
	}

	@Override
	protected final void onPostExecute(Object result) {
		Boolean changed = (Boolean) result;
		// The adapter is refreshed only if the run was not cancelled and at least one entry
		// changed.
		if (!isCancelled() && changed.booleanValue()) {
			BaseAdapter listAdapter = (BaseAdapter) audioActivity
					.getListAdapter();
			if (listAdapter != null) {
				listAdapter.notifyDataSetChanged();
			}
		}
	}
}
