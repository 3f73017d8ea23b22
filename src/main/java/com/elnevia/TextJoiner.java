/*
 * Joins items with a fixed separator. Instances are immutable, and skippingNulls returns a new
 * joiner rather than changing this one.
 */
package com.elnevia;

import java.util.Iterator;

/**
 * Stands in for a joiner utility (Guava Joiner style) and the Kotlin runtime's unboxing helper.
 */
public final class TextJoiner {
    private final String separator;
    private final boolean skipNulls;

    private TextJoiner(String separator, boolean skipNulls) {
        this.separator = separator;
        this.skipNulls = skipNulls;
    }

    /**
     * Unboxes a boxed number.
     */
    public static int toInt(Object value) {
        // Throws ClassCastException for a non-number and NullPointerException for null; intValue
        // truncates decimals toward zero.
        return ((Number) value).intValue();
    }

    public static TextJoiner withSeparator(String separator) {
        return new TextJoiner(separator, false);
    }

    public TextJoiner skippingNulls() {
        return new TextJoiner(separator, true);
    }

    /**
     * Appends the parts, the separator between them; null parts are skipped or written as "null".
     */
    public StringBuilder appendTo(StringBuilder builder, Iterator<?> parts) {
        boolean first = true;
        while (parts.hasNext()) {
            Object part = parts.next();
            if (part == null && skipNulls) {
                continue;
            }
            // The separator goes only before parts after the first one written, so skipped nulls
            // leave no double separators. Parts a, null, b with "." give "a.b" when skipping and
            // "a.null.b" otherwise.
            if (!first) {
                builder.append(separator);
            }
            builder.append(part);
            first = false;
        }
        return builder;
    }
}
