/*
 * Replaces characters of one array in place with entries of its owning decoder's table, either by
 * index through decodeAt or from a boxed index through apply.
 */
package com.elnevia;

public final class CharMapper extends IntLambdaBase implements FunctionMarker {
    private final CharMapDecoder owner;
    private final char[] chars;

    public CharMapper(CharMapDecoder owner, char[] chars) {
        if (owner == null) {
            // Throwing null raises a NullPointerException.
            throw null;
        }
        this.owner = owner;
        this.chars = chars;
    }

    @Override
    public final Object apply(Object obj) {
        decodeAt(TextJoiner.toInt(obj));
        return UnitValue.INSTANCE;
    }

    @Override
    public final void decodeAt(int i) {
        char[] table = this.owner.getTable();
        // Example: a chars[i] of 'A', code 65, becomes table[65].
        chars[i] = table[chars[i]];
    }
}
