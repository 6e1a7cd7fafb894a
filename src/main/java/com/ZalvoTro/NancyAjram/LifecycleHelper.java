/*
 * Every hook is empty except execute. execute runs the LaunchTask synchronously, so the activity
 * has been started by the time execute returns.
 */
package com.ZalvoTro.NancyAjram;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * One hook for each activity callback of the screens. The content layout handed to onCreate is
 * the place where active ActionHandlers would add their views; this app has none active, so the
 * hooks have nothing to do.
 */
final class LifecycleHelper {
    private LifecycleHelper() {
    }

    static void prepare() {
    }

    /**
     * The activity argument is not used, because the task already holds its own activity.
     */
    static void execute(Activity activity, LaunchTask task) {
        task.run();
    }

    static void onCreate(Activity activity, LinearLayout contentLayout) {
    }

    static void onStart(Activity activity) {
    }

    static void onResume(Activity activity) {
    }

    static void onPause(Activity activity) {
    }

    static void onStop(Activity activity) {
    }

    static void onDestroy(Activity activity) {
    }

    static void onRestart() {
    }

    static void onBackPressed(Activity activity) {
    }
}
