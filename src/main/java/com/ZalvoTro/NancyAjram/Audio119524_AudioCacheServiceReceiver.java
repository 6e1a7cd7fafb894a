/*
 * No-op receiver for Audio119524; its activity field is never set or read in this class.
 */
package com.ZalvoTro.NancyAjram;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver whose onReceive returns without reading the intent.
 */
public class Audio119524_AudioCacheServiceReceiver extends BroadcastReceiver
{
	Audio119524 activity;

	@Override
	public void onReceive(Context context, Intent intent)
	{
	}
}
