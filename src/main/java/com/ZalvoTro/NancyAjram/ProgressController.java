/*
 * tick runs blink and reposts itself, so one chain flips the label every 500 ms until stopBlinking
 * removes it. startBlinking removes any pending tick first, so repeated starts never run two
 * chains, and the first flip comes 500 ms after the start.
 */
package com.ZalvoTro.NancyAjram;

import android.os.Handler;

/**
 * Blinks a screen's elapsed-time label while playback is paused: it runs the screen's blink
 * runnable, which flips the label's visibility, every half second until stopped.
 */
public class ProgressController {
    private static final long BLINK_MILLIS = 500;

    /**
     * Handler() binds to the looper of the thread that constructs this object, so the object must
     * be made on the UI thread.
     */
    private final Handler handler = new Handler();
    private final Runnable blink;
    private final Runnable tick = new Runnable() {
        public void run() {
            blink.run();
            handler.postDelayed(this, BLINK_MILLIS);
        }
    };

    public ProgressController(Runnable blink) {
        this.blink = blink;
    }

    public void startBlinking() {
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, BLINK_MILLIS);
    }

    /** The caller then shows the label again itself. */
    public void stopBlinking() {
        handler.removeCallbacks(tick);
    }
}
