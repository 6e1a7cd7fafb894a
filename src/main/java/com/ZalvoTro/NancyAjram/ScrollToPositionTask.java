/*
 * Scrolls the given ScrollView back to the owner's stored trackInfoScrollY, with x fixed at 0.
 */
package com.ZalvoTro.NancyAjram;

import android.widget.ScrollView;

final class ScrollToPositionTask implements Runnable {

    final Audio119509 owner;
    final ScrollView scrollView;

    ScrollToPositionTask(Audio119509 audio119509, ScrollView scrollview) {
        owner = audio119509;
        scrollView = scrollview;
    }

    @Override
    public final void run() {
        scrollView.scrollTo(0, owner.trackInfoScrollY);
    }
}
