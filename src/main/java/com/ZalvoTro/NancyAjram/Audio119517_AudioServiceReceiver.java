/*
 * Turns AudioService broadcasts into updates on the Audio119517 screen. Playback state sets the
 * play/pause buttons, the seek bar, the time label and its blinking; position broadcasts move the
 * seek bar; text and error broadcasts replace the track title. The receiver reads and writes the
 * activity's fields directly (audioService, seekBar, progressController, currentTimeView,
 * statusText) and null-checks each before use. Each state change ends by redrawing the list.
 */
package com.ZalvoTro.NancyAjram;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

/**
 * Calls methods on Audio119517 in response to changes in the state of the AudioService.
 */
public class Audio119517_AudioServiceReceiver extends BroadcastReceiver {


    /** The activity to call methods on. */
    final Audio119517 activity;

    /**
     * Create a new BroadcastReceiver for receiving messages from AudioService.
     * @param activity the activity to call methods on
     */
    public Audio119517_AudioServiceReceiver(Audio119517 activity) {
        super();
        // Final, so the receiver stays bound to one activity whose fields it changes directly.
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {


        // A null action fails every equals test below, so such an intent changes nothing.
        String action = intent.getAction();
        // Every broadcast is ignored unless the service holds this activity's playlist.
        if (this.activity.isPlayingPlaylist()) {
            if ("com.ZalvoTro.NancyAjram.broadcast.STATE_CHANGED".equals(action)) {
                // The extra holds a PlayerState constant name, turned back into the enum below.
                String state = intent.getStringExtra("com.ZalvoTro.NancyAjram.extra.STATE");
                // valueOf throws NullPointerException for a missing state extra and
                // IllegalArgumentException for an unknown name.
                PlayerState playerState = PlayerState.valueOf(state);
                switch (playerState) {
                // Preparing resets the display for a new track: the title comes from the service,
                // the buttons are updated as for Playing, the bar goes to 0 and the label to 0:00.
                case Preparing:
                    // With no service bound, Preparing keeps the old title.
                    if (this.activity.audioService != null)
                        this.activity.setTrackTitle(this.activity.audioService.getNowPlayingText());

                    // Update the play and pause buttons.
                    this.activity.updatePlayPauseButtons(true);
                    // The time label blinks only while paused. Every other state stops the blink
                    // and makes the label visible.
                    if (this.activity.progressController != null && this.activity.currentTimeView != null) {
                        this.activity.progressController.stopBlinking();
                        this.activity.currentTimeView.setVisibility(View.VISIBLE);
                    }

                    if (this.activity.seekBar != null)
                        this.activity.seekBar.setProgress(0);

                    // Set even when the seek bar is missing, so the label does not keep an old
                    // time.
                    this.activity.setCurrentTime("0:00");

                    break;

                // Stopped is the only state that looks the seek bar up with findViewById when the
                // field is null, and it stores the result in the activity for later broadcasts.
                case Stopped:
                    if (this.activity.seekBar == null)
                        this.activity.seekBar = (SeekBar)this.activity.findViewById(R.id.seekbar);

                    if (this.activity.seekBar != null)
                        this.activity.seekBar.setProgress(0);

                    this.activity.setCurrentTime("0:00");
                    this.activity.updatePlayPauseButtons(false);
                    if (this.activity.progressController != null && this.activity.currentTimeView != null) {
                        this.activity.progressController.stopBlinking();
                        this.activity.currentTimeView.setVisibility(View.VISIBLE);
                    }

                    // A stopped track clears the title, unless the title is the no_track
                    // placeholder.
                    if (this.activity.statusText != null && !this.activity.statusText.equals(this.activity.getString(R.string.no_track))) {
                        this.activity.setTrackTitle("");
                    }

                    break;

                // Playing does not reset the position; updateSeekBar sets the bar from the
                // activity's own state instead.
                case Playing: {
                    this.activity.updateSeekBar();
                    this.activity.updatePlayPauseButtons(true);

                    if (this.activity.progressController != null && this.activity.currentTimeView != null) {
                        this.activity.progressController.stopBlinking();
                        this.activity.currentTimeView.setVisibility(View.VISIBLE);
                    }
                }

                    break;

                // Paused touches neither the seek bar nor currentTimeView; it switches the buttons
                // and starts the blink, which a later Preparing, Stopped or Playing broadcast
                // stops.
                case Paused:
                    this.activity.updatePlayPauseButtons(false);
                    if (this.activity.progressController != null)
                        this.activity.progressController.startBlinking();

                    break;

                // Any other PlayerState constant changes no view, but the list is still redrawn
                // below.
                default:
                    break;
                }

                // The list is redrawn after every state change so the row indicators follow
                // playback.
                BaseAdapter adapter = (BaseAdapter)this.activity.getListAdapter();
                // The cast is needed because notifyDataSetChanged belongs to BaseAdapter; a null
                // adapter skips the redraw.
                if (adapter != null)
                    adapter.notifyDataSetChanged();

            } else if ("com.ZalvoTro.NancyAjram.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped while the seek bar is null; unlike Stopped, this
                // branch does not look the bar up.
                if (this.activity.seekBar != null) {
                    // Without the extra the position reads as 0. The bar and the label are both
                    // set from this one value, so they stay in step.
                    int newPosition = intent.getIntExtra("com.ZalvoTro.NancyAjram.extra.SEEK_POSITION", 0);
                    this.activity.seekBar.setProgress(newPosition);
                    this.activity.setCurrentTime(TimeFormatter.format(newPosition));
                }

            } else if ("com.ZalvoTro.NancyAjram.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newStatus = intent.getStringExtra("com.ZalvoTro.NancyAjram.extra.NOW_PLAYING_TEXT");
                if (newStatus != null && newStatus.length() != 0) {
                    // While stopped with a real title showing, new text is blanked. Empty or
                    // missing text becomes the no_track placeholder.
                    if (this.activity.audioService != null && this.activity.audioService.getState() == PlayerState.Stopped && this.activity.statusText != null && !this.activity.statusText.equals(this.activity.getString(R.string.no_track)))
                        newStatus = "";
                } else {
                    newStatus = this.activity.getString(R.string.no_track);
                }

                // With audioService null the Stopped check cannot apply, so any non-empty text is
                // shown as sent.
                this.activity.setTrackTitle(newStatus);
            } else if ("com.ZalvoTro.NancyAjram.broadcast.TRACK_CHANGED".equals(action)) {


            } else if ("com.ZalvoTro.NancyAjram.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.ZalvoTro.NancyAjram.extra.ERROR_MESSAGE");
                // A missing message leaves the title unchanged.
                if (error != null) {
                    // The error takes the title's place until a later Preparing, Stopped or text
                    // broadcast sets it again.
                    this.activity.setTrackTitle(error);
                }
            }
        }

    }
}
