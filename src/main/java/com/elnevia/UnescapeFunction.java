/*
 * Casts its argument to String and returns Unescaper.INSTANCE.unescape of it; non-String arguments
 * raise ClassCastException.
 */
package com.elnevia;

public final class UnescapeFunction extends LambdaBase implements FunctionMarker {

    @Override
    public final Object apply(Object string) {
        String str = (String) string;
        return Unescaper.INSTANCE.unescape(str);
    }

}
