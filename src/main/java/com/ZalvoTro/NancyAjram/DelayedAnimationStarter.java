/*
 * Starts an animation on a view when run, holding the view only weakly so a pending run doesn't
 * keep it alive. Nothing happens if the view was collected, the animation is null or the view is
 * GONE.
 */
package com.ZalvoTro.NancyAjram;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

final class DelayedAnimationStarter implements Runnable {
    private final WeakReference viewRef;
    private final Animation animation;

    public DelayedAnimationStarter(View view, Animation animation) {
        viewRef = new WeakReference(view);
        this.animation = animation;
    }

    public final void run() {
        View view = (View) viewRef.get();
        if ((view == null) || (animation == null)) {
            return;
        }
        if (view.getVisibility() == View.GONE) {
            return;
        }
        view.startAnimation(animation);
    }
}
