/*
 * A started-and-bound service that drives one MediaPlayer at a time. onStartCommand turns action
 * intents into play, pause, stop and skip calls. startTrack builds a fresh player and prepares it
 * asynchronously, and the MediaPlayer callbacks then move it to Playing, to the next track, or to
 * a stop. Every state change goes through setState, which mirrors it into the playlist and
 * broadcasts it. Bound screens hand over a playlist with setPlaylist, then call loadState and
 * update or restoreState to line it up with the player.
 */
package com.ZalvoTro.NancyAjram;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the playlist a bound screen hands it, on the start intents the screens send (play with
 * TRACK_INDEX, pause, stop, previous, next), and broadcasts its state, position, now-playing text
 * and errors. An asset track is played from "folder/file" in the assets, any other track from its
 * URL. The playlist's play order (shuffled, or that of its rows) and its repeat mode say what
 * follows the end of a track. The service keeps the playlist's current index and
 * player state up to date.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    private static final String ACTION = "com.ZalvoTro.NancyAjram.audio.action.";
    private static final String BROADCAST = "com.ZalvoTro.NancyAjram.broadcast.";
    private static final String EXTRA = "com.ZalvoTro.NancyAjram.extra.";

    private Playlist playlist;
    /** The track in the player, or the last one; the playlist's current index may have moved on. */
    private AudioItem currentItem;
    /**
     * Null while Stopped, since stop() releases it before the state becomes Stopped. Position,
     * duration and seek only touch it when hasTrack() is true.
     */
    private MediaPlayer player;
    private PlayerState state = PlayerState.Stopped;
    /**
     * Taken from each START intent and echoed in every STATE_CHANGED broadcast. A START without
     * the extra keeps the last value, which starts at 0.
     */
    private int playerType;
    /**
     * Starts true and changes only through setAutoResume.
     */
    private boolean autoResume = true;

    /** The screens bind with the START action; any intent gets the service itself. */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (getPlayAction().equals(action)) {
            playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
            play(intent.getIntExtra(EXTRA + "TRACK_INDEX", -1));
        } else if (getPauseAction().equals(action)) {
            // PAUSE while Preparing or Stopped is ignored, because only a started player can be
            // paused.
            if (state == PlayerState.Playing) {
                player.pause();
                setState(PlayerState.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action)) {
            // When previous() or next() returns false, nothing here changes and the current player
            // keeps going.
            if (playlist != null && playlist.previous())
                startTrack();
        } else if (getNextAction().equals(action)) {
            if (playlist != null && playlist.next(TrackAdvance.MANUAL))
                startTrack();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    /** Resumes the track in the player when it is the one asked for; else plays that track. */
    private void play(int index) {
        // Without a playlist, or with an empty one, a START is dropped.
        if (playlist == null || playlist.size() == 0)
            return;
        // -1: the screen has no current track yet; play from the first.
        if (!playlist.isValidIndex(index))
            index = 0;
        // Compares references: it must be the very same AudioItem object, not merely the same URI.
        // For example, while paused on index 2, a START for index 2 resumes and a START for index
        // 3 restarts at that track. While Playing, a START for the same track changes nothing.
        if (state != PlayerState.Stopped && playlist.getItem(index) == currentItem) {
            if (state == PlayerState.Paused) {
                player.start();
                setState(PlayerState.Playing);
            }
            return;
        }
        playlist.setCurrentIndex(index);
        startTrack();
    }

    /** Plays the playlist's current track from its start. */
    private void startTrack() {
        // The old player is released first, so only one MediaPlayer exists at a time.
        // TRACK_CHANGED and the new title go out before preparation, so the screens show the new
        // track while it loads.
        release();
        currentItem = playlist.getCurrentItem();
        setState(PlayerState.Preparing);
        send(new Intent(BROADCAST + "TRACK_CHANGED"));
        send(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED")
                .putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                // Assets are read under the playlist's folder: folder "album1" and uri "01.mp3"
                // give "album1/01.mp3".
                AssetFileDescriptor fd = getAssets().openFd(playlist.getFolder() + "/" + currentItem.getUri());
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The descriptor may be closed once setDataSource returns, because the player
                // keeps its own duplicate.
                fd.close();
            } else {
                player.setDataSource(currentItem.getUri());
            }
            player.prepareAsync();
        } catch (IOException e) {
            // fail() goes through stop(), which also releases the player just created.
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(PlayerState.Playing);
    }

    /** One repeated track starts again; else the next track plays, or the service stops. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // ONE_TRACK restarts the same player with no TRACK_CHANGED broadcast, since the state
        // never left Playing. Otherwise the end of a track advances with the same MANUAL mode as
        // the NEXT action. When next() returns false, the service stops.
        if (getRepeatMode() == RepeatMode.ONE_TRACK)
            mp.start();
        else if (playlist != null && playlist.next(TrackAdvance.MANUAL))
            startTrack();
        else
            stop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion for it.
        fail();
        return true;
    }

    /** Stops, then sends ERROR, so that the message stays after the screens clear their title on Stopped. */
    private void fail() {
        String title = currentItem.getTitle();
        stop();
        send(new Intent(BROADCAST + "ERROR")
                .putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.unable_to_play, title)));
    }

    private void stop() {
        release();
        setState(PlayerState.Stopped);
        // stopSelf ends only the started state. A screen still bound keeps the service alive until
        // it unbinds.
        stopSelf();
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlayerState newState) {
        state = newState;
        // Only the playlist held now receives the state; a playlist handed over later picks it up
        // in update().
        if (playlist != null)
            playlist.setPlayerState(newState);
        send(new Intent(BROADCAST + "STATE_CHANGED")
                .putExtra(EXTRA + "STATE", newState.name())
                .putExtra(EXTRA + "PLAYER_TYPE", playerType));
    }

    /** To the screens of this app only; their filters carry CATEGORY_DEFAULT. */
    private void send(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * Takes in a playlist just handed over or changed (reloaded, expanded, reshuffled): its current
     * index follows the track in the player, and it carries the player's state.
     */
    public void update() {
        if (playlist == null)
            return;
        // indexOf returns -1 when the track in the player is absent from this playlist, and the
        // playlist's own index is then kept. While Stopped, the index is never moved.
        int index = playlist.indexOf(currentItem);
        if (state != PlayerState.Stopped && index != -1)
            playlist.setCurrentIndex(index);
        playlist.setPlayerState(state);
    }

    /** A screen that has just bound hands its playlist: it is brought in line with the player, as in update(). */
    public void restoreState() {
        update();
    }

    /**
     * Takes the repeat and shuffle modes that the screens keep in their state preferences
     * (prefsName), so that they hold for a playlist handed to a new service too.
     */
    public void loadState(String prefsName) {
        // Stored names go through valueOf. A missing key falls back to the playlist's current
        // mode, so nothing changes when the screens have saved nothing. It does nothing without a
        // playlist, so it must follow setPlaylist.
        SharedPreferences prefs = getSharedPreferences(prefsName, MODE_PRIVATE);
        if (playlist != null) {
            playlist.setRepeatMode(RepeatMode.valueOf(prefs.getString("REPEAT_MODE", playlist.getRepeatMode().name())));
            playlist.setPlaylistMode(PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", playlist.getPlaylistMode().name())));
        }
    }

    public PlayerState getState() {
        return state;
    }

    /** A track is ready in the player: its position and duration are known. */
    public boolean hasTrack() {
        return state == PlayerState.Playing || state == PlayerState.Paused;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /** The track comes from the network, not from the app. */
    public boolean isStreaming() {
        // Also false before any track has been started.
        return currentItem != null && !currentItem.isAsset();
    }

    /** Stopped, and no screen has chosen what plays since the service started: a screen may start its first track. */
    public boolean isIdle() {
        return autoResume && state == PlayerState.Stopped;
    }

    /** The screens set it to false when the user picks a track, pauses, stops or resets one. */
    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The title of the track being played, or the "no track" text when stopped. */
    public String getNowPlayingText() {
        // Outside Stopped, startTrack has set currentItem before the state left Stopped.
        return state == PlayerState.Stopped ? getString(R.string.no_track) : currentItem.getTitle();
    }

    public String getPlayAction() {
        return ACTION + "START";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    /** In milliseconds; -1 when no track is ready. */
    public int getPosition() {
        // Preparing is excluded, because a player that is still preparing has no position or
        // duration to report.
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /** In milliseconds; -1 when no track is ready. */
    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (hasTrack()) {
            player.seekTo(position);
            // POSITION_CHANGED is sent only when the seek reached the player. The position is
            // passed on as given, unclamped.
            send(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", position));
        }
    }

    /** The modes are the playlist's; without a playlist they are OFF and SEQUENTIAL. */
    public RepeatMode getRepeatMode() {
        // onCompletion relies on this default, so with no playlist a finished track is never
        // repeated.
        return playlist != null ? playlist.getRepeatMode() : RepeatMode.OFF;
    }

    public void setRepeatMode(RepeatMode repeatMode) {
        if (playlist != null)
            playlist.setRepeatMode(repeatMode);
    }

    public PlaylistMode getPlaylistMode() {
        return playlist != null ? playlist.getPlaylistMode() : PlaylistMode.SEQUENTIAL;
    }
}
