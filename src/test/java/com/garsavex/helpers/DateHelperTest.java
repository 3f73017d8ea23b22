/*
 * Checks that DateHelper's ISO 8601 writer and reader agree, that the reader accepts a UTC time
 * ending in Z, and that a bare date with no time part is refused with a ParseException.
 */
package com.garsavex.helpers;

import static org.junit.Assert.assertEquals;

import java.text.ParseException;
import java.util.Date;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DateHelperTest {

    @Test
    public void iso8601RoundTripsAndReadsUtcSuffix() throws ParseException {
        // 1_700_000_000_000 ms after the epoch is 2023-11-14T22:13:20Z, so both assertions expect
        // the same instant.
        Date date = new Date(1_700_000_000_000L);
        assertEquals(date, DateHelper.fromIso8601(DateHelper.toIso8601(date)));
        assertEquals(date, DateHelper.fromIso8601("2023-11-14T22:13:20Z"));
    }

    @Test(expected = ParseException.class)
    public void tooShortInputIsAParseError() throws ParseException {
        DateHelper.fromIso8601("2023-11-14");
    }
}
