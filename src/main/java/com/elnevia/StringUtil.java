package com.elnevia;

/**
 * Stands in for the Kotlin runtime's string helpers (StringsKt).
 */
public final class StringUtil {
    public static final StringUtil INSTANCE = new StringUtil();

    private StringUtil() {
    }

    public static char charAt(String text, int index) {
        return text.charAt(index);
    }
}
