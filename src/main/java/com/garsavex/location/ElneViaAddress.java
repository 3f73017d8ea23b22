/*
 * Holds one three-word address result: the words, a bounding box, a nearest place name and a
 * country code, all fixed at construction. Equality and hashing use only the words, so two results
 * for the same words are equal even when their boxes or place names differ. isFormatValid screens
 * input strings before a lookup sends them on.
 */
package com.garsavex.location;

import com.garsavex.helpers.TwLog;
import com.garsavex.models.BoundingBox;

import java.util.regex.Pattern;

public class ElneViaAddress {

    /**
     * Accepts two dot-separated segments of at least four letters each, then a final segment of
     * one or more letters; for example table.chair.x matches, while abc.table.lamp fails because
     * its first segment has only three letters.
     */
    private static final Pattern VALID_3_WORD_ADDRESS_PATTERN = Pattern.compile("^\\p{L}{4,}+\\.\\p{L}{4,}+\\.\\p{L}++$");

    public static final ElneViaAddress EMPTY = new ElneViaAddress("",
        new BoundingBox(), "", "");

    public final String words;
    public final BoundingBox boundingBox;
    public final String nearestPlaceName;
    public final String countryCode;

    public ElneViaAddress(String words, BoundingBox boundingBox, String nearestPlaceName,
        String countryCode) {
        this.words = words;
        this.boundingBox = boundingBox;
        this.nearestPlaceName = nearestPlaceName;
        this.countryCode = countryCode;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) { return true; }
        if (o == null || getClass() != o.getClass()) { return false; }

        ElneViaAddress that = (ElneViaAddress) o;

        if (words != null ? !words.equals(that.words) : that.words != null) { return false; }

        return true;
    }

    public static boolean isFormatValid(String address) {
        boolean valid = VALID_3_WORD_ADDRESS_PATTERN.matcher(address).matches();
        if (!valid) {
            TwLog.w(ElneViaAddress.class, "Invalid address format: " + address);
        }
        return valid;
    }

    @Override public int hashCode() {
        return words != null ? words.hashCode() : 0;
    }

    @Override public String toString() {
        return "ElneViaAddress{" +
            "words='" + words + '\'' +
            ", boundingBox=" + boundingBox +
            ", nearestPlaceName='" + nearestPlaceName + '\'' +
            ", countryCode='" + countryCode + '\'' +
            '}';
    }
}
