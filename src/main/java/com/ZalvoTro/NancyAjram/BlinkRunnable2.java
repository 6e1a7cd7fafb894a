/*
 * Toggles the owner's current-time label between visible and invisible on each run, which makes it
 * blink when the runnable is posted repeatedly.
 */
package com.ZalvoTro.NancyAjram;

import android.view.View;

final class BlinkRunnable2 implements Runnable {

    final Audio119517 owner;

    BlinkRunnable2(Audio119517 audio119517) {
        owner = audio119517;
    }

    @Override
    public final void run() {
        if(owner.currentTimeView != null)
        {
            if(owner.blinkOn)
                owner.currentTimeView.setVisibility(View.VISIBLE);
            else
                owner.currentTimeView.setVisibility(View.INVISIBLE);
            // The flip happens only when the label exists, so a missing view leaves the blink
            // phase unchanged.
            owner.blinkOn = !owner.blinkOn;
        }
    }
}
