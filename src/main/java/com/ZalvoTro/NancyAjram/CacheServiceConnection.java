/*
 * Tracks the binding to AudioCacheService for an Audio119509. On connect it takes the service from
 * the binder, marks it bound and queues a load of its cache file. On disconnect it clears both.
 */
package com.ZalvoTro.NancyAjram;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection implements ServiceConnection {
    final Audio119509 owner;
    
    CacheServiceConnection(Audio119509 audio119509) {
        owner = audio119509;
    }

    public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
        owner.cacheService = (AudioCacheService) ((ServiceBinder) ibinder).getService();
        owner.cacheBound = true;
        owner.cacheService.queueLoad("Audio119509_cache.dat");
    }

    public final void onServiceDisconnected(ComponentName componentname) {
        owner.cacheBound = false;
        owner.cacheService = null;
    }
}
