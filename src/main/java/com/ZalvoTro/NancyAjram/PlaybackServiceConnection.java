package com.ZalvoTro.NancyAjram;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the activity to the playback service and reconciles the two playlists.
 */
final class PlaybackServiceConnection implements ServiceConnection {
    final Audio119509 audio01;
    
    PlaybackServiceConnection(Audio119509 audio119509) {
        audio01 = audio119509;
    }

    public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
        // The cast works only for a binder returned inside the same process.
        audio01.audioService = (AudioService) ((ServiceBinder) ibinder).getService();
        audio01.serviceBound = true;
        audio01.updateSeekBar();
        Audio119509 audio = audio01;
        if (audio01.audioService.getState() == PlayerState.Paused) {
            audio01.progressController.startBlinking();
        }

        if (audio01.playlist != null && audio01.audioService != null) {
            Playlist playlist1 = audio01.audioService.getPlaylist();
            // An empty service takes over the activity's playlist.
            if (playlist1 == null || playlist1.size() == 0) {
                audio01.audioService.setPlaylist(audio01.playlist);
                audio01.audioService.restoreState();
                audio01.audioService.loadState(Audio119509.getStatePreferences());
            } else if (audio01.playlist.isSamePlaylist(playlist1)) {
                audio01.playlist = playlist1;
                audio01.audioService.restoreState();
                audio01.audioService.loadState(Audio119509.getStatePreferences());
                Audio119509 audio119509 = audio01;
                Audio119509.getStatePreferences();
                PlaylistAdapter arrayadapter1 = (PlaylistAdapter) audio01.getListAdapter();
                if (arrayadapter1 != null) {
                    arrayadapter1.setPlaylist(playlist1);
                }
            }
            Audio119509 audio1 = audio01;
            Audio119509.getStatePreferences();
            // Pending sync runs only after the playlists are reconciled.
            if (audio01.needsSync) {
                audio01.savePosition();
                audio01.bindListAdapter(audio01.getListView());
            }
        }
        audio01.updateShuffleIndicator(audio01.getPlaylistMode());
        audio01.updateRepeatIndicator(audio01.getRepeatMode());
    }

    public final void onServiceDisconnected(ComponentName componentname) {
        // Only the flag is cleared; audioService still points at the old service.
        audio01.serviceBound = false;
    }
}
