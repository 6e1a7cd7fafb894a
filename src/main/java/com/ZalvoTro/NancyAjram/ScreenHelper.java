/*
 * UNSPECIFIED leaves the orientation to the system, so turning the device recreates the activity,
 * which must then restore its state.
 */
package com.ZalvoTro.NancyAjram;

import android.app.Activity;
import android.content.pm.ActivityInfo;

/** Sets up a screen after its views are made: it turns with the device (it saves its state for that). */
final class ScreenHelper {
    private ScreenHelper() {
    }

    static void setup(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }
}
