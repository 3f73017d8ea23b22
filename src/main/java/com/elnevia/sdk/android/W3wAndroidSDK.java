/*
 * Wraps a ResourceApiInstance for the language it reports at construction and passes that language
 * to every call. Each public method catches RuntimeException and returns null or an empty list
 * instead. The geocoding methods also round-trip their result, words to square and back or point
 * to words and back, and reject any result that does not come back unchanged.
 */
package com.elnevia.sdk.android;

import com.elnevia.apiinstance.Blend;
import com.elnevia.apiinstance.ResourceApiInstance;
import com.elnevia.apiinstance.Suggestion;
import com.elnevia.apiinstance.W3wPosition;
import com.elnevia.autosuggest.clip.IClip;
import com.elnevia.common.LatLng;

import java.util.Collections;
import java.util.List;

/**
 * The loaded engine for one language. Input the engine rejects, and places or words outside the
 * loaded data, give null or an empty list.
 */
public class W3wAndroidSDK {
    private final ResourceApiInstance api;
    private final String language;

    W3wAndroidSDK(ResourceApiInstance api) {
        this.api = api;
        this.language = api.getLanguage();
    }

    /**
     * The square of a three-word address such as "index.home.raft".
     */
    public W3wPosition forwardGeocode(String words) {
        try {
            W3wPosition position = api.wordsToPosition(words);
            // Word triples that are no square of the data resolve to a square of other words.
            if (position == null || !api.convertToPosition(position.centreLatLng, language).threeWordAddr
                .equals(position.threeWordAddr)) {
                // A null position also ends here, so callers see null rather than an exception.
                return null;
            }
            return position;
        } catch (RuntimeException e) {
            // invalid format, or a triple past the cells of the data
            return null;
        }
    }

    /**
     * The three-word address of the square around a point.
     */
    public W3wPosition reverseGeocode(LatLng latLng) {
        try {
            W3wPosition position = api.convertToPosition(latLng, language);
            // A point outside the cells of the data gets the words of another square.
            W3wPosition back = api.wordsToPosition(position.threeWordAddr);
            // The centres are compared exactly as doubles, so the square found from the words must
            // have the very same centre coordinates.
            if (back == null || back.centreLatLng.lat != position.centreLatLng.lat
                || back.centreLatLng.lng != position.centreLatLng.lng) {
                return null;
            }
            return position;
        } catch (RuntimeException e) {
            // invalid coordinates, or a point past the cells of the data
            return null;
        }
    }

    public List<Blend> standardBlend(String words, LatLng focus) {
        try {
            // This overload blends around the focus; the one below asks the instance for blends
            // without one.
            return api.getBlends(words, focus, language);
        } catch (RuntimeException e) {
            // invalid format, or fewer suggestions than a blend takes
            return Collections.emptyList();
        }
    }

    public List<Blend> standardBlend(String words) {
        try {
            return api.getBlendsForWords(words, language);
        } catch (RuntimeException e) {
            return Collections.emptyList();
        }
    }

    /**
     * At most count suggestions (1 to 20) for an input such as "index.home.ra", nearest to focus
     * first when focus is not null, inside clip.
     */
    public List<Suggestion> autosuggest(String words, LatLng focus, IClip clip, int count) {
        try {
            // count is passed on unchecked here; any RuntimeException from the instance gives an
            // empty list.
            return api.autosuggestLimited(words, language, focus, clip, count);
        } catch (RuntimeException e) {
            return Collections.emptyList();
        }
    }
}
