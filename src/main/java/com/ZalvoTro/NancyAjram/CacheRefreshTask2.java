package com.ZalvoTro.NancyAjram;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Brings cache flags and states in line with connectivity and the current player item, then
 * refreshes the list only if something changed. The audio field must be set before execute.
 */
final class CacheRefreshTask2
extends AsyncTask<Object, Object, Object> {

	Audio119524 audio;

	@Override
	protected final Object doInBackground(final Object[] params) {
		boolean hasChanged = false;

		if (audio.playlist != null && audio.cacheService != null) {
			// Connectivity is sampled once per run, not for each item.
			final boolean connected = ConnectivityHelper.isConnected();
			final boolean wifiConnected = ConnectivityHelper.isWifiConnected();

			if (audio.audioService != null) {
				// When this playlist is the one enqueued in the service, compare against its current item.
				final AudioItem playingItem;

				final boolean playlistActive = audio.playlist.isSamePlaylist(audio.audioService.getPlaylist());
				if (playlistActive) {
					playingItem = audio.audioService.getCurrentItem();
				} else {
					// A non-null placeholder, so isSameTrack below always has something to compare
					// against.
					playingItem = AudioItem.empty();
				}

				final int n = audio.playlist.size();
				// Cancellation is checked on every item, so a cancelled run stops partway through.
				for (int i = 0; i < n && !isCancelled(); ++i) {
					final AudioItem listItem = audio.playlist.getItem(i);

					if (listItem != null) {
						final String listItemId = listItem.getUri();

						final boolean isCurrent = listItem.isSameTrack(playingItem);

						if (audio.cacheService.hasItem(listItemId)) {
							final CacheItem cacheItem = audio.cacheService.getItem(listItemId);
							// A cached copy stays flagged only while connected and hasNewHtml
							// holds for its URI. With no connection, every cached item is
							// unflagged.
							if (cacheItem.isCached() && !(connected && audio.hasNewHtml(listItemId))) {
								// The cached copy may no longer be used.
								audio.cacheService.markCached(listItemId, false);
								hasChanged = true;
							}

							final DownloadStatus cacheState = cacheItem.getStatus();
							// On Wi-Fi, queued remote tracks without a local copy are downloaded.
							// This branch takes precedence over the playing-state reset
							// below.
							if (wifiConnected && cacheState == DownloadStatus.QUEUED) {
								if (listItem.isDownloadable() && !listItem.getSourceInfo().isLocal()) {
									audio.cacheService.download(listItem.getUri(), false, false);
								}
							} else if ((cacheState == DownloadStatus.PLAYING || cacheState == DownloadStatus.STREAMING) && !(playlistActive && isCurrent)) {
								// Only the current track may be in a playing state.
								audio.cacheService.setStatus(listItemId, DownloadStatus.STOPPED);
								hasChanged = true;
							}
						}

						// This runs after the reset, so the current track's real state always wins
						// over STOPPED. When it is neither playing nor paused, it is left
						// unchanged.
						if (playlistActive && isCurrent) {
							if (audio.audioService.isPlaying()) {
								if (audio.audioService.isStreaming()) {
									audio.cacheService.setStatus(listItemId, DownloadStatus.STREAMING);
									hasChanged = true;
								} else {
									audio.cacheService.setStatus(listItemId, DownloadStatus.PLAYING);
									hasChanged = true;
								}
							} else if (audio.audioService.isPaused()) {
								audio.cacheService.setStatus(listItemId, DownloadStatus.PAUSED);
								hasChanged = true;
							}
						}
					}
				}
			}
			else {
				// Without the audio service there is no current track, so only the cached flags
				// are corrected.
				final int n = audio.playlist.size();
				for (int i = 0; i < n && !isCancelled(); ++i) {
					final AudioItem listItem = audio.playlist.getItem(i);
					if (listItem != null) {
						final String listItemId = listItem.getUri();

						if (audio.cacheService.hasItem(listItemId)) {
							final CacheItem cacheItem = audio.cacheService.getItem(listItemId);
							if (cacheItem.isCached() && !(connected && audio.hasNewHtml(listItemId))) {
								// The cached copy may no longer be used.
								audio.cacheService.markCached(listItemId, false);
								hasChanged = true;
							}
						}
					}
				}
			}
		}

		// Boxed, because the task's result type is Object.
		return new Boolean(hasChanged);
	}

	@Override
	protected final void onPostExecute(final Object value) {
		final Boolean hasChanged = (Boolean) value;
		// onPostExecute runs on the UI thread, where notifyDataSetChanged must be called; nothing
		// happens when unchanged or cancelled.
		if (!isCancelled() && hasChanged) {
			final BaseAdapter listAdapter = (BaseAdapter) audio.getListAdapter();
			if (listAdapter != null) {
				listAdapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	protected final void onCancelled() {
	}
}
