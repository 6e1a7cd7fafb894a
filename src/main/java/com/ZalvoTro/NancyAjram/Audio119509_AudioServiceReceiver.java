/*
 * Turns the audio service's broadcasts into UI changes on the owning Audio119509 screen. onReceive
 * first requires owner.isPlayingThisPlaylist(), then dispatches on the action: STATE_CHANGED maps
 * a PlayerState name to play-button, progress-indicator, time-label and title changes and then
 * refreshes the list adapter; POSITION_CHANGED moves the seek bar and time label;
 * NOW_PLAYING_TEXT_CHANGED and ERROR set the track title. All state lives in the owner's fields,
 * which this receiver reads and sometimes assigns, as with seekBar.
 */
package com.ZalvoTro.NancyAjram;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

/**
 * Handle broadcasts from the audio service in the Audio119509 activity
 *
 */
public class Audio119509_AudioServiceReceiver extends BroadcastReceiver
{
    /**
     * Set once in the constructor; a null owner throws on the first broadcast, since onReceive
     * calls it before anything else.
     */
    final Audio119509 owner;

    public Audio119509_AudioServiceReceiver(Audio119509 owner) {
        this.owner = owner;
    }

    @Override public void onReceive(Context context, Intent intent) {

        // Don't update UI if we aren't in charge
        if (!owner.isPlayingThisPlaylist()) {
            // Broadcasts are dropped while the service is unbound or plays another playlist, so
            // this screen never shows another playlist's progress.
            return;
        }

        // A null action matches none of the branches below, because each test calls equals on the
        // constant.
        String action = intent.getAction();

        // Change play/stop/pause buttons
        if ("com.ZalvoTro.NancyAjram.broadcast.STATE_CHANGED".equals(action)) {

            // Must be a PlayerState name; valueOf throws on null or unknown names.
            final String playerState = intent.getStringExtra("com.ZalvoTro.NancyAjram.extra.STATE");

            // A state that has no case here goes to default, and only the adapter refresh after
            // the switch runs.
            switch (PlayerState.valueOf(playerState)) {

                // A new track resets the time to 0:00 and shows the service's now-playing text.
                case Preparing: // New track
                    // Show the new track title
                    if (owner.audioService != null) {
                        owner.setTrackTitle(owner.audioService.getNowPlayingText());
                    }

                    // updatePlayButtons gets true for Preparing and Playing and false for Stopped
                    // and Paused.
                    owner.updatePlayButtons(true);

                    // Start the progress indicator
                    if (owner.progressController != null && owner.timeCurrentView != null) {
                        // Needs both the controller and the time label; with either missing, the
                        // indicator is left as it is.
                        owner.progressController.stopBlinking();
                        owner.timeCurrentView.setVisibility(View.VISIBLE);
                    }

                    // Reset the timer label and progress bar to zero
                    if (owner.seekBar != null) {
                        // Unlike Stopped, a null seekBar is not looked up again here, so the bar
                        // is left as it was.
                        owner.seekBar.setProgress(0);
                    }

                    // Runs even without a seek bar, so the label shows 0:00 either way.
                    owner.setCurrentTime("0:00");
                    break;

                case Stopped: // Same track, stopped playing
                    // Update progress bar
                    if (owner.seekBar == null) {
                        // Looked up here because onStop may have set the field to null.
                        owner.seekBar = (SeekBar)
                            owner.findViewById(R.id.seekbar);
                    }

                    if (owner.seekBar != null) {
                        owner.seekBar.setProgress(0);
                    }

                    owner.setCurrentTime("0:00");

                    // Update play buttons UI
                    owner.updatePlayButtons(false);

                    // Start the progress indicator
                    if (owner.progressController != null && owner.timeCurrentView != null) {
                        owner.progressController.stopBlinking();
                        owner.timeCurrentView.setVisibility(View.VISIBLE);
                    }

                    // Empty the old track title
                    if (owner.statusText != null &&
                        !owner.statusText.equals(owner.getString(R.string.no_track))) {
                        // The title is blanked unless it already shows the "no track" text, which
                        // is left visible.
                        owner.setTrackTitle("");
                    }
                    break;

                // Unlike Preparing and Stopped, Playing does not reset the bar to zero; it calls
                // updateSeekBar instead.
                case Playing: // Same track, play button pressed

                    // Show the current seek bar and track position
                    owner.updateSeekBar();

                    // Update play buttons
                    owner.updatePlayButtons(true);

                    // Start the progress indicator
                    if (owner.progressController != null && owner.timeCurrentView != null) {
                        owner.progressController.stopBlinking();
                        owner.timeCurrentView.setVisibility(View.VISIBLE);
                    }

                    break;

                case Paused: // Same track, pause button pressed
                    owner.updatePlayButtons(false);
                    if (owner.progressController != null) {
                        // Paused only pauses the indicator; the time label keeps its last value.
                        owner.progressController.startBlinking();
                    }

                    break;

                // Any other PlayerState changes no buttons or labels.
                default:
                    break;
            }

            // Update the playlist in case the current track
            // has changed
            final BaseAdapter adapter = (BaseAdapter) owner.getListAdapter();
            // The list is refreshed after every state change, whatever the state, so its rows
            // reflect the new player state.
            if (adapter != null) {
                // The adapter was cast to BaseAdapter above, so the screen's list adapter must be
                // one, or a ClassCastException is thrown.
                adapter.notifyDataSetChanged();
            }
        }

        // Update SeekBar
        else if ("com.ZalvoTro.NancyAjram.broadcast.POSITION_CHANGED".equals(action)) {
            // Updates only a seek bar already looked up; with none, the time label is skipped too.
            if (owner.seekBar != null) {
                // A missing extra gives 0, so the bar goes to the start and the label shows
                // TimeFormatter.format(0); the bar and the label always get the same value.
                final int seekPosition = intent.getIntExtra("com.ZalvoTro.NancyAjram.extra.SEEK_POSITION", 0);
                owner.seekBar.setProgress(seekPosition);
                owner.setCurrentTime(TimeFormatter.format(seekPosition));
            }
        }

        // Now-playing text changed
        else if ("com.ZalvoTro.NancyAjram.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String nowPlayingText = intent.getStringExtra("com.ZalvoTro.NancyAjram.extra.NOW_PLAYING_TEXT");
            // Empty text shows the "no track" string; while stopped, new text is blanked unless
            // the title already shows "no track".
            if (nowPlayingText == null || nowPlayingText.length() == 0) {
                nowPlayingText = owner.getString(R.string.no_track);
            } else if (owner.audioService != null &&
                owner.audioService.getState() == PlayerState.Stopped &&
                owner.statusText != null &&
                !owner.statusText.equals(owner.getString(R.string.no_track))) {
                // Only reached with non-empty text; while stopped, a title other than no_track is
                // blanked, which matches the blank set by the Stopped case.
                nowPlayingText = "";
            }

            owner.setTrackTitle(nowPlayingText);
        }

        // Track changed event
        else if ("com.ZalvoTro.NancyAjram.broadcast.TRACK_CHANGED".equals(action)) {
        }

        // Error event
        else if ("com.ZalvoTro.NancyAjram.broadcast.ERROR".equals(action)) {
            // The error text replaces the track title until the next title update.
            final String message = intent.
                getStringExtra("com.ZalvoTro.NancyAjram.extra.ERROR_MESSAGE");
            if (message != null) {
                // A null message leaves the title unchanged.
                owner.setTrackTitle(message);
            }
        }
    }
}
