/*
 * Applies the playlist manager's results to Audio119517. A loaded or expanded playlist is fetched
 * through the static getCurrentPlaylist rather than from the intent. It replaces the activity's
 * playlist, keeps the stored repeat and shuffle modes, and redraws the list and the indicators.
 * The audio service adopts it when the service had no playlist or held the old one. A NOT_LOADED
 * broadcast becomes an expand request, so a failed load leads to PLAYLIST_EXPANDED or an ERROR
 * broadcast, and both of those can hide the refresh progress.
 */
package com.ZalvoTro.NancyAjram;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio119517_PlaylistManagerReceiver extends BroadcastReceiver {
	/**
	 * Bound at construction; every branch reads and writes this activity's fields directly.
	 */
	final Audio119517 activity;

	public Audio119517_PlaylistManagerReceiver(Audio119517 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.ZalvoTro.NancyAjram.Audio119517.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// Computed before the list is swapped. It is true when the service has no playlist or
			// holds the one being replaced.
			boolean shouldUpdateService = activity.audioService != null
					&& ((activity.audioService.getPlaylist() == null) || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
			RepeatMode savedRepeatMode = activity.getRepeatMode();
			PlaylistMode playlistMode = activity.getPlaylistMode();
			// The intent carries no playlist; the result is read from shared manager state, and
			// null leaves the activity unchanged.
			Playlist list = Audio119517_PlaylistManager.getCurrentPlaylist();
			if (list != null) {
				activity.playlist = list;
				// Stored modes override the modes read from the saved file.
				activity.playlist.setRepeatMode(savedRepeatMode);
				activity.playlist.setPlaylistMode(playlistMode);
				activity.setPlaylistFromManager(activity.playlist);
				activity.refreshList(activity.getListView());
				activity.updateShuffleIndicator(activity.getPlaylistMode());
				activity.updateRepeatIndicator(activity.getRepeatMode());
				// The loaded list is saved back; the expand branch skips this because the expand
				// request asked the manager to save.
				activity.savePlaylist();
				// Example: the service plays playlist A and the activity showed A, so the reloaded
				// A goes to the service and update is called; had the service held playlist B, it
				// would keep B.
				if (shouldUpdateService) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.update();
				}

				activity.updateSeekBar();
				// A paused service on this playlist gets the blinking time label back, the same
				// effect a Paused state broadcast has.
				if (activity.audioService != null && activity.isPlayingPlaylist() && activity.audioService.getState() == PlayerState.Paused) {
					if (activity.progressController != null)
						activity.progressController.startBlinking();

				}
			}

		} else if ("com.ZalvoTro.NancyAjram.Audio119517.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// With no usable saved playlist, the set is rebuilt from resources instead.
			activity.expandPlaylist();
		} else if ("com.ZalvoTro.NancyAjram.Audio119517.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			// The same pre-swap decision as in the load branch.
			boolean shouldUpdateService = activity.audioService != null
					&& ((activity.audioService.getPlaylist() == null) || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
			RepeatMode savedRepeatMode = activity.getRepeatMode();
			PlaylistMode playlistMode = activity.getPlaylistMode();
			Playlist list = Audio119517_PlaylistManager.getCurrentPlaylist();
			if (list != null) {
				activity.playlist = list;
				activity.playlist.setRepeatMode(savedRepeatMode);
				activity.playlist.setPlaylistMode(playlistMode);
				activity.setPlaylistFromManager(activity.playlist);
				activity.refreshList(activity.getListView());
				activity.updateShuffleIndicator(activity.getPlaylistMode());
				activity.updateRepeatIndicator(activity.getRepeatMode());
				if (shouldUpdateService) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.update();
				}

			}

			// Hidden even when the manager returned no list, so the spinner never stays on.
			activity.hideRefreshProgress();
		} else if ("com.ZalvoTro.NancyAjram.Audio119517.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
		} else if ("com.ZalvoTro.NancyAjram.Audio119517.PlaylistManager.broadcast.ERROR".equals(action)) {
			// Without a status extra the error is not acted on.
			String status = intent.getStringExtra("com.ZalvoTro.NancyAjram.PlaylistManager.extra.STATUS");
			if (status != null) {
				// valueOf throws IllegalArgumentException for an unknown status name.
				PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
				switch (playlistStatus) {
				// Load and save errors change nothing here; only an expand failure hides the
				// refresh progress.
				case ERROR_EXPANDING:
					activity.hideRefreshProgress();
					break;

				default:
					break;
				}

			}

		}

	}
}
