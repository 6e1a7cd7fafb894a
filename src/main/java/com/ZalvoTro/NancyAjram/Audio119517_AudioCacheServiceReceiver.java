/*
 * No-op receiver for Audio119517 cache service broadcasts; its activity field has no setter here,
 * so it stays null unless assigned from elsewhere in the package.
 */
package com.ZalvoTro.NancyAjram;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver for cache service broadcasts; every intent it gets is ignored.
 */
public class Audio119517_AudioCacheServiceReceiver extends BroadcastReceiver {

	/** The activity this receiver belongs to. */
	Audio119517 activity;

	@Override
	public void onReceive(Context context, Intent intent) {
		// Cache service broadcasts are not acted upon.
	}

}
