/*
 * Lower-cases the query once, then checks each item's two strings against it and copies the
 * matches into a new list.
 */
package com.garsavex.helpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Filters items by a search query: an item matches when its filter string or its secondary filter
 * string contains the query, ignoring case.
 */
public final class FilterHelper {

    /**
     * An item that can be found by a search query.
     */
    public interface Filterable {
        String getFilterString();

        /**
         * A second text to match, e.g. keywords; null when there is none.
         */
        String getSecondaryFilterString();
    }

    private FilterHelper() {
    }

    /**
     * Keeps the order of the list. An empty or null query matches every item.
     */
    public static <T extends Filterable> List<T> filterList(List<T> items, String query) {
        // The query is trimmed, and a null query becomes empty. Since every string contains the
        // empty string, such a query keeps every item except those whose two filter strings are
        // both null.
        final String needle = query == null ? "" : query.trim().toLowerCase(Locale.getDefault());
        final List<T> result = new ArrayList<>();
        for (T item : items) {
            if (contains(item.getFilterString(), needle) || contains(item.getSecondaryFilterString(), needle)) {
                result.add(item);
            }
        }
        return result;
    }

    private static boolean contains(String text, String needle) {
        // A null text never matches. Both sides are lower-cased in the default locale, so matching
        // follows that locale's case rules, for example the Turkish dotted I.
        return text != null && text.toLowerCase(Locale.getDefault()).contains(needle);
    }
}
