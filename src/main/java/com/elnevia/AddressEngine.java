/*
 * Suggests three-word addresses for partly typed input. search splits the input into three words
 * and matches turns each into word-list indices with costs, the last word also completing
 * prefixes. CandidateSearch combines the three lists, and centreOf keeps only triples whose square
 * maps back to the same triple. Survivors get their words, centre, distance and a score mixing
 * cost with log distance; they are then sorted, cut to the limit and ranked from 1. The match
 * cache is the only state shared between calls and is locked around each access.
 */
package com.elnevia;

import com.elnevia.autosuggest.clip.IClip;
import com.elnevia.common.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Three-word autosuggest: matches each typed word against the word list (typos allowed, the last
 * word may be a prefix), enumerates index triples by cost with CandidateSearch, keeps the triples
 * that are real squares of the loaded grid and ranks them by cost and distance from the focus.
 */
public class AddressEngine {
    /**
     * Cost of one typo (an edit); a letter not typed yet at the end of the last word costs 1.
     */
    private static final int TYPO_COST = 10;

    private final WordList wordList;
    private final IndexLookup grid;
    private final CharMapDecoder normaliser;
    private final CoordinateConverter converter = new CoordinateConverter();
    /**
     * Shared by all calls. Keys are the normalised word behind a "+" (last word) or "=" prefix,
     * and values are the sorted match lists, handed to every caller as they are.
     */
    private final WordMatchCache matchCache = new WordMatchCache(this, 80, 1f, true);
    private final ScoreComparator byScore = new ScoreComparator(this, (byte) 0);

    public AddressEngine(WordList wordList, IndexLookup grid, CharMapDecoder normaliser) {
        this.wordList = wordList;
        this.grid = grid;
        this.normaliser = normaliser;
    }

    /**
     * The best suggestions for an input such as "index.home.ra", at most limit of them.
     */
    public List<Candidate> suggest(String input, LatLng focus, IClip clip, int limit) {
        return search(input, focus, clip, limit, false);
    }

    /**
     * Like suggest, but only results without typos in the given word order.
     */
    public List<Candidate> suggestFiltered(String input, LatLng focus, IClip clip, int limit) {
        return search(input, focus, clip, limit, true);
    }

    @SuppressWarnings("unchecked")
    private List<Candidate> search(String input, LatLng focus, IClip clip, int limit, boolean withoutTypos) {
        List<String> typed = new ThreeWordAddress(input).getWords();
        List<Candidate> found = new ArrayList<>();
        for (Candidate candidate : new CandidateSearch(matches(typed.get(0), false), matches(typed.get(1), false),
                                                       matches(typed.get(2), true), limit).search()) {
            // Any cost of one typo's worth (10) or more is dropped. This also drops a completion
            // missing 10 or more letters, while shorter completions stay.
            if (withoutTypos && candidate.cost >= TYPO_COST) {
                continue;
            }
            LatLng centre = centreOf(candidate.wordIndices);
            // Triples that are no square of the grid, or that lie outside the clip, are skipped,
            // so fewer than limit results may come back.
            if (centre == null || !clip.contains(centre)) {
                continue;
            }
            candidate.latLng = centre;
            candidate.words = new String[]{wordList.wordAt(candidate.wordIndices[0]),
                wordList.wordAt(candidate.wordIndices[1]), wordList.wordAt(candidate.wordIndices[2])};
            candidate.meters = focus == null ? null : GeoDistance.haversineDistance(focus, centre);
            // Nearer results win among equal costs; 10 km away weighs like one typo.
            candidate.score = candidate.cost + (focus == null ? 0 : TYPO_COST * Math.log10(1 + candidate.meters / 1000));
            found.add(candidate);
        }
        Collections.sort(found, byScore);
        List<Candidate> result = new ArrayList<>(found.subList(0, Math.min(limit, found.size())));
        for (int i = 0; i < result.size(); i++) {
            result.get(i).rank = i + 1;
        }
        return result;
    }

