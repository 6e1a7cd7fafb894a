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
			final boolean wifiConnected = ConnectivityHelper.isWifiConnected();
			final boolean otherConnected = ConnectivityHelper.isMobileConnected();

			if (audio.audioService != null) {
				// When this playlist is the one enqueued in the service, compare against its current item.
				final AudioItem playingItem;

				final boolean isEnqueued = audio.playlist.sameAs(audio.audioService.getPlaylist());
				if (isEnqueued) {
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
						final String listItemId = listItem.getUniqueId();

						final boolean isCurrent = listItem.isSameTrack(playingItem);

						if (audio.cacheService.contains(listItemId)) {
							final CacheItem cacheItem = audio.cacheService.getCacheItem(listItemId);
							// A cached copy stays flagged only while Wi-Fi is connected and the
							// file checks valid. On mobile or with no connection, every cached
							// item is unflagged.
							if (cacheItem.isCached() && !(wifiConnected && audio.isCacheFileValid(listItemId))) {
								// The cached copy may no longer be used.
								audio.cacheService.setCached(listItemId, false);
								hasChanged = true;
							}

							final CacheState cacheState = cacheItem.getState();
							// On mobile, queued remote tracks whose metadata is not persisted are
							// cancelled. This branch takes precedence over the playing-state reset
							// below.
							if (otherConnected && cacheState == CacheState.QUEUED) {
								if (listItem.isRemote() && !listItem.getMetadata().isPersisted()) {
									audio.cacheService.cancelTrack(listItem.getUniqueId(), false, false);
								}
							} else if ((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) && !(isEnqueued && isCurrent)) {
								// Only the current track may be in a playing state.
								audio.cacheService.setCacheState(listItemId, CacheState.STOPPED);
								hasChanged = true;
							}
						}

						// This runs after the reset, so the current track's real state always wins
						// over STOPPED. When it is neither playing nor paused, it is left
						// unchanged.
						if (isEnqueued && isCurrent) {
							if (audio.audioService.isPlaying()) {
								if (audio.audioService.isStreaming()) {
									audio.cacheService.setCacheState(listItemId, CacheState.STREAMING);
									hasChanged = true;
								} else {
									audio.cacheService.setCacheState(listItemId, CacheState.PLAYING);
									hasChanged = true;
								}
							} else if (audio.audioService.isPaused()) {
								audio.cacheService.setCacheState(listItemId, CacheState.PAUSED);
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
						final String listItemId = listItem.getUniqueId();

						if (audio.cacheService.contains(listItemId)) {
							final CacheItem cacheItem = audio.cacheService.getCacheItem(listItemId);
							if (cacheItem.isCached() && !(wifiConnected && audio.isCacheFileValid(listItemId))) {
								// The cached copy may no longer be used.
								audio.cacheService.setCached(listItemId, false);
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
			final BaseAdapter search = (BaseAdapter) audio.getListAdapter();
			if (search != null) {
				search.notifyDataSetChanged();
			}
		}
	}

	@Override
	protected final void onCancelled() {
	}
}
