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
        Audio119517.getLogTag();
        // A paused service resumes as soon as the activity binds.
        if(owner.audioService.getState() == PlayerState.Paused)
            Audio119517.resumePausedPlayback(owner);
        if(owner.playlist != null && owner.audioService != null) {
            Playlist playlist = owner.audioService.getPlaylist();
            // An empty service playlist is filled from the activity's copy. Otherwise a differing
            // service playlist replaces the activity's copy and the adapter's list.
            if(playlist == null || playlist.size() == 0) {
                owner.audioService.setPlaylist(owner.playlist);
                owner.audioService.syncPlaylist();
                owner.audioService.setStartPosition(Audio119517.getSavedPosition());
            }
            else if(owner.playlist.differsFrom(playlist)) {
                owner.playlist = playlist;
                owner.audioService.syncPlaylist();
                owner.audioService.setStartPosition(Audio119517.getSavedPosition());
                Audio119517.getSavedPosition();
                PlaylistAdapter playlistadapter = (PlaylistAdapter)owner.getListAdapter();
                if(playlistadapter != null)
                    playlistadapter.setPlaylist(playlist);
            }
            Audio119517.getSavedPosition();
            // Saved playlist and track state are restored only when pendingInitialSync is set.
            if(owner.pendingInitialSync) {
                Audio119517.restorePlaylistState(owner);
                Audio119517.restoreTrackState(owner);
            }
        }
        Audio119517.finishServiceSetup(owner);
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentname) {
        // Only the flag is cleared. audioService keeps its reference.
        owner.bound = false;
    }
}
