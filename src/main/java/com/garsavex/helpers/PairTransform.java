package com.garsavex.helpers;

/**
 * Transforms a source instance into a {@link TwPair}.
 *
 * @param <S> the type of the "source" instance.
 * @param <T> the type of the pair's first element.
 * @param <V> the type of the pair's second element.
 */
public interface PairTransform<S, T, V> {

    /**
     * Builds a pair from one source instance.
     */
    TwPair<T, V> apply(S source);

}
