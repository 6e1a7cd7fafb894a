/*
 * Background pass that brings each playlist item's cache entry in line with connectivity and with
 * the audio service's current playback, and reports whether anything changed. doInBackground reads
 * the activity's playlist, audioCacheService and audioService fields on a worker thread.
 * onPostExecute runs on the UI thread and notifies the list adapter only for an uncancelled run
 * with changes. Without an audio service, only the cached-flag check runs for each item.
 */
package com.ZalvoTro.NancyAjram;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class PlaylistCacheRefreshTask extends AsyncTask {

	/**
	 * Set by the caller before execute(); none of the methods check it for null.
	 */
	Audio119517 audioActivity;

	PlaylistCacheRefreshTask() {
	}

	@Override
	protected final Object doInBackground(Object params[]) {
		boolean changed;
		if (audioActivity.playlist != null && audioActivity.audioCacheService != null) {
			changed = false;
			boolean connected = ConnectivityHelper.isConnected();
			boolean wifi = ConnectivityHelper.isWifiConnected();
			if (audioActivity.audioService != null) {
				boolean playlistActive = audioActivity.playlist.isSamePlaylist(audioActivity.audioService.getPlaylist());
                // Only when the service plays this same playlist does its current item count;
                // otherwise AudioItem.empty() is compared with each item.
                AudioItem currentItem = playlistActive ? audioActivity.audioService.getCurrentItem() : AudioItem.empty();
				int count = audioActivity.playlist.size();
				// Stops early on cancellation; updates already made to earlier items are not
				// undone.
				for (int i = 0; i < count
						&& !isCancelled(); i++) {
					AudioItem item = audioActivity.playlist.getItem(i);
					if (item != null) {
						String url = item.getUri();
						// isCurrent is true when this item matches the service's current item.
						boolean isCurrent = item.isSameTrack(
								currentItem);
						if (audioActivity.audioCacheService.hasItem(url)) {
							CacheItem cacheitem = audioActivity.audioCacheService
									.getItem(url);
							// The cached flag of a cached entry is cleared when offline, or when
							// audioActivity.hasNewHtml(url) returns false.
							if (cacheitem.isCached()
									&& (
										!connected || !audioActivity.hasNewHtml(url))) {
								audioActivity.audioCacheService.markCached(url, false);
								changed = true;
							}
							DownloadStatus cachestate = cacheitem.getStatus();
							// The download branch is reached only on Wi-Fi for a QUEUED entry, and
							// it downloads only a downloadable item whose source is not local.
							if (!wifi
									|| cachestate != DownloadStatus.QUEUED) {
								if (cachestate == DownloadStatus.PLAYING
										|| cachestate == DownloadStatus.STREAMING) {
									// A stale PLAYING or STREAMING mark becomes STOPPED for every
									// item except the current one of the active playlist.
									if (!playlistActive || !isCurrent) {
										audioActivity.audioCacheService
												.setStatus(url,
														DownloadStatus.STOPPED);
										changed = true;

									}
								}
							} else if (item.isDownloadable()
									&& !item.getSourceInfo().isLocal()) {
								audioActivity.audioCacheService.download(
										item.getUri(), false, false);

							}
						}
						// Applied even without an existing cache entry, and after the checks
						// above, so the current item ends as STREAMING, PLAYING or PAUSED to match
						// the service; a stopped service changes nothing here.
						if (playlistActive && isCurrent ) {
							if (audioActivity.audioService.isPlaying()) {
								if (audioActivity.audioService.isStreaming()) {
									audioActivity.audioCacheService
											.setStatus(url,
													DownloadStatus.STREAMING);
									changed = true;

								} else {
									audioActivity.audioCacheService.setStatus(
											url,
											DownloadStatus.PLAYING);
									changed = true;

								}
							} else if (audioActivity.audioService
									.isPaused()) {
								audioActivity.audioCacheService.setStatus(
										url,
										DownloadStatus.PAUSED);
								changed = true;

							}
						}
					}
				}

			} else {
				// The same cached-flag rule as above applies here, with no status changes because
				// no service state is available.
				int count = audioActivity.playlist.size();
				for (int i = 0; i < count
						&& !isCancelled(); i++) {
					AudioItem item = audioActivity.playlist.getItem(i);
					if (item != null) {
						String url = item.getUri();
						if (audioActivity.audioCacheService.hasItem(url)
								&& audioActivity.audioCacheService
										.getItem(url).isCached()
								&& (
									!connected || !audioActivity.hasNewHtml(url))) {
							audioActivity.audioCacheService.markCached(url, false);
							changed = true;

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
		// The adapter is redrawn only when at least one step reported a change.
		if (!isCancelled() && changed.booleanValue()) {
			BaseAdapter listAdapter = (BaseAdapter) audioActivity
					.getListAdapter();
			if (listAdapter != null) {
				listAdapter.notifyDataSetChanged();
			}
		}
	}
}
