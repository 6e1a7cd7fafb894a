/*
 * Applies playlist manager broadcasts to Audio119524. The new playlist is read through the static
 * getCurrentPlaylist and given the stored repeat and shuffle modes. It is passed to
 * syncServicePlaylist, shown through setupListView and the indicators, and adopted by the audio
 * service when that service had no playlist or held the old one. A NOT_LOADED broadcast becomes an
 * expand request, so a failed load is followed by PLAYLIST_EXPANDED or an ERROR broadcast; either
 * one can hide the refresh progress.
 */
package com.ZalvoTro.NancyAjram;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles the playlist manager's broadcasts. A loaded or expanded playlist replaces the
 * activity's, with the stored modes reapplied.
 */
public class Audio119524_PlaylistManagerReceiver extends BroadcastReceiver
{
	/**
	 * Final reference to the one activity whose fields and methods every branch uses.
	 */
	final Audio119524 activity;

	public Audio119524_PlaylistManagerReceiver(Audio119524 activity)
	{
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		
		if ("com.ZalvoTro.NancyAjram.Audio119524.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
		{
			// Decided before activity.playlist is replaced: the service adopts the new playlist
			// only if it had none or held the old one.
			boolean updatePlaylist = activity.audioService != null
					&& (activity.audioService.getPlaylist() == null
							|| activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
			// Modes come from preferences and override whatever the loaded file carried.
			RepeatMode repeatMode = activity.getRepeatMode();
    		PlaylistMode shuffleMode = activity.getShuffleMode();
			// The intent carries no playlist; it is read from shared manager state, and null
			// leaves the activity untouched.
			Playlist loadedPlaylist = Audio119524_PlaylistManager.getCurrentPlaylist();
			if (loadedPlaylist != null)
			{
				activity.playlist = loadedPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(shuffleMode);
				
				activity.syncServicePlaylist(activity.playlist);

				activity.setupListView(activity.getListView());
				activity.updateShuffleIndicator(activity.getShuffleMode());
				activity.updateRepeatIndicator(activity.getRepeatMode());
				
				// The loaded playlist, now carrying the stored modes, is written back through the
				// manager.
				activity.savePlaylist();
				
				// Example: the service held playlist P and activity.playlist was P before the
				// swap, so the service takes the new object and update is called; had the service
				// held Q, it would keep Q.
				if (updatePlaylist)
				{
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.update();
				}
				
				// Refreshed after the service may have switched playlists.
				activity.refreshSeekBar();
				
				// A paused service on this playlist gets the blinking label back, the same effect
				// a Paused state broadcast has.
				if (activity.audioService != null
						&& activity.isPlayingPlaylist()
						&& activity.audioService.getState() == PlayerState.Paused)
					activity.startBlinking();
			}
		}
		else if ("com.ZalvoTro.NancyAjram.Audio119524.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			activity.expandPlaylist();
		else if ("com.ZalvoTro.NancyAjram.Audio119524.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
		{
			// The same pre-swap decision as for a loaded playlist.
			boolean updatePlaylist = activity.audioService != null
					&& (activity.audioService.getPlaylist() == null
							|| activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
			RepeatMode repeatMode = activity.getRepeatMode();
    		PlaylistMode shuffleMode = activity.getShuffleMode();
			Playlist expandedPlaylist = Audio119524_PlaylistManager.getCurrentPlaylist();
			if (expandedPlaylist != null)
			{
				activity.playlist = expandedPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(shuffleMode);
				
				activity.syncServicePlaylist(activity.playlist);

				activity.setupListView(activity.getListView());
				activity.updateShuffleIndicator(activity.getShuffleMode());
				activity.updateRepeatIndicator(activity.getRepeatMode());
				
				// Unlike the load branch, no savePlaylist call follows an expand.
				if (updatePlaylist)
				{
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.update();
				}
			}

			// Progress is hidden even when the manager returned no playlist.
			activity.hideRefreshProgress();
		}
		else if ("com.ZalvoTro.NancyAjram.Audio119524.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
		{
			
		}
		else if ("com.ZalvoTro.NancyAjram.Audio119524.PlaylistManager.broadcast.ERROR".equals(action))
		{
			// Only ERROR_EXPANDING takes any action; a status that cannot be parsed is ignored.
			String statusValue = intent.getStringExtra("com.ZalvoTro.NancyAjram.PlaylistManager.extra.STATUS");
			// Without a status extra nothing happens.
			if (statusValue != null)
			{
				PlaylistStatus status = null;
				try
				{
					status = PlaylistStatus.valueOf(statusValue);
				}
				catch (IllegalArgumentException e)
				{
				}
				if (status != null)
				switch (status)
				{
				// Only an expand failure hides the progress; load and save errors leave the screen
				// as it is.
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
