/*
 * Receiver bound to Audio119524 that sorts SetRingtoneService broadcasts into a success case and
 * an error case.
 */
package com.ZalvoTro.NancyAjram;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered in onStart for SetRingtoneService's result and error broadcasts, and unregistered in
 * onStop.
 */
public class Audio119524_SetRingtoneReceiver extends BroadcastReceiver
{
	/**
	 * Set once in the constructor; neither branch uses it.
	 */
	final Audio119524 activity;

	public Audio119524_SetRingtoneReceiver(Audio119524 activity)
	{
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// A null action matches neither constant and falls through.
		String action = intent.getAction();
		
		if ("com.ZalvoTro.NancyAjram.SetRingtoneService.RINGTONE_SET".equals(action))
		{
			
		}
		else if ("com.ZalvoTro.NancyAjram.SetRingtoneService.ERROR".equals(action))
		{
			
		}
	}
}
