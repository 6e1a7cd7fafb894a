/*
 * Store-link helpers: a device-maker check, a Play-to-Amazon path mapping, fixed answers for an
 * alternate store, and openLink, which falls back to a second URI when no app handles the first.
 */
package com.ZalvoTro.NancyAjram;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

/**
 * Opens store links for Market91896 and Market91898.
 */
final class MarketHelper {
    private MarketHelper() {
    }

    static boolean isAmazonDevice() {
        // Build.MANUFACTURER is compared ignoring case, so "amazon" also matches.
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * Maps a Play link such as "details?id=pkg" to the Amazon form "android?p=pkg";
     * "" when there is none.
     */
    static String getAmazonId(String playPath) {
        // 11 is the length of "details?id=", so "details?id=com.x" becomes "android?p=com.x".
        return playPath.startsWith("details?id=") ? "android?p=" + playPath.substring(11) : "";
    }

    /** This build is for Google Play, not for another store. */
    static boolean isAlternateStore() {
        return false;
    }

    static String getAlternateStoreId(Context context, String playPath) {
        // Always null, matching isAlternateStore's false.
        return null;
    }

    /** Views uri, or fallbackUri when no installed app takes uri. */
    static void openLink(Context context, String uri, String fallbackUri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // FLAG_ACTIVITY_NEW_TASK is needed because the context passed in may not be an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            intent.setData(Uri.parse(fallbackUri));
        }
        context.startActivity(intent);
    }
}
