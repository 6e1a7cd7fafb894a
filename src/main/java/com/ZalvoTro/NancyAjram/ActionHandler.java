/*
 * Abstract contract for content-layout plug-ins: subclasses report whether they are active, their
 * priority, and whether they accept an activity and view, and handle works on a parent ViewGroup
 * with a HandlerContext and returns a boolean.
 */
package com.ZalvoTro.NancyAjram;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * A plug-in that may add to a screen's content layout.
 */
public abstract class ActionHandler {
    protected abstract boolean isActive();

    protected abstract int getPriority();

    protected abstract boolean canHandle(Activity activity, View view);

    public abstract boolean handle(Activity activity, ViewGroup parent, HandlerContext context);
}
