/*
 * Static helpers that copy, search, fold, filter, map, group and combine Iterables, arrays, Lists,
 * Collections and Maps, always returning freshly built Lists, Sets, Maps or arrays. Each array
 * overload wraps its array with ArrayIterable.of and delegates to the Iterable overload, so both
 * kinds of input share one loop. List-taking overloads read by index, avoiding an extra copy.
 * Results that are Sets or HashMaps keep no order and collapse duplicates, while List results keep
 * input order.
 */
package com.garsavex.helpers;

import com.garsavex.helpers.filtering.Predicate;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

/**
 * The class is final, and every member shown is static.
 */
public final class CollectionUtils {

    /**
     * Builds a HashMap from TwPair first/second fields; when two pairs share a key, the later
     * pair's value replaces the earlier one.
     */
    public static <S, T> Map<S, T> mapOf(List<TwPair<S, T>> pairs) {
        Map<S, T> ret = new HashMap<>(pairs.size());
        for (TwPair<S, T> pair : pairs) {
            ret.put(pair.first, pair.second);
        }
        return ret;
    }

    /**
     * Copies in iteration order; an empty iterable gives an empty, modifiable list.
     */
    public static <T> List<T> toList(Iterable<T> iterable) {
        List<T> ret = new ArrayList<>();
        for (T elem : iterable) {
            ret.add(elem);
        }
        return ret;
    }

    public static <T> List<T> toList(T[] array) {
        ArrayList<T> ret = new ArrayList<T>();
        Collections.<T>addAll(ret, array);
        return ret;
    }

    /**
     * Duplicates collapse by equals/hashCode, and the result has no defined order.
     */
    public static <T> Set<T> toSet(Iterable<T> iterable) {
        Set<T> ret = new HashSet<>();
        for (T elem : iterable) {
            ret.add(elem);
        }
        return ret;
    }

    public static <T> Set<T> toSet(T[] array) {
        return toSet(ArrayIterable.of(array));
    }

    /**
     * The whole iterable is copied into a list first because its size must be known before the
     * array can be allocated; Array.newInstance creates an array whose runtime component type is
     * t, which is why the unchecked cast to T[] holds.
     */
    @SuppressWarnings("unchecked")
    public static <T> T[] toArray(Iterable<T> iterable, Class<T> t) {
        List<T> list = toList(iterable);
        int size = list.size();
        T [] array = (T[]) Array.newInstance(t, size);
        for (int i = 0; i < size; i++){
            array[i] = list.get(i);
        }
        return array;
    }

    /**
     * The array is sized from collection.size() up front and filled in iteration order, so no
     * intermediate list is needed.
     */
    @SuppressWarnings("unchecked")
    public static <T> T[] toArray(Collection<T> collection, Class<T> t) {
        T[] array = (T[]) Array.newInstance(t, collection.size());
        int i = 0;
        for (T elem : collection) {
            array[i++] = elem;
        }
        return array;
    }

    /**
     * Reads by index instead of copying, so on a list with slow random access each get may cost
     * more than the iterator-based overloads.
     */
    @SuppressWarnings("unchecked")
    public static <T> T[] toArray(List<T> list, Class<T> t) {
        int size = list.size();
        T [] array = (T[]) Array.newInstance(t, size);
        for (int i = 0; i < size; i++) {
            array[i] = list.get(i);
        }
        return array;
    }

    /**
     * Each int is boxed into an Integer, keeping order and duplicates.
     */
    public static List<Integer> intArrayToList(int[] arr) {
        int length = arr.length;
        List<Integer> list = new ArrayList<>(length);
        for (int i = 0; i < length; i++) {
            list.add(arr[i]);
        }
        return list;
    }

    public static Set<Integer> intArrayToSet(int[] arr) {
        int length = arr.length;
        Set<Integer> set = new HashSet<>(length);
        for (int i = 0; i < length; i++) {
            set.add(arr[i]);
        }
        return set;
    }

