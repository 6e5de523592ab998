/*
 * Formats Unix timestamps given in seconds as medium-style dates in the device's default locale,
 * and returns the pattern string that this medium date style uses.
 */
package com.norrino.mediumdateformatplugin;

import android.app.Application;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MediumDateFormatPlugin extends Application {
    public String GetDate(int timeSinceEpochSeconds) {
        // Widening to long before multiplying keeps large inputs from overflowing int, for example
        // 2,000,000,000 seconds times 1000.
        long ms = (long)timeSinceEpochSeconds * 1000;
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(ms));
    }

    public String GetPattern() {
        SimpleDateFormat formatter = (SimpleDateFormat)DateFormat.getDateInstance(DateFormat.MEDIUM);
        return formatter.toPattern();
    }
}
