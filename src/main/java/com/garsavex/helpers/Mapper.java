package com.garsavex.helpers;

/**
 * A simple object that maps values of one type to another
 *
 * @param <S> the source type
 * @param <T> the target type
 */
public interface Mapper<S, T>
{
    /**
     * Throws NumberFormatException for non-numeric input, including null.
     */
    Mapper<String, Integer> STRING_INTEGER_MAPPER = new Mapper<String, Integer>()
    {
        @Override
        public Integer apply(String input)
        {
            return Integer.parseInt(input);
        }
    };

    /**
     * Maps the specified value.
     *
     * @param wrappedValue the value to map
     *
     * @return mapped value
     */
    T apply(S wrappedValue);
}
