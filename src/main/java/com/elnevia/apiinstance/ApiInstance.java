/*
 * Contract for the conversions. Coordinates go in as LatLng and addresses as one word string, and
 * each conversion to words or suggestions names its language with lang.
 */
package com.elnevia.apiinstance;

import com.elnevia.autosuggest.clip.IClip;
import com.elnevia.common.LatLng;

import java.util.List;
import java.util.Set;

/**
 * Three-word address conversions, distances and suggestions for the loaded languages.
 */
public interface ApiInstance {
    Set<String> getLoadedLanguages();

    double distanceBetween(LatLng ll1, LatLng ll2);

    double distanceFromWords(String words, LatLng ll);

    W3wPosition convertToPosition(LatLng ll, String lang);

    List<Suggestion> autosuggest(String searchTerm, String lang, LatLng ll, IClip clip);

    double bearingBetween(LatLng ll1, LatLng ll2);

    double bearingFromWords(String words, LatLng ll);

    W3wPosition wordsToPosition(String words);
}
