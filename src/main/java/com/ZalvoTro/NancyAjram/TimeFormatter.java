/*
 * Truncates to whole seconds and never rolls over into hours: 125999 ms gives "2:05" and 3600000
 * ms gives "60:00".
 */
package com.ZalvoTro.NancyAjram;

import java.util.Locale;

/** Formats a playback position or duration in milliseconds as m:ss, like "0:00". */
final class TimeFormatter {
    private TimeFormatter() {
    }

    static String format(int millis) {
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
