/*
 * Gives a fixed answer that analytics stay off.
 */
package com.ZalvoTro.NancyAjram;

final class DialogHelper {
    private DialogHelper() {
    }

    /** The app sends no analytics. */
    static boolean isAnalyticsEnabled() {
        return false;
    }
}
