/*
 * Wires an Audio119509 to AudioService once it is bound. It stores the service, refreshes the seek
 * bar and starts the time blink if playback is paused. It then reconciles playlists and refreshes
 * the shuffle and repeat indicators. If the service has no playlist, it gets the activity's. If
 * both hold the same playlist, the activity adopts the service's instance. Otherwise the service's
 * playlist stays in place.
 */
package com.ZalvoTro.NancyAjram;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlaybackServiceConnection implements ServiceConnection {
    final Audio119509 owner;
    
    PlaybackServiceConnection(Audio119509 audio119509) {
        owner = audio119509;
    }

    public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
        owner.audioService = (AudioService) ((ServiceBinder) ibinder).getService();
        owner.serviceBound = true;
        owner.updateSeekBar();
        if (owner.audioService.getState() == PlayerState.Paused) {
            owner.progressController.startBlinking();
        }

        if (owner.playlist != null && owner.audioService != null) {
            Playlist servicePlaylist = owner.audioService.getPlaylist();
            // restoreState runs before loadState is given the saved state preferences, in both
            // branches.
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
                owner.audioService.setPlaylist(owner.playlist);
                owner.audioService.restoreState();
                owner.audioService.loadState(Audio119509.getStatePreferences());
            } else if (owner.playlist.isSamePlaylist(servicePlaylist)) {
                // Adopting the service's instance keeps the activity, its list adapter and the
                // service on one Playlist object.
                owner.playlist = servicePlaylist;
                owner.audioService.restoreState();
                owner.audioService.loadState(Audio119509.getStatePreferences());
                PlaylistAdapter adapter = (PlaylistAdapter) owner.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(servicePlaylist);
                }
            }
            if (owner.needsSync) {
                owner.savePosition();
                owner.bindListAdapter(owner.getListView());
            }
        }
        owner.updateShuffleIndicator(owner.getPlaylistMode());
        owner.updateRepeatIndicator(owner.getRepeatMode());
    }

    public final void onServiceDisconnected(ComponentName componentname) {
        owner.serviceBound = false;
    }
}
