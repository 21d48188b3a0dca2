/*
 * Turns a position in milliseconds into minutes-and-seconds text.
 */
package com.tordenor.kitkatsukhmansong;

import java.util.Locale;

/** Formats a play position for the time views. */
final class TimeFormatter {
    private TimeFormatter() {
    }

    /** "m:ss", e.g. 61000 ms gives "1:01"; minutes go on past 59 ("75:00"). */
    static String format(int ms) {
        // Negative positions show as 0:00, and partial seconds are dropped, so 1999 ms gives 0:01.
        int seconds = Math.max(ms, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
