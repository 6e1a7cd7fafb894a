package com.ZalvoTro.NancyAjram;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection implements ServiceConnection {
    final Audio119509 audio01;
    
    CacheServiceConnection(Audio119509 audio119509) {
        audio01 = audio119509;
    }

    /**
     * Once the cache service is bound, it queues a load of the activity's cache file.
     */
    public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
        audio01.cacheService = (AudioCacheService) ((ServiceBinder) ibinder).getService();
        audio01.cacheBound = true;
        audio01.cacheService.queueLoad("Audio119509_cache.dat");
        Audio119509 audio = audio01;
        Audio119509.getStatePreferences();
    }

    public final void onServiceDisconnected(ComponentName componentname) {
        // The flag is cleared before the service reference is released.
        audio01.cacheBound = false;
        audio01.cacheService = null;
        Audio119509 audio119509 = audio01;
        Audio119509.getStatePreferences();
    }
}
