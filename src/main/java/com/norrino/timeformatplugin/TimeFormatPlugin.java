/*
 * Formats Unix timestamps given in seconds as times of day in the default locale, in either SHORT
 * or MEDIUM style.
 */
package com.norrino.timeformatplugin;

import android.app.Application;

import java.text.DateFormat;
import java.util.Date;

public class TimeFormatPlugin extends Application {
    public String GetTimeShort(int timeSinceEpochSeconds) {
        // The cast to long comes before the multiply, so seconds times 1000 cannot overflow int.
        long ms = (long)timeSinceEpochSeconds * 1000;
        return DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(ms));
    }

    public String GetTimeLong(int timeSinceEpochSeconds) {
        long ms = (long)timeSinceEpochSeconds * 1000;
        return DateFormat.getTimeInstance(DateFormat.MEDIUM).format(new Date(ms));
    }
}
