/*
 * Returns the default-locale pattern string for a date, time or date-time style pair given as
 * small integers.
 */
package com.ralbelio.common;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public final class DateTimeFormatter {
    /**
     * Returns "" when the platform format is not a SimpleDateFormat, since only that class exposes
     * a pattern.
     */
    public static String GetPattern(int dateStyle, int timeStyle) {
        DateFormat formatter = GetDateFormat(dateStyle, timeStyle);
        if (!(formatter instanceof SimpleDateFormat)) {
            return "";
        }

        return ((SimpleDateFormat) formatter).toPattern();
    }


    private static DateFormat GetDateFormat(int dateStyle, int timeStyle) {
        // A dateStyle of 0 selects time only and is checked first; a timeStyle of 0 selects date
        // only. Example: (0, 0) gives a FULL time format, because ConvertStyle maps 0 to FULL.
        if (dateStyle == 0) {
            return DateFormat.getTimeInstance(ConvertStyle(timeStyle));
        } else if (timeStyle == 0) {
            return DateFormat.getDateInstance(ConvertStyle(dateStyle));
        } else {
            return DateFormat.getDateTimeInstance(ConvertStyle(dateStyle), ConvertStyle(timeStyle));
        }
    }

    /**
     * Any value other than 1 to 3, including 0 and negative numbers, falls back to FULL.
     */
    private static int ConvertStyle(int value) {
        switch (value) {
            case 1:
                return DateFormat.SHORT;
            case 2:
                return DateFormat.MEDIUM;
            case 3:
                return DateFormat.LONG;
            default:
                return DateFormat.FULL;
        }
    }
}
