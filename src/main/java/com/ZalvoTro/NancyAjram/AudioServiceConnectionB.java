/*
 * Finishes binding Audio119524 to the audio service. It stores the service, marks it bound and
 * refreshes the seek bar, and after reconciling playlists it refreshes the state display. A
 * missing or empty service playlist is replaced by ours before saved state is restored. A matching
 * one is adopted, so Audio119524 and the service share one instance. A different non-empty
 * playlist is left alone.
 */
package com.ZalvoTro.NancyAjram;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnectionB
implements ServiceConnection {

	final Audio119524 audio;

	AudioServiceConnectionB(final Audio119524 audio) {
		this.audio = audio;
	}

	@Override
	public final void onServiceConnected(final ComponentName className, final IBinder serviceBinder) {
		// The cast expects a ServiceBinder wrapping an AudioService; any other binder throws
		// ClassCastException.
		audio.audioService = (AudioService) ((ServiceBinder) serviceBinder).getService();
		audio.serviceBound = true;

		audio.refreshSeekBar();

		if (audio.audioService.getState() == PlayerState.Paused) {
			audio.startBlinking();
		}

		if (audio.playlist != null && audio.audioService != null) {
			// Hand our playlist to the service, or adopt the service's one when it matches ours.
			final Playlist servicePlaylist = audio.audioService.getPlaylist();
			if (servicePlaylist == null || servicePlaylist.size() == 0) {
				audio.audioService.setPlaylist(audio.playlist);
				audio.audioService.restoreState();
				audio.audioService.loadState(Audio119524.STATE_PREFERENCES);
			} else if (audio.playlist.isSamePlaylist(servicePlaylist)) {
				audio.playlist = servicePlaylist;

				audio.audioService.restoreState();
				audio.audioService.loadState(Audio119524.STATE_PREFERENCES);

				final PlaylistAdapter adapter = (PlaylistAdapter) audio.getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(servicePlaylist);
				}
			}

			// The first load saves playback state and sets up the list only after the playlist
			// choice above.
			if (audio.initialLoad) {
				audio.savePlaybackState();
				audio.setupListView(audio.getListView());
			}
		}

		audio.updateStateDisplay();
	}

	@Override
	public final void onServiceDisconnected(final ComponentName className) {
		audio.serviceBound = false;
	}
}
