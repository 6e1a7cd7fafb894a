/*
 * Broadcast receiver tied to an Audio119509 screen by an owner field; onReceive has an empty body,
 * so every broadcast it gets is dropped.
 */
package com.ZalvoTro.NancyAjram;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Cache service broadcasts are ignored; owner is never set within this class.
 */
public class Audio119509_AudioCacheServiceReceiver extends BroadcastReceiver
{
    /**
     * Package-visible so other code in the package can assign it; nothing here reads it.
     */
    Audio119509 owner;

    @Override public void onReceive(Context context, Intent intent) {
        // Cache service broadcasts need no handling in the activity
    }
}
