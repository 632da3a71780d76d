package com.evtenia.ringtonesnun3456;

import java.util.Locale;

/** Formats a time in milliseconds as "m:ss"; an unknown (negative) time shows as "0:00". */
public class TimeFormatter {
    public static String format(int millis) {
        int seconds = Math.max(0, millis) / 1000;
        // Minutes are not carried into hours: 3,725,000 ms gives "62:05".
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
