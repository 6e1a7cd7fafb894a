/*
 * Compares the name exactly, so "Classic" or null gets the title only; the result is an ActionBar
 * display-options bit mask.
 */
package com.ZalvoTro.NancyAjram;

import android.content.Context;

import com.actionbarsherlock.app.ActionBar;

/** The screens' action bar themes, by name, as action bar display options. */
final class ThemeHelper {
    /** "classic" shows the app icon and the title; other names show the title only. */
    int getTheme(Context context, String name) {
        return "classic".equals(name) ? ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE
                : ActionBar.DISPLAY_SHOW_TITLE;
    }
}
