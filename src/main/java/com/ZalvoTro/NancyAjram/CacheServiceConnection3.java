/*
 * Stores the bound cache service in Audio119524, sets cacheBound, and queues a load of the
 * Audio119524_cache.dat file. On disconnect, cacheBound is cleared before handleCacheDisconnected
 * runs, so that handler already sees the service as unbound.
 */
package com.ZalvoTro.NancyAjram;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection3
implements ServiceConnection {

	final Audio119524 audio;

	CacheServiceConnection3(final Audio119524 audio) {
		this.audio = audio;
	}

	@Override
	public final void onServiceConnected(final ComponentName className, final IBinder serviceBinder) {
		audio.cacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).getService();
		audio.cacheBound = true;

		audio.cacheService.queueLoad("Audio119524_cache.dat");
	}

	@Override
	public final void onServiceDisconnected(final ComponentName className) {
		audio.cacheBound = false;
		audio.handleCacheDisconnected();
	}
}
