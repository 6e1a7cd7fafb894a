/*
 * Binds the owner activity to the audio cache service. On connect it stores the service, marks it
 * bound and queues the load of the cache file; on disconnect it clears both.
 */
package com.ZalvoTro.NancyAjram;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection2 implements ServiceConnection {

    final Audio119517 owner;

    CacheServiceConnection2(Audio119517 audio119517) {
        owner = audio119517;
    }

    @Override
    public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
        // cacheBound is set before queueLoad, which is given the fixed name
        // "Audio119517_cache.dat".
        owner.audioCacheService = (AudioCacheService)((ServiceBinder)ibinder).getService();
        owner.cacheBound = true;
        owner.audioCacheService.queueLoad("Audio119517_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentname) {
        // Clearing the reference matters because PlaylistCacheRefreshTask checks audioCacheService
        // for null and then skips all cache work.
        owner.cacheBound = false;
        owner.audioCacheService = null;
    }
}