    /**
     * Alternates elements starting with list1, appending whatever is left of list2 at the end;
     * leftover list1 elements simply stay in place. For [a,b,c] and [1,2,3,4] the result is
     * [a,1,b,2,c,3,4]; for [a,b,c] and [1] it is [a,1,b,c]; if list1 is empty the result is a copy
     * of list2.
     */
    public static <T> List<T> interleave(List<T> list1, List<T> list2) {
        List<T> ret = new ArrayList<>(list1.size() + list2.size());
        ret.addAll(list1);
        // Stepping past the first element positions the cursor so that the first insertion lands
        // after list1's head.
        ListIterator<T> it = ret.listIterator();
        if (it.hasNext()) {
            it.next();
        }
        ListIterator<T> it2 = list2.listIterator();
        // ListIterator.add inserts before the cursor and leaves the cursor after the new element,
        // so the following next() skips over one list1 element before the next insertion.
        while (it2.hasNext() && it.hasNext()) {
            it.add(it2.next());
            it.next();
        }
        // Once list1 is exhausted the cursor is at the end, so these adds append the rest of list2
        // in order.
        while (it2.hasNext()) {
            it.add(it2.next());
        }
        return ret;
    }

    /**
     * Same alternation as the List overload, but it1 is first copied into the result list and it2
     * is only walked forward, so any Iterable works.
     */
    public static <T> List<T> interleave(Iterable<T> it1, Iterable<T> it2) {
        List<T> ret = new ArrayList<>();
        for (T elem : it1) {
            ret.add(elem);
        }
        ListIterator<T> rit = ret.listIterator();
        if (rit.hasNext()) {
            rit.next();
        }
        Iterator<T> it2i = it2.iterator();
        while (it2i.hasNext() && rit.hasNext()) {
            rit.add(it2i.next());
            rit.next();
        }
        while (it2i.hasNext()) {
            rit.add(it2i.next());
        }
        return ret;
    }

    public static <T> List<T> interleave(T[] arr1, T[] arr2) {
        return interleave(ArrayIterable.of(arr1), ArrayIterable.of(arr2));
    }

    /**
     * Returns the zero-based position of the first match, stopping there, or -1 when nothing
     * matches or the iterable is empty.
     */
    public static <T> int indexOfFirst(Iterable<T> iterable, Predicate<T> predicate) {
        int i = 0;
        for (T elem : iterable) {
            if (predicate.apply(elem)) {
                return i;
            }
            i++;
        }
        return -1;
    }

    public static <T> int indexOfFirst(T[] array, Predicate<T> predicate) {
        return indexOfFirst(ArrayIterable.of(array), predicate);
    }

    /**
     * Returns null when nothing matches, which callers cannot tell apart from a matching null
     * element.
     */
    public static <T> T find(Iterable<T> iterable, Predicate<T> predicate) {
        for (T elem : iterable) {
            if (predicate.apply(elem)) {
                return elem;
            }
        }
        return null;
    }

    public static <T> T find(T[] array, Predicate<T> predicate) {
        return find(ArrayIterable.of(array), predicate);
    }

    /**
     * The accumulator receives the element first and the running value second, and its return
     * becomes the next running value; with no elements, initial is returned unchanged.
     */
    public static <T, R> R fold(Iterable<T> iterable, R initial, Accumulator<T, R> accumulator) {
        R ret = initial;
        for (T elem : iterable) {
            ret = accumulator.apply(elem, ret);
        }
        return ret;
    }

    public static <T, R> R fold(T[] array, R initial, Accumulator<T, R> accumulator) {
        return fold(ArrayIterable.of(array), initial, accumulator);
    }

    /**
     * Like fold, but also passes the zero-based position of each element as the first argument.
     */
    public static <T, R> R foldIndexed(Iterable<T> iterable, R initial, IndexedAccumulator<T, R> accumulator) {
        R ret = initial;
        int i = 0;
        for (T elem : iterable) {
            ret = accumulator.apply(i, elem, ret);
            i++;
        }
        return ret;
    }

    public static <T, R> R foldIndexed(T[] array, R initial, IndexedAccumulator<T, R> accumulator) {
        return foldIndexed(ArrayIterable.of(array), initial, accumulator);
    }

    /**
     * Copies the iterable into a list so it can be walked from the last element back to the first;
     * for [1,2,3] the calls are apply(3, initial), then apply(2, …), then apply(1, …).
     */
    public static <T, R> R foldRight(Iterable<T> iterable, R initial, Accumulator<T, R> accumulator) {
        R ret = initial;
        List<T> list = toList(iterable);
        for (int i = list.size() - 1; i >= 0; i--) {
            ret = accumulator.apply(list.get(i), ret);
        }
        return ret;
    }

    public static <T, R> R foldRight(T[] array, R initial, Accumulator<T, R> accumulator) {
        return foldRight(ArrayIterable.of(array), initial, accumulator);
    }

    /**
     * Walks the given list by index from the end, with no copy.
     */
    public static <T, R> R foldRight(List<T> list, R initial, Accumulator<T, R> accumulator) {
        R ret = initial;
        for (int i = list.size() - 1; i >= 0; i--) {
            ret = accumulator.apply(list.get(i), ret);
        }
        return ret;
    }

