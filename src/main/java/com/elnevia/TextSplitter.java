/*
 * Splits text at every occurrence of a literal separator, with no regex. The options return new
 * immutable splitters, and split walks the text with indexOf until no separator is left.
 */
package com.elnevia;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for a splitter utility (Guava Splitter style): splits at a literal separator.
 */
public final class TextSplitter {
    private final String separator;
    private final boolean omitEmpty;
    private final boolean trim;

    private TextSplitter(String separator, boolean omitEmpty, boolean trim) {
        this.separator = separator;
        this.omitEmpty = omitEmpty;
        this.trim = trim;
    }

    public static TextSplitter withSeparator(String separator) {
        return new TextSplitter(separator, false, false);
    }

    public TextSplitter omittingEmpty() {
        return new TextSplitter(separator, true, trim);
    }

    public TextSplitter trimming() {
        return new TextSplitter(separator, omitEmpty, true);
    }

    /**
     * Parts are trimmed first, so a part of only spaces counts as empty.
     */
    public List<String> split(CharSequence text) {
        List<String> parts = new ArrayList<>();
        String s = text.toString();
        int start = 0;
        while (true) {
            int end = s.indexOf(separator, start);
            // With no further separator, the rest of the text is the last part. Text without any
            // separator therefore yields one part, and a trailing separator yields a trailing
            // empty part.
            String part = s.substring(start, end < 0 ? s.length() : end);
            if (trim) {
                part = part.trim();
            }
            // Example: "a, ,b" split at "," with trimming and omitting gives a and b; without
            // omitting it gives a, an empty part and b.
            if (!omitEmpty || !part.isEmpty()) {
                parts.add(part);
            }
            if (end < 0) {
                return parts;
            }
            start = end + separator.length();
        }
    }
}
