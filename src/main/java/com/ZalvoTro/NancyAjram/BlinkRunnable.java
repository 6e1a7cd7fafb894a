package com.ZalvoTro.NancyAjram;

import android.view.View;

final class BlinkRunnable implements Runnable {
    final Audio119509 audio01;
    BlinkRunnable(Audio119509 audio119509) {
        audio01 = audio119509;
    }

    /**
     * Each run flips the time label between visible and invisible, giving a blink.
     */
    public final void run()
    {
        if (audio01.timeCurrentView != null) {
            // pendingRestore tracks the next state; it only flips while the view exists.
            if (audio01.pendingRestore) {
                audio01.timeCurrentView.setVisibility(View.VISIBLE);
            } else {
                audio01.timeCurrentView.setVisibility(View.INVISIBLE);
            }
            audio01.pendingRestore = !audio01.pendingRestore;
        }
    }
}