    /**
     * Indices passed are the original positions counted down, so a three-element input yields 2,
     * 1, 0.
     */
    public static <T, R> R foldRightIndexed(Iterable<T> iterable, R initial, IndexedAccumulator<T, R> accumulator) {
        R ret = initial;
        List<T> list = toList(iterable);
        for (int i = list.size() - 1; i >= 0; i--) {
            ret = accumulator.apply(i, list.get(i), ret);
        }
        return ret;
    }

    public static <T, R> R foldRightIndexed(T[] array, R initial, IndexedAccumulator<T, R> accumulator) {
        return foldRightIndexed(ArrayIterable.of(array), initial, accumulator);
    }

    public static <T, R> R foldRightIndexed(List<T> list, R initial, IndexedAccumulator<T, R> accumulator) {
        R ret = initial;
        for (int i = list.size() - 1; i >= 0; i--) {
            ret = accumulator.apply(i, list.get(i), ret);
        }
        return ret;
    }

    /**
     * Unlike find, scans the whole input and keeps the last match, returning null if none.
     */
    public static <T> T findLast(Iterable<T> iterable, Predicate<T> predicate) {
        T ret = null;
        for (T elem : iterable) {
            if (predicate.apply(elem)) {
                ret = elem;
            }
        }
        return ret;
    }

    public static <T> T findLast(T[] array, Predicate<T> predicate) {
        return findLast(ArrayIterable.of(array), predicate);
    }

    /**
     * Class.isInstance is false for null, so null elements are never returned as a match; the
     * first element of type cls (or a subtype) wins.
     */
    public static <T> T findIsInstance(Iterable<?> iterable, Class<T> cls) {
        for (Object elem : iterable) {
            if (cls.isInstance(elem)) {
                return cls.cast(elem);
            }
        }
        return null;
    }

    public static <T> T findIsInstance(T[] array, Class<T> cls) {
        return findIsInstance(ArrayIterable.of(array), cls);
    }

    public static <T> List<T> filter(Iterable<T> iterable, Predicate<T> predicate) {
        List<T> ret = new ArrayList<>();
        for (T elem : iterable) {
            if (predicate.apply(elem)) {
                ret.add(elem);
            }
        }
        return ret;
    }

    /**
     * The predicate sees only keys; every kept entry keeps its original value.
     */
    public static <S, T> Map<S, T> filter(Map<S, T> map, Predicate<S> p) {
        Map<S, T> ret = new HashMap<>(map.size());
        for (Map.Entry<S, T> entry : map.entrySet()) {
            if (p.apply(entry.getKey())) {
                ret.put(entry.getKey(), entry.getValue());
            }
        }
        return ret;
    }

    public static <T> List<T> filter(T[] array, Predicate<T> predicate) {
        return filter(ArrayIterable.of(array), predicate);
    }

    /**
     * Keeps order and casts each kept element through cls; null elements are dropped because
     * isInstance rejects them.
     */
    public static <T> List<T> filterIsInstance(Iterable<?> iterable, Class<T> cls) {
        List<T> ret = new ArrayList<>();
        for (Object elem : iterable) {
            if (cls.isInstance(elem)) {
                ret.add(cls.cast(elem));
            }
        }
        return ret;
    }

    public static <T> List<T> filterIsInstance(Object[] array, Class<T> cls) {
        return filterIsInstance(ArrayIterable.of(array), cls);
    }

    public static <S, T> List<T> map(Iterable<S> iterable, Mapper<S, T> mapper) {
        List<T> ret = new ArrayList<>();
        for (S elem : iterable) {
            ret.add(mapper.apply(elem));
        }
        return ret;
    }

    public static <S, T> List<T> map(S[] array, Mapper<S, T> mapper) {
        return map(ArrayIterable.of(array), mapper);
    }

    /**
     * Results equal to one already added collapse into one entry.
     */
    public static <S, T> Set<T> mapUnique(Iterable<S> iterable, Mapper<S, T> mapper) {
        Set<T> ret = new HashSet<>();
        for (S elem : iterable) {
            ret.add(mapper.apply(elem));
        }
        return ret;
    }

    public static <S, T> Set<T> mapUnique(S[] array, Mapper<S, T> mapper) {
        return mapUnique(ArrayIterable.of(array), mapper);
    }

