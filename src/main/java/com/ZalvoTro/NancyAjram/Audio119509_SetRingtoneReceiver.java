/*
 * Broadcast receiver tied to one Audio119509 activity that tells SetRingtoneService's two result
 * actions apart by comparing the intent's action string.
 */
package com.ZalvoTro.NancyAjram;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handle messages from the ringtone service in the Audio119509 activity
 *
 */
public class Audio119509_SetRingtoneReceiver extends BroadcastReceiver
{
    /**
     * Set once in the constructor; onReceive never reads it, so ringtone results do not reach the
     * activity.
     */
    final Audio119509 owner;

    public Audio119509_SetRingtoneReceiver(Audio119509 owner) {
        this.owner = owner;
    }

    /**
     * Both RINGTONE_SET and ERROR broadcasts arrive here and change nothing in the activity; the
     * receiver only consumes them.
     */
    @Override public void onReceive(Context context, Intent intent) {

        // A null action matches neither constant, because equals is called on the literal.
        String action = intent.getAction();

        // Ringtone set
        if ("com.ZalvoTro.NancyAjram.SetRingtoneService.RINGTONE_SET".equals(action)) {
        }

        // Ringtone error
        else if ("com.ZalvoTro.NancyAjram.SetRingtoneService.ERROR".equals(action)) {
        }
    }
}
