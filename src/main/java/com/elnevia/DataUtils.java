/*
 * Helpers for the data files: a floor search over sorted long arrays and the reader of the
 * language list asset.
 */
package com.elnevia;

import com.elnevia.apiinstance.AssetStore;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class DataUtils {
    /**
     * Asset listing the languages of the data, one code per line ("en", "de", ...).
     */
    static final String LANGUAGES_FILE = "att/languages.txt";

    private DataUtils() {
    }

    /**
     * Index of the last element that is at most key (the array is sorted ascending); 0 when every
     * element is larger, so the result can index the array directly.
     */
    public static int binarySearch(long[] sorted, long key) {
        int low = 0;
        int high = sorted.length - 1;
        int found = 0;
        // Each element at most key moves found right and continues the search in the upper half,
        // so among equal values the last one is returned. Example: with {0, 10, 20}, key 15 gives
        // 1, key 20 gives 2 and key -5 gives 0.
        while (low <= high) {
            int mid = (low + high) >>> 1;
            if (sorted[mid] <= key) {
                found = mid;
                low = mid + 1;
            } else {
                high = mid - 1;
            }
        }
        return found;
    }

    public static Iterable<String> languages(AssetStore store) throws IOException {
        List<String> languages = new ArrayList<>();
        InputStream in = store.open(LANGUAGES_FILE);
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines are trimmed and blank ones skipped; the stream is closed in finally even
                // if reading fails.
                if (!line.trim().isEmpty()) {
                    languages.add(line.trim());
                }
            }
        } finally {
            in.close();
        }
        return languages;
    }
}
