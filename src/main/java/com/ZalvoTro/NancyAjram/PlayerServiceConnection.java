package com.ZalvoTro.NancyAjram;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlayerServiceConnection implements ServiceConnection {

    final Audio119517 owner;

    PlayerServiceConnection(Audio119517 audio119517) {
        owner = audio119517;
    }

    @Override
    public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
        // The binder must be a ServiceBinder, or the cast throws.
        owner.audioService = (AudioService)((ServiceBinder)ibinder).getService();
        owner.bound = true;
        owner.updateSeekBar();
        // With a paused service the time label starts blinking as soon as the activity binds.
        if(owner.audioService.getState() == PlayerState.Paused)
            owner.progressController.startBlinking();
        if(owner.playlist != null && owner.audioService != null) {
            Playlist playlist = owner.audioService.getPlaylist();
            // An empty service playlist is filled from the activity's copy. Otherwise the service's
            // copy of this same playlist replaces the activity's copy and the adapter's list; another
            // screen's playlist is left alone.
            if(playlist == null || playlist.size() == 0) {
                owner.audioService.setPlaylist(owner.playlist);
                owner.audioService.restoreState();
                owner.audioService.loadState(Audio119517.getStatePreferences());
            }
            else if(owner.playlist.isSamePlaylist(playlist)) {
                owner.playlist = playlist;
                owner.audioService.restoreState();
                owner.audioService.loadState(Audio119517.getStatePreferences());
                PlaylistAdapter playlistadapter = (PlaylistAdapter)owner.getListAdapter();
                if(playlistadapter != null)
                    playlistadapter.setPlaylist(playlist);
            }
            // Saved playlist and track state are restored only when pendingInitialSync is set.
            if(owner.pendingInitialSync) {
                owner.savePlaybackState();
                owner.refreshList(owner.getListView());
            }
        }
        owner.updateShuffleIndicator(owner.getPlaylistMode());
        owner.updateRepeatIndicator(owner.getRepeatMode());
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentname) {
        // Only the flag is cleared. audioService keeps its reference.
        owner.bound = false;
    }
}
