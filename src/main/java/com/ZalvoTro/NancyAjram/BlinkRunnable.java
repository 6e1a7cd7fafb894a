package com.ZalvoTro.NancyAjram;

import android.view.View;

final class BlinkRunnable implements Runnable {
    final Audio119509 owner;
    BlinkRunnable(Audio119509 audio119509) {
        owner = audio119509;
    }

    /**
     * Each run flips the time label between visible and invisible, giving a blink.
     */
    public final void run()
    {
        if (owner.timeCurrentView != null) {
            // blinkOn tracks the next state; it only flips while the view exists.
            if (owner.blinkOn) {
                owner.timeCurrentView.setVisibility(View.VISIBLE);
            } else {
                owner.timeCurrentView.setVisibility(View.INVISIBLE);
            }
            owner.blinkOn = !owner.blinkOn;
        }
    }
}
