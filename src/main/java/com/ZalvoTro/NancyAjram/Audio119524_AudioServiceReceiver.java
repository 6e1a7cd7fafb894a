/*
 * Keeps the Audio119524 screen in step with AudioService. State broadcasts drive the buttons, the
 * progress and the blinking time label through activity helpers such as resetProgress,
 * refreshSeekBar and stopBlinking. Position broadcasts move the seek bar, and text or error
 * broadcasts set the title. The state name is parsed so that bad input gives null instead of an
 * exception.
 */
package com.ZalvoTro.NancyAjram;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/**
 * Mirrors AudioService broadcasts in the activity. Every action is ignored unless the service is
 * playing this activity's playlist.
 */
public class Audio119524_AudioServiceReceiver extends BroadcastReceiver
{
	/**
	 * The receiver reads this activity's fields (audioService, seekBar, statusText) directly.
	 */
	final Audio119524 activity;

	public Audio119524_AudioServiceReceiver(Audio119524 activity)
	{
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		
		if (activity.isPlayingPlaylist())
		{
			if ("com.ZalvoTro.NancyAjram.broadcast.STATE_CHANGED".equals(action))
			{
		    	String stateName = intent.getStringExtra("com.ZalvoTro.NancyAjram.extra.STATE");
		    	// A missing or unknown state name gives null and skips the switch, but the adapter
		    	// is still redrawn.
		    	PlayerState state = parseState(stateName);
		    	if (state != null)
				switch (state)
    			{
				// Preparing takes the title from the service when one is bound and shows progress
				// from 0:00.
				case Preparing:
					if (activity.audioService != null)
						activity.setTrackTitle(activity.audioService.getNowPlayingText());
					activity.updatePlayPauseButtons(true);
					activity.stopBlinking();
		    		if (activity.seekBar != null)
						activity.seekBar.setProgress(0);
		    		activity.setCurrentTime("0:00");
					break;
				
				// Stopped hands the bar and the label to resetProgress, where Preparing resets
				// them inline.
				case Stopped:
					activity.resetProgress();
					activity.updatePlayPauseButtons(false);
					activity.stopBlinking();
					// On stop the title is cleared unless it already shows the "no track"
					// placeholder.
					if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track)))
						activity.setTrackTitle("");
					break;
				
				// Playing keeps the position; refreshSeekBar sets the bar from the activity's
				// state.
				case Playing:
					activity.refreshSeekBar();
					activity.updatePlayPauseButtons(true);
					activity.stopBlinking();
					break;
				
				// Paused is the only state that starts the blink.
				case Paused:
					activity.updatePlayPauseButtons(false);
					activity.startBlinking();
					break;
				
				default:
					break;
				}
		    	
				// The cast is needed for notifyDataSetChanged, which BaseAdapter provides.
				BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.ZalvoTro.NancyAjram.broadcast.POSITION_CHANGED".equals(action))
			{
				if (activity.seekBar != null)
				{
					// A missing extra gives 0; formatTime turns the same value into the label
					// text.
					int position = intent.getIntExtra("com.ZalvoTro.NancyAjram.extra.SEEK_POSITION", 0);
					
					activity.seekBar.setProgress(position);
			    	activity.setCurrentTime(Audio119524.formatTime(position));
				}
			}
			else if ("com.ZalvoTro.NancyAjram.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingTextValue = intent.getStringExtra("com.ZalvoTro.NancyAjram.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the "no track" placeholder. While the service is stopped, any
				// other title is blanked instead.
				if (nowPlayingTextValue == null || nowPlayingTextValue.length() == 0)
					nowPlayingTextValue = activity.getString(R.string.no_track);
				else if (activity.audioService != null
						&& activity.audioService.getState() == PlayerState.Stopped
						&& activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track)))
					nowPlayingTextValue = "";
				// Example: null or "" shows no_track; "Song" while the service is Stopped and the
				// title reads "Old" shows ""; in any other case "Song" is shown as sent.
				activity.setTrackTitle(nowPlayingTextValue);
			}
			else if ("com.ZalvoTro.NancyAjram.broadcast.TRACK_CHANGED".equals(action))
			{
				// Track changes need no handling here.
  			}
			else if ("com.ZalvoTro.NancyAjram.broadcast.ERROR".equals(action))
			{
				// A null message keeps the current title; otherwise the error shows until another
				// broadcast sets the title.
				String errorMessage = intent.getStringExtra("com.ZalvoTro.NancyAjram.extra.ERROR_MESSAGE");
	    		if (errorMessage != null)
	     			activity.setTrackTitle(errorMessage);
  			}
		}
	}

	/**
	 * Returns null for missing or unknown names instead of throwing.
	 */
	private static PlayerState parseState(String stateName)
	{
		// Checked first because valueOf throws NullPointerException for null, which the catch
		// below does not handle.
		if (stateName == null)
			return null;
		try
		{
			// Example: "Paused" gives PlayerState.Paused; "paused" matches no constant, because
			// enum names are case-sensitive, so null is returned.
			return PlayerState.valueOf(stateName);
		}
		catch (IllegalArgumentException e)
		{
			return null;
		}
	}
}