    /**
     * Calls the mapper once per element and drops each null result, keeping the order of the rest.
     */
    public static <S, T> List<T> mapNotNull(Iterable<S> iterable, Mapper<S, T> mapper) {
        List<T> ret = new ArrayList<>();
        for (S elem : iterable) {
            T x = mapper.apply(elem);
            if (x != null) {
                ret.add(x);
            }
        }
        return ret;
    }

    public static <S, T> List<T> mapNotNull(S[] array, Mapper<S, T> mapper) {
        return mapNotNull(ArrayIterable.of(array), mapper);
    }

    public static <S, T> Set<T> mapUniqueNotNull(Iterable<S> iterable, Mapper<S, T> mapper) {
        Set<T> ret = new HashSet<>();
        for (S elem : iterable) {
            T x = mapper.apply(elem);
            if (x != null) {
                ret.add(x);
            }
        }
        return ret;
    }

    public static <S, T> Set<T> mapUniqueNotNull(S[] array, Mapper<S, T> mapper) {
        return mapUniqueNotNull(ArrayIterable.of(array), mapper);
    }

    /**
     * Produces exactly one output per map entry, in the map's entrySet iteration order.
     */
    public static <S, T, U> List<U> flatMap(Map<S, T> map, Mapper<Map.Entry<S, T>, U> mapper) {
        List<U> ret = new ArrayList<>();
        for (Map.Entry<S, T> entry : map.entrySet()) {
            ret.add(mapper.apply(entry));
        }
        return ret;
    }

    /**
     * The initial capacity is the number of map entries, not of elements, and only sets a starting
     * size; values are concatenated in map iteration order.
     */
    public static <S, T> Collection<T> flattenValues(Map<S, ? extends Iterable<T>> map) {
        List<T> ret = new ArrayList<>(map.size());
        for (Iterable<T> elems : map.values()) {
            for (T elem : elems) {
                ret.add(elem);
            }
        }
        return ret;
    }

    public static <S, T> Collection<T> flattenArrayValues(Map<S, T[]> map) {
        List<T> ret = new ArrayList<>(map.size());
        for (T[] elems : map.values()) {
            ret.addAll(Arrays.<T>asList(elems));
        }
        return ret;
    }

    /**
     * When the transform yields the same key twice, the later value overwrites the earlier.
     */
    public static <S, T, U> Map<T, U> associate(Iterable<S> iterable, PairTransform<S, T, U> pair) {
        Map<T, U> ret = new HashMap<>();
        for (S elem : iterable) {
            TwPair<T, U> p = pair.apply(elem);
            ret.put(p.first, p.second);
        }
        return ret;
    }

    public static <S, T, U> Map<T, U> associate(S[] array, PairTransform<S, T, U> pair) {
        return associate(ArrayIterable.of(array), pair);
    }

    /**
     * Elements with equal keys overwrite each other, so only the last element for each key
     * remains.
     */
    public static <S, T> Map<T, S> associateBy(Iterable<S> iterable, KeySelector<S, T> key) {
        Map<T, S> ret = new HashMap<>();
        for (S elem : iterable) {
            ret.put(key.apply(elem), elem);
        }
        return ret;
    }

    public static <S, T> Map<T, S> associateBy(S[] array, KeySelector<S, T> key) {
        return associateBy(ArrayIterable.of(array), key);
    }

    /**
     * A key's list is created the first time that key appears and then appended to, so values
     * under one key keep their input order and duplicates.
     */
    public static <S, T, U> Map<T, List<U>> group(Iterable<S> iterable, PairTransform<S, T, U> pair) {
        Map<T, List<U>> ret = new HashMap<>();
        for (S elem : iterable) {
            TwPair<T, U> p = pair.apply(elem);
            List<U> xs = ret.get(p.first);
            if (xs == null) {
                xs = new ArrayList<>();
                ret.put(p.first, xs);
            }
            xs.add(p.second);
        }
        return ret;
    }

    public static <S, T, U> Map<T, List<U>> group(S[] array, PairTransform<S, T, U> pair) {
        return group(ArrayIterable.of(array), pair);
    }

    /**
     * Same as group, except each key's values go into a HashSet, so repeated values collapse.
     */
    public static <S, T, U> Map<T, Set<U>> groupUnique(Iterable<S> iterable, PairTransform<S, T, U> p) {
        Map<T, Set<U>> ret = new HashMap<>();
        for (S elem : iterable) {
            TwPair<T, U> p2 = p.apply(elem);
            Set<U> xs = ret.get(p2.first);
            if (xs == null) {
                xs = new HashSet<>();
                ret.put(p2.first, xs);
            }
            xs.add(p2.second);
        }
        return ret;
    }

