/*
 * Checks the medium-date and time plug-ins and the static pattern lookup against fixed strings.
 * The JVM default locale and time zone are pinned to US English and UTC before each test and
 * restored after it, so the expected text does not depend on the machine and later tests see the
 * original defaults.
 */
package com.norrino;

import static org.junit.Assert.assertEquals;

import com.norrino.mediumdateformatplugin.MediumDateFormatPlugin;
import com.norrino.timeformatplugin.TimeFormatPlugin;
import com.ralbelio.common.DateTimeFormatter;

import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Dates, times and patterns in the default locale and time zone. */
@RunWith(RobolectricTestRunner.class)
public class FormatPluginsTest {
    /** 2033-05-18 03:33:20 UTC; in milliseconds it is past the int range. */
    private static final int SECONDS = 2000000000;
    /**
     * The defaults as found before each test, put back in restoreLocale.
     */
    private Locale locale;
    private TimeZone zone;

    @Before
    public void pinLocale() {
        locale = Locale.getDefault();
        zone = TimeZone.getDefault();
        // Every expected string assumes this pinning; in another zone the same instant would give
        // another hour, and in another locale other month names.
        Locale.setDefault(Locale.US);
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
        TimeZone.setDefault(zone);
    }

    /**
     * 2000000000 seconds times 1000 is 2,000,000,000,000 ms, well above Integer.MAX_VALUE
     * (2,147,483,647). Getting "May 18, 2033" back shows the seconds reached a correct date.
     */
    @Test
    public void mediumDateOfAnEpochSecondPastTheIntRangeOfMilliseconds() {
        MediumDateFormatPlugin plugin = new MediumDateFormatPlugin();
        assertEquals("May 18, 2033", plugin.GetDate(SECONDS));
        assertEquals("MMM d, y", plugin.GetPattern());
    }

    @Test
    public void shortAndMediumTimeOfDay() {
        TimeFormatPlugin plugin = new TimeFormatPlugin();
        assertEquals("3:33 AM", plugin.GetTimeShort(SECONDS));
        assertEquals("3:33:20 AM", plugin.GetTimeLong(SECONDS));
    }

    @Test
    public void styleCodesMapShortMediumLongAndFull() {
        // Style codes 1, 2 and 3 give the short, medium and long patterns on both sides. Here the
        // full date pattern is asked for with 7 and the full time pattern with 4.
        assertEquals("M/d/yy, h:mm a", DateTimeFormatter.GetPattern(1, 1));
        assertEquals("MMM d, y, h:mm:ss a", DateTimeFormatter.GetPattern(2, 2));
        assertEquals("MMMM d, y 'at' h:mm:ss a z", DateTimeFormatter.GetPattern(3, 3));
        assertEquals("EEEE, MMMM d, y 'at' h:mm:ss a zzzz", DateTimeFormatter.GetPattern(7, 4));
    }

    @Test
    public void aZeroSideIsOmittedAndBothZeroGiveAFullTime() {
        // A zero code drops its side of the pattern. Zero on both sides does not give an empty
        // pattern; it gives the full time-only pattern with the "zzzz" zone name.
        assertEquals("MMM d, y", DateTimeFormatter.GetPattern(2, 0));
        assertEquals("h:mm a", DateTimeFormatter.GetPattern(0, 1));
        assertEquals("h:mm:ss a zzzz", DateTimeFormatter.GetPattern(0, 0));
    }
}
