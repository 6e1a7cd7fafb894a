/*
 * Applies the playlist manager's broadcasts to the Audio119509 screen. A loaded or expanded
 * playlist is fetched from Audio119509_PlaylistManager.getCurrentPlaylist, given the screen's
 * current repeat and shuffle modes, made the screen's playlist and bound to the list. It is passed
 * to the audio service only if the service had no playlist or the same one. NOT_LOADED starts an
 * expand, and the refresh spinner is hidden after an expand or an ERROR_EXPANDING error. The flow
 * depends on the manager setting its static playlist before it broadcasts.
 */
package com.ZalvoTro.NancyAjram;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handle messages from the playlist manager in the Audio119509 activity
 *
 */
public class Audio119509_PlaylistManagerReceiver extends BroadcastReceiver
{
    /**
     * Every branch reads and changes the screen through this reference; it is set once in the
     * constructor.
     */
    final Audio119509 owner;

    public Audio119509_PlaylistManagerReceiver(Audio119509 owner) {
        this.owner = owner;
    }

    @Override public void onReceive(Context context, Intent intent) {

        // Set the playlist, if found
        String action = intent.getAction();
        // The action strings are written out in full and must equal the manager's BROADCAST_
        // constants.
        if ("com.ZalvoTro.NancyAjram.Audio119509.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Computed before owner.playlist is replaced, so it compares the service with the old
            // playlist; it is also true when the service has no playlist.
            final boolean shouldUpdateService = owner.audioService != null &&
                                            (owner.audioService.getPlaylist() == null ||
                                            owner.audioService.getPlaylist().
                                                isSamePlaylist(owner.playlist));
            // The modes are read before the swap, so the loaded list takes the stored shuffle and
            // repeat modes instead of those saved in the file.
            final RepeatMode repeatState = owner.getRepeatMode();
            final PlaylistMode shuffleState = owner.getPlaylistMode();

            // Get the playlist loaded by the playlist manager
            final Playlist loadedPlaylist = Audio119509_PlaylistManager.getCurrentPlaylist();

            // With no current playlist the broadcast changes nothing: the screen's playlist and
            // the service stay as they were.
            if (loadedPlaylist != null) {
                owner.playlist = loadedPlaylist;
                owner.playlist.setRepeatMode(repeatState);
                owner.playlist.setPlaylistMode(shuffleState);
                // The service is synced before the adapter is bound; bindListAdapter may then call
                // playTrack(0) on a fresh start.
                owner.syncServicePlaylist(owner.playlist);
                owner.bindListAdapter(owner.getListView());

                // Update shuffle and repeat indicators
                owner.updateShuffleIndicator(owner.getPlaylistMode());
                owner.updateRepeatIndicator(owner.getRepeatMode());

                // The freshly loaded list is saved again through the manager right away.
                owner.savePlaylist();

                // Assign playlist to music service
                if (shouldUpdateService) {
                    // Skipped when the service plays a different playlist, so loading this
                    // screen's list never takes over that playback.
                    owner.audioService.setPlaylist(owner.playlist);
                    owner.audioService.update();
                }

                // Update seek bar
                owner.updateSeekBar();

                // After a reload the indicator is paused again if the service was left paused on
                // this playlist.
                if (owner.audioService != null &&
                    owner.isPlayingThisPlaylist() &&
                    owner.audioService.getState() ==
                        PlayerState.Paused) {

                    // Pause the progress indicator
                    if (owner.progressController != null) {
                        owner.progressController.startBlinking();
                    }
                }
            }
        }

        // Expand playlist if no saved state
        else if ("com.ZalvoTro.NancyAjram.Audio119509.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // No usable saved playlist, so it is rebuilt from the resource arrays.
            owner.expandPlaylist();
        }

        // Use the expanded playlist
        else if ("com.ZalvoTro.NancyAjram.Audio119509.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Same rule as for a load: the service is compared with the previous owner.playlist
            // before it is replaced.
            final boolean shouldUpdateService = owner.audioService != null &&
                                            (owner.audioService.getPlaylist() == null ||
                                            owner.audioService.getPlaylist().
                                                isSamePlaylist(owner.playlist));
            final RepeatMode repeatState = owner.getRepeatMode();
            final PlaylistMode shuffleState = owner.getPlaylistMode();

            // Get the playlist expanded by the playlist manager
            final Playlist expandedPlaylist = Audio119509_PlaylistManager.getCurrentPlaylist();
            // A null result leaves the current playlist in place, but the spinner below is hidden
            // in every case.
            if (expandedPlaylist != null) {

                // Update the playlist
                owner.playlist = expandedPlaylist;
                owner.playlist.setRepeatMode(repeatState);
                owner.playlist.setPlaylistMode(shuffleState);
                owner.syncServicePlaylist(owner.playlist);
                // Unlike a load, the expanded list is not saved from here; the manager saves it
                // itself when SAVE_AFTER_EXPANDING is set.
                owner.bindListAdapter(owner.getListView());

                // Update shuffle and repeat indicators
                owner.updateShuffleIndicator(owner.getPlaylistMode());
                owner.updateRepeatIndicator(owner.getRepeatMode());

                // Assign playlist to music service
                if (shouldUpdateService) {
                    owner.audioService.setPlaylist(owner.playlist);
                    owner.audioService.update();
                }
            }

            // Hide the refresh indicator
            owner.hideRefreshSpinner();
        }

        // Nothing to do after saving
        else if ("com.ZalvoTro.NancyAjram.Audio119509.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        }

        // Error
        else if ("com.ZalvoTro.NancyAjram.Audio119509.PlaylistManager.broadcast.ERROR".equals(action)) {
            // The name written by the manager's broadcastError from its status at the time of the
            // error.
            final String status = intent.getStringExtra("com.ZalvoTro.NancyAjram.PlaylistManager.extra.STATUS");
            if (status != null) {
                // valueOf throws on unknown status names; only ERROR_EXPANDING hides the spinner,
                // other errors leave it running.
                final PlaylistStatus ps = PlaylistStatus.valueOf(status);

                // Hide the refresh indicator
                switch (ps) {
                    case ERROR_EXPANDING:
                        owner.hideRefreshSpinner();
                        break;

                    default:
                }
            }
        }
    }
}
