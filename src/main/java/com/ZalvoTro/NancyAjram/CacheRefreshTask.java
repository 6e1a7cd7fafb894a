/*
 * Background pass over the owner's playlist that reconciles each track's cache entry with
 * connectivity and with the audio service's playback, and returns whether any entry changed.
 * doInBackground reads the owner's playlist, cacheService and audioService fields on a worker
 * thread. onPostExecute runs on the UI thread and refreshes the list adapter only when something
 * changed and the task was not cancelled. Without a bound audio service, only the cached-flag step
 * runs for each item.
 */
package com.ZalvoTro.NancyAjram;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheRefreshTask extends AsyncTask {

	/**
	 * Must be assigned before execute(); every callback dereferences it without a null check.
	 */
	Audio119509 owner;

	CacheRefreshTask() {
	}

	@Override
	protected final Object doInBackground(Object params[]) {
		boolean changed;
		if (owner.playlist != null && owner.cacheService != null) {
			changed = false;
			boolean connected = ConnectivityHelper.isConnected();
			boolean wifi = ConnectivityHelper.isWifiConnected();
			if (owner.audioService != null) {
				boolean playlistActive = owner.playlist.isSamePlaylist(owner.audioService
						.getPlaylist());
				// The current item is taken from the service only when it is playing this same
				// playlist; otherwise AudioItem.empty() is compared against each item.
				AudioItem currentItem = playlistActive ? owner.audioService.getCurrentItem() : AudioItem.empty();
				int count = owner.playlist.size();

				// The cancellation check can end the loop early, and entries already updated stay
				// updated.
				for (int i = 0; i < count
						&& !isCancelled(); i++) {
					AudioItem item = owner.playlist.getItem(i);
					if (item != null) {
						String url = item.getUri();
						boolean isCurrent = item.isSameTrack(currentItem);
						if (owner.cacheService.hasItem(url)) {
							CacheItem cacheitem = owner.cacheService
									.getItem(url);
							// A cached entry has its cached flag cleared when the device is
							// offline, or when owner.isDifferentTrack(url) returns false.
							if (cacheitem.isCached()
									&& (
										!connected || !owner.isDifferentTrack(url))) {
								owner.cacheService.markCached(url, false);
								changed = true;
							}
							DownloadStatus cachestate = cacheitem.getStatus();
							// Only a QUEUED entry while on Wi-Fi goes to the download branch, and
							// only for a downloadable, non-local item; any other state goes to the
							// PLAYING/STREAMING check.
							if (!wifi
									|| cachestate != DownloadStatus.QUEUED) {
								if (cachestate == DownloadStatus.PLAYING
										|| cachestate == DownloadStatus.STREAMING) {
									// A PLAYING or STREAMING mark is reset to STOPPED unless this
									// is the service's current item in the active playlist.
									if (!playlistActive || !isCurrent) {
										owner.cacheService
												.setStatus(url,
														DownloadStatus.STOPPED);
										changed = true;
									}
								}
							} else if (item.isDownloadable()
									&& !item.getSourceInfo().isLocal()) {
								owner.cacheService.download(
										item.getUri(), false, false);
							}
						}
						// This runs even when the cache has no entry for the URL and overrides the
						// status set above: STREAMING or PLAYING while the service plays, PAUSED
						// when paused, otherwise untouched.
						if (playlistActive && isCurrent) {
							if (owner.audioService.isPlaying()) {
								if (owner.audioService.isStreaming()) {
									owner.cacheService
											.setStatus(url,
													DownloadStatus.STREAMING);
									changed = true;
								} else {
									owner.cacheService.setStatus(url,
											DownloadStatus.PLAYING);
									changed = true;
								}
							} else if (owner.audioService.isPaused()) {
								owner.cacheService.setStatus(url,
										DownloadStatus.PAUSED);
								changed = true;
							}
						}
					}
				}
			} else {
				int count = owner.playlist.size();

				for (int i = 0; i < count
						&& !isCancelled(); i++) {
					AudioItem item = owner.playlist.getItem(i);
					if (item != null) {
						String url = item.getUri();
						if (owner.cacheService.hasItem(url)
								&& owner.cacheService.getItem(url)
										.isCached()
								&& (
									!connected || !owner.isDifferentTrack(url))) {
							owner.cacheService.markCached(url, false);
							changed = true;
						}
					}
				}

			}
		} else {
            changed = false;
			if (owner.playlist != null
					&& owner.cacheService == null) {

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
		if (!isCancelled() && changed.booleanValue()) {
			BaseAdapter listAdapter = (BaseAdapter) owner
					.getListAdapter();
			if (listAdapter != null) {
				listAdapter.notifyDataSetChanged();
			}
		}
	}
}
