/*
 * Checks that the time and timestamp parsers in Utils turn valid text into minutes or epoch
 * milliseconds, and that each rejected input gives -1.
 */
package com.melrarex.android.melrarex;

import com.melrarex.android.melrarex.utils.Utils;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class UtilsTest {

    @Test
    public void minutesFromTimeReadsWholeHoursAndMinutesOnly() {
        assertEquals(90, Utils.getMinutesFromTime("1:30"));
        assertEquals(0, Utils.getMinutesFromTime("0:00"));
        assertEquals(1440, Utils.getMinutesFromTime("24:00"));
        // The minutes part is not capped at 59, so "2:75" counts as 120 + 75 = 195.
        assertEquals(195, Utils.getMinutesFromTime("2:75"));
        assertEquals(-1, Utils.getMinutesFromTime(" 1:30"));
        assertEquals(-1, Utils.getMinutesFromTime("1.30"));
        // An hour count too large to parse gives -1 rather than a wrapped number.
        assertEquals(-1, Utils.getMinutesFromTime("99999999999:00"));
    }

    @Test
    public void sinceDateReadsMicrosecondTimestampsInUtc() {
        // Digits past the milliseconds are cut off, not rounded, so .250999 and .250 give the same
        // instant.
        assertEquals(1797501600250L, Utils.getSinceDateInMillis("2026-12-17T10:00:00.250999"));
        assertEquals(1797501600250L, Utils.getSinceDateInMillis("2026-12-17T10:00:00.250"));
        assertEquals(-1, Utils.getSinceDateInMillis("2026-12-17 10:00:00.250999"));
        assertEquals(-1, Utils.getSinceDateInMillis("soon"));
    }
}
