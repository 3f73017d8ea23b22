/*
 * Checks the locale defaults of DistanceFormatter: the US formatter picks imperial units and cuts
 * off decimals rather than rounding, and the German one uses metres and kilometres the same way.
 */
package com.garsavex.helpers;

import static org.junit.Assert.assertEquals;

import java.util.Locale;
import org.junit.Test;

public class DistanceFormatterTest {

    @Test
    public void usUsesTheLargestReachedImperialThresholdAndTruncates() {
        DistanceFormatter us = DistanceFormatter.getDefaultForLocale(Locale.US);
        // 500 ft is below 0.25 mi but reaches 10 yd: 166.67 yd shows as 166.
        assertEquals("166 yd", us.format(500, DistanceUnit.FEET));
        // 3 m is 9.84 ft, shown as 9, so the value is cut, not rounded.
        assertEquals("9 ft", us.format(3, DistanceUnit.METERS));
        // 500 m is about 0.31 mi, which reaches the 0.25 mi threshold and shows one decimal.
        assertEquals("0.3 mi", us.format(500, DistanceUnit.METERS));
    }

    @Test
    public void otherCountriesUseMetres() {
        DistanceFormatter de = DistanceFormatter.getDefaultForLocale(Locale.GERMANY);
        // 999.9 m shows 999 and 1590 m shows 1.5 km rather than 1.6, so metres and kilometres are
        // cut too; at 25.4 km the decimal is dropped.
        assertEquals("999 m", de.format(999.9, DistanceUnit.METERS));
        assertEquals("1.5 km", de.format(1590, DistanceUnit.METERS));
        assertEquals("25 km", de.format(25_400, DistanceUnit.METERS));
    }
}
