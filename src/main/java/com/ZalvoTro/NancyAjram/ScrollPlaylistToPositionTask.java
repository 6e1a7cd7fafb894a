/*
 * Restores the saved vertical offset trackInfoScrollY on the given ScrollView, keeping the
 * horizontal offset at 0.
 */
package com.ZalvoTro.NancyAjram;

import android.widget.ScrollView;

final class ScrollPlaylistToPositionTask implements Runnable {

    final Audio119517 audioActivity;
    final ScrollView scrollView;

    ScrollPlaylistToPositionTask(Audio119517 audio119517, ScrollView scrollview) {
        audioActivity = audio119517;
        scrollView = scrollview;
    }

    @Override
    public final void run() {
        scrollView.scrollTo(0, audioActivity.trackInfoScrollY);
    }
}