    public static <S, T, U> Map<T, Set<U>> groupUnique(S[] array, PairTransform<S, T, U> p) {
        return groupUnique(ArrayIterable.of(array), p);
    }

    /**
     * Groups whole elements under the key computed for them, keeping input order within each list.
     */
    public static <S, T> Map<T, List<S>> groupBy(Iterable<S> iterable, KeySelector<S, T> key) {
        Map<T, List<S>> ret = new HashMap<>();
        for (S elem : iterable) {
            T k = key.apply(elem);
            List<S> xs = ret.get(k);
            if (xs == null) {
                xs = new ArrayList<S>();
                ret.put(k, xs);
            }
            xs.add(elem);
        }
        return ret;
    }

    public static <S, T> Map<T, List<S>> groupBy(S[] array, KeySelector<S, T> key) {
        return groupBy(ArrayIterable.of(array), key);
    }

    public static <S, T> Map<T, Set<S>> groupUniqueBy(Iterable<S> iterable, KeySelector<S, T> key) {
        Map<T, Set<S>> ret = new HashMap<>();
        for (S elem : iterable) {
            T k = key.apply(elem);
            Set<S> xs = ret.get(k);
            if (xs == null) {
                xs = new HashSet<S>();
                ret.put(k, xs);
            }
            xs.add(elem);
        }
        return ret;
    }

    public static <S, T> Map<T, Set<S>> groupUniqueBy(S[] array, KeySelector<S, T> key) {
        return groupUniqueBy(ArrayIterable.of(array), key);
    }

    /**
     * Both inputs are turned into HashSets and the first is trimmed with retainAll, so duplicates
     * collapse and the result is the mutated first set.
     */
    public static <T> Set<T> intersect(Iterable<T> iterable1, Iterable<T> iterable2) {
        Set<T> s1 = new HashSet<>();
        for (T elem : iterable1) {
            s1.add(elem);
        }
        Set<T> s2 = new HashSet<>();
        for (T elem : iterable2) {
            s2.add(elem);
        }
        s1.retainAll(s2);
        return s1;
    }

    public static <T> Set<T> intersect(T[] arr1, T[] arr2) {
        return intersect(ArrayIterable.of(arr1), ArrayIterable.of(arr2));
    }

    /**
     * list2 is copied to a HashSet so each membership check during retainAll is a hash lookup
     * instead of a list scan.
     */
    public static <T> Set<T> intersect(List<T> list1, List<T> list2) {
        Set<T> set = new HashSet<>(list1);
        set.retainAll(new HashSet<>(list2));
        return set;
    }

    /**
     * Concatenates in argument order; with no arguments the result is an empty list.
     */
    @SafeVarargs
    public static <T> List<T> join(Iterable<T>... iterables) {
        List<T> ret = new ArrayList<>();
        for (Iterable<T> iterable : iterables) {
            for (T elem : iterable) {
                ret.add(elem);
            }
        }
        return ret;
    }

    @SafeVarargs
    public static <T> List<T> join(T[]... arrays) {
        ArrayList<T> ret = new ArrayList<>();
        for (T[] array : arrays) {
            Collections.addAll(ret, array);
        }
        return ret;
    }

    /**
     * Sums all sizes first so the result list is allocated once at its final capacity before the
     * addAll calls.
     */
    @SafeVarargs
    public static <T> List<T> join(Collection<T>... collections) {
        int len = 0;
        for (Collection<T> xs : collections) {
            len += xs.size();
        }
        List<T> ret = new ArrayList<>(len);
        for (Collection<T> xs : collections) {
            ret.addAll(xs);
        }
        return ret;
    }

    /**
     * Counts matches across the whole input; an empty input gives 0.
     */
    public static <T> int count(Iterable<T> iterable, Predicate<T> predicate) {
        int ret = 0;
        for (T elem : iterable) {
            if (predicate.apply(elem)) {
                ret += 1;
            }
        }
        return ret;
    }

    public static <T> int count(T[] array, Predicate<T> predicate) {
        return count(ArrayIterable.of(array), predicate);
    }

    /**
     * Varargs form of mapOf: later pairs with a repeated key overwrite earlier ones.
     */
    @SafeVarargs
    public static <K, V> HashMap<K, V> hashMapOf(TwPair<K, V> ... ps) {
        HashMap<K, V> m = new HashMap<>(ps.length);
        for (TwPair<K, V> p : ps) {
            m.put(p.first, p.second);
        }
        return m;
    }
}
