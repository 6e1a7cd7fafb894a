/*
 * Static helpers the screens call to set up their ActionBarSherlock action bar and to handle the
 * menu items they share; nothing here keeps state between calls.
 */
package com.ZalvoTro.NancyAjram;

import android.app.Activity;
import android.content.Context;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

/**
 * The screens' action bar: its theme, its look, and the options-menu items every screen shares.
 * The app has one theme, the manifest's, so applying or updating it changes nothing.
 */
final class ActionBarHelper {
    /** The About dialog's id in every screen's onCreateDialog. */
    private static final int ABOUT_DIALOG = 0;

    /**
     * The private constructor means no instance is ever made; every member is static.
     */
    private ActionBarHelper() {
    }

    /**
     * Reads the theme resource id declared for the application, not any theme an activity sets for
     * itself.
     */
    static int getThemeId(Context context) {
        return context.getApplicationInfo().theme;
    }

    /** displayOptions comes from ThemeHelper.getTheme. */
    static void configureActionBar(ActionBar actionBar, boolean hideLogo, int displayOptions) {
        // Clears only the home bit: with options holding DISPLAY_SHOW_HOME and DISPLAY_SHOW_TITLE
        // and hideLogo true, only DISPLAY_SHOW_TITLE is applied.
        actionBar.setDisplayOptions(hideLogo ? displayOptions & ~ActionBar.DISPLAY_SHOW_HOME : displayOptions);
    }

    static void applyTheme(Activity activity, ActionBar actionBar, int themeId) {
    }

    static void updateTheme(ActionBar actionBar, int themeId) {
    }

    /** The text that stands for the app where no track is named. */
    static String getAppTitle(Context context, int themeId) {
        // themeId is not read; the result is always the app_name string.
        return context.getString(R.string.app_name);
    }

    /** Handles the items no screen handles itself: "help" opens the About dialog. */
    static boolean handleMenuItem(Activity activity, MenuItem item) {
        if (item.getItemId() == R.id.help) {
            activity.showDialog(ABOUT_DIALOG);
            return true;
        }
        // A false result tells the caller to fall back to its own or the default handling.
        return false;
    }
}
