/*
 * Broadcast receiver bound to one Audio119517 activity; it tells SetRingtoneService's success and
 * error broadcasts apart by their action strings.
 */
package com.ZalvoTro.NancyAjram;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the status broadcasts of the ringtone being saved.
 */
public class Audio119517_SetRingtoneReceiver extends BroadcastReceiver {
	/** The activity this receiver belongs to. */
	final Audio119517 activity;

	/**
	 * Create a new BroadcastReceiver for receiving messages from SetRingtoneService.
	 * @param activity the activity this receiver belongs to
	 */
	public Audio119517_SetRingtoneReceiver(Audio119517 activity) {
		super();
		// Final and set only here; onReceive never uses it.
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// RINGTONE_SET and ERROR are matched, but neither branch acts, so SetRingtoneService
		// results leave the activity unchanged.
		String action = intent.getAction();
		// Because equals is called on the literal, a null action cannot throw; it matches neither
		// branch.
		if ("com.ZalvoTro.NancyAjram.SetRingtoneService.RINGTONE_SET".equals(action)) {
		} else if ("com.ZalvoTro.NancyAjram.SetRingtoneService.ERROR".equals(action)) {
		}

	}

}
