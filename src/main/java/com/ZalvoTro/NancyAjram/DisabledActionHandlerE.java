/*
 * An ActionHandler that never acts: it reports itself inactive with priority 0, declines every
 * view, and handle returns false without touching its arguments.
 */
package com.ZalvoTro.NancyAjram;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class DisabledActionHandlerE extends ActionHandler {
    @Override
    protected final boolean isActive() {
        return false;
    }

    @Override
    protected final int getPriority() {
        return 0;
    }

    @Override
    protected final boolean canHandle(Activity activity, View view) {
        return false;
    }

    @Override
    public final boolean handle(Activity activity, ViewGroup parent, HandlerContext context) {
        return false;
    }
}
