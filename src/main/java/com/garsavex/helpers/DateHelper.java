/*
 * Formats dates for display and converts dates to and from ISO 8601 text whose offset has a colon,
 * such as +01:00, by adding or removing the colon around the shared SimpleDateFormat.
 */
package com.garsavex.helpers;

import android.annotation.SuppressLint;
import android.content.Context;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DateHelper
{
    @SuppressLint("SimpleDateFormat")
    private static final DateFormat ISO8601 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

    public static String getFormattedDate(Context context, Date date)
    {
        long offset = TimeZone.getDefault().getOffset(date.getTime());

        Date finalDate = new Date(date.getTime() + offset);

        java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);

        return dateFormat.format(finalDate);
    }

    public static String toIso8601(Date date) {
        String formatted = ISO8601.format(date);

        // The pattern writes 19 characters of date and time followed by an offset such as +0100,
        // so index 22 falls between the offset's hours and minutes, giving +01:00.
        return formatted.substring(0, 22) + ":" + formatted.substring(22);
    }

    @SuppressLint("SimpleDateFormat")
    public static Date fromIso8601(String date) throws ParseException {
        // A Z suffix becomes +00:00 so that every input puts the offset colon at index 22 before
        // it is removed; strings shorter than 23 characters become a ParseException.
        date = date.replace("Z", "+00:00");

        try {
            date = date.substring(0, 22) + date.substring(23);  // to get rid of the ":"
        } catch (IndexOutOfBoundsException e) {
            throw new ParseException("Invalid length", 0);
        }

        return ISO8601.parse(date);
    }
}
