/*
 * Both checks share one parser that first requires one or two digits, so signs, spaces and
 * decimals are rejected before any parsing happens.
 */
package com.garsavex.helpers;

/**
 * Tells whether a fact's text value is one that DecorationHelper can draw: a star rating of 0 to 5
 * stars, or a price level of 1 to 4.
 */
public class FilterValuesValidator {

    public static boolean isStarRatingValue(String value) {
        return isIntegerInRange(value, 0, 5);
    }

    public static boolean isPriceLevel(String value) {
        return isIntegerInRange(value, 1, 4);
    }

    private static boolean isIntegerInRange(String value, int min, int max) {
        // The one-or-two-digit pattern keeps parseInt from throwing: "05" passes as 5, while "-1"
        // fails the pattern.
        if (value == null || !value.matches("\\d{1,2}")) {
            return false;
        }
        int number = Integer.parseInt(value);
        return number >= min && number <= max;
    }
}
