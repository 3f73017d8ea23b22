/*
 * Resolves Java-style backslash escapes in a string through a single shared instance. unescape
 * finds the first backslash and, if there is one, hands the string to unescapeFrom. unescapeFrom
 * copies literal runs, decodes each escape and jumps to the next backslash until none is left. A
 * string with no backslash comes back as the same object.
 */
package com.elnevia;

public final class Unescaper implements FunctionMarker {

    public static final Unescaper INSTANCE;

    static {
        INSTANCE = new Unescaper();
    }

    private Unescaper() {
    }

    // Resolves backslash escapes (quotes, backslash, b, f, n, r, t and up to three octal digits)
    private static String unescapeFrom(int start, int backslash, String input, boolean octalRefused, int length, StringBuilder builder) {
        int found = start;
        int index = backslash;
        while (true) {
            if (index < 0) {
                break;
            }
            if (index > found) {
                // Copies the literal text between the previous escape and this backslash.
                builder.append(input, found, index);
            }
            int index2 = index + 1;
            if (index2 >= length) {
                // A backslash as the last character has nothing to escape and is rejected.
                throw new IllegalEscapeException(input, index);
            }
            char c = input.charAt(index2);
            if (c != '\"') {
                if (c != '\'') {
                    if (c != '\\') {
                        if (c != 'b') {
                            if (c != 'f') {
                                if (c != 'n') {
                                    if (c != 'r') {
                                        if (c != 't') {
                                            if (!('0' <= c && c <= '7')) {
                                                // Any other escaped character, such as u or x, is
                                                // rejected.
                                                throw new IllegalEscapeException(input, index);
                                            }
                                            if (octalRefused) {
                                                throw new IllegalEscapeException(input, index);
                                            }
                                            char firstDigit = input.charAt(index2);
                                            int octalValue = firstDigit - '0';
                                            index2++;
                                            if (index2 < length) {
                                                if ('0' <= input.charAt(index2)) {
                                                    if (input.charAt(index2) <= '7') {
                                                        // Same as octalValue * 8 plus the digit.
                                                        octalValue = ((octalValue << 3) + input.charAt(index2)) - '0';
                                                        index2++;
                                                        // A third digit is taken only after a first digit of
                                                        // 0 to 3, which keeps the value at or below octal
                                                        // 377, that is 255. For example, "\101" gives 65,
                                                        // 'A', but "\400" gives 32, a space, followed by a
                                                        // literal '0'.
                                                        if (index2 < length && firstDigit <= '3') {
                                                            if ('0' <= input.charAt(index2)) {
                                                                if (input.charAt(index2) <= '7') {
                                                                    octalValue = ((octalValue << 3) + input.charAt(index2)) - '0';
                                                                    index2++;
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                            // Steps back onto the last digit so that, as with the
                                            // one-character escapes, index2 names the last
                                            // consumed character and found becomes the next one.
                                            index2--;
                                            c = (char) octalValue;
                                        } else {
                                            c = '\t';
                                        }
                                    } else {
                                        c = '\r';
                                    }
                                } else {
                                    c = '\n';
                                }
                            } else {
                                c = '\f';
                            }
                        } else {
                            c = '\b';
                        }
                    } else {
                        c = '\\';
                    }
                } else {
                    c = '\'';
                }
            } else {
                c = '\"';
            }
            builder.append(c);
            found = index2 + 1;
            // 92 is the backslash character.
            index = input.indexOf(92, found);
        }
        if (found < length) {
            // Copies the text after the last escape.
            builder.append(input, found, length);
        }
        return builder.toString();
    }

    public final String unescape(String str) {
        int length = str.length();
        int backslash = str.indexOf(92);
        if (backslash != -1) {
            // Example: a, backslash, t, b becomes a, tab, b.
            str = unescapeFrom(0, backslash, str, false, length, new StringBuilder());
        }
        return str;
    }
}
