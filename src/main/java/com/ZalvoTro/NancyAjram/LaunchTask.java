/*
 * Wraps startActivity in a Runnable, which LifecycleHelper.execute runs at once on the caller's
 * thread.
 */
package com.ZalvoTro.NancyAjram;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts one activity intent from the given activity when run.
 */
final class LaunchTask implements Runnable {
    private final Activity activity;
    private final Intent intent;

    LaunchTask(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    public void run() {
        activity.startActivity(intent);
    }
}