    /**
     * The centre of the square of a word-index triple, or null when the triple is no square of the
     * loaded grid (the square must give back the same triple).
     */
    private LatLng centreOf(int[] indices) {
        try {
            GridSquare square = converter.toSquare(grid, indices[0], indices[1], indices[2]);
            if (square == null) {
                return null;
            }
            LatLng centre = square.center();
            // The centre must convert back to the identical triple; a triple that the grid maps
            // onto a square of other words is rejected.
            Triple back = converter.toTriple(grid, centre.lat, centre.lng);
            return back.first == indices[0] && back.second == indices[1] && back.third == indices[2] ? centre : null;
        } catch (RuntimeException e) {
            // positions past the cells of the data end outside the grid or the tables
            return null;
        }
    }

    /**
     * Word-list indices matching a typed word, in ascending cost: up to 2 typos (1 for words under 7
     * letters, none under 4); a last word may also be the start of a longer word.
     */
    private List<WordMatch> matches(String typed, boolean last) {
        String word = normaliser.decodeChars(typed);
        String key = (last ? "+" : "=") + word;
        // Even get is locked, since an access-ordered LinkedHashMap reorders its entries on every
        // read.
        synchronized (matchCache) {
            List<WordMatch> cached = matchCache.get(key);
            if (cached != null) {
                return cached;
            }
        }
        // By normalised length: up to 3 letters allows 0 edits, 4 to 6 allows 1, and 7 or more
        // allows 2.
        int maxEdits = word.length() < 4 ? 0 : word.length() < 7 ? 1 : 2;
        List<WordMatch> list = new ArrayList<>();
        // Every uncached word scans the whole word list without holding the lock. Two threads may
        // therefore compute the same key, and the later put replaces the earlier list.
        for (int i = 0; i < wordList.size(); i++) {
            String candidate = wordList.wordAt(i);
            int cost = Integer.MAX_VALUE;
            int edits = editDistance(word, candidate);
            if (edits <= maxEdits) {
                cost = edits * TYPO_COST;
            }
            // Only for the last word and a longer candidate, the typed text is compared with the
            // candidate's first letters, and each untyped letter adds 1. Example: "ra" against
            // "raft" is 2 edits as a whole word, too many for 2 letters, but an exact prefix, so
            // the cost is 0 + 2 = 2.
            if (last && candidate.length() > word.length()) {
                edits = editDistance(word, candidate.substring(0, word.length()));
                if (edits <= maxEdits) {
                    cost = Math.min(cost, edits * TYPO_COST + candidate.length() - word.length());
                }
            }
            // Words matching neither way keep MAX_VALUE and are left out. Equal costs keep
            // word-list order, since the sort is stable.
            if (cost != Integer.MAX_VALUE) {
                list.add(new WordMatch(i, cost));
            }
        }
        Collections.sort(list, new Comparator<WordMatch>() {
            @Override
            public int compare(WordMatch x, WordMatch y) {
                return Integer.compare(x.cost, y.cost);
            }
        });
        synchronized (matchCache) {
            matchCache.put(key, list);
        }
        return list;
    }

    /**
     * Levenshtein distance, with insert, delete and substitute each costing 1, kept in two rows
     * that swap after each letter of a. Example: "hom" and "home" give 1.
     */
    private static int editDistance(String a, String b) {
        int[] previous = new int[b.length() + 1];
        int[] current = new int[b.length() + 1];
        for (int j = 0; j <= b.length(); j++) {
            previous[j] = j;
        }
        for (int i = 1; i <= a.length(); i++) {
            current[0] = i;
            for (int j = 1; j <= b.length(); j++) {
                int substitution = previous[j - 1] + (a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1);
                current[j] = Math.min(substitution, Math.min(previous[j], current[j - 1]) + 1);
            }
            int[] swap = previous;
            previous = current;
            current = swap;
        }
        return previous[b.length()];
    }

    /**
     * Access-ordered map holding at most 80 entries. The constructor arguments are ignored.
     */
    private static final class WordMatchCache extends LinkedHashMap<String,List<WordMatch>>{

        WordMatchCache(AddressEngine factory, int capacity,
                float load, boolean accessOrder) {
            // Capacity 81 with load factor 1 means the table never resizes before eviction at 81
            // entries.
            super(81, 1f, true);
        }

        /**
         * Runs after each put. With access order the eldest entry is the least recently used one,
         * so the map keeps the 80 most recently used keys.
         */
        @Override
        protected boolean removeEldestEntry(Map.Entry<String,List<WordMatch>> eldest) {
            return size() > 80;
        }


    }
}
