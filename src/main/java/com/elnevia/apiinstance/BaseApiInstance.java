/*
 * Converts between three-word addresses and coordinates, and builds autosuggest results, on top of
 * per-language resources that a subclass supplies: word lists, grids, an autosuggest engine, a
 * normaliser and a reverse geocoder. Forward conversion wraps the coordinate, maps it through the
 * language's grid to three word indices and names those indices from a word list. Reverse
 * conversion normalises each word and searches the word list of each loaded language. Engine
 * candidates pass through convertSuggestions, which attaches country and place names. buildBlends
 * merges an exact match with focused and unfocused suggestions into a short list, and one shared
 * CoordinateConverter serves every conversion.
 */
package com.elnevia.apiinstance;

import com.elnevia.AutosuggestEngine;
import com.elnevia.Candidate;
import com.elnevia.CharMapDecoder;
import com.elnevia.City;
import com.elnevia.CityLookup;
import com.elnevia.CoordinateConverter;
import com.elnevia.GeoDistance;
import com.elnevia.GridSquare;
import com.elnevia.IndexLookup;
import com.elnevia.InvalidThreeWordAddressException;
import com.elnevia.InvalidWordsException;
import com.elnevia.ResultKind;
import com.elnevia.ThreeWordAddress;
import com.elnevia.Triple;
import com.elnevia.VersionNumber;
import com.elnevia.WordList;
import com.elnevia.autosuggest.clip.ClipNone;
import com.elnevia.autosuggest.clip.IClip;
import com.elnevia.common.LatLng;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

abstract class BaseApiInstance implements ApiInstance {

    /**
     * Mode passed to ThreeWordAddress.withMode when wordsToPosition parses its input.
     */
    private final static int cacheSize = ResultKind.ONE;

    /**
     * Default value; ResourceApiInstance replaces it with the version read from its assets.
     */
    protected VersionNumber version =  new VersionNumber("2.3.0");

    /**
     * Shared by convertToPosition and wordsToPosition for every grid and square conversion.
     */
    private final CoordinateConverter cache = new CoordinateConverter();

    /**
     * Keeps a requested result count within 1..20; for example 0 becomes 1, 50 becomes 20 and 3
     * stays 3.
     */
    private static int clampLimit(int n) {
        return Math.min(Math.max(n, 1), 20);
    }

    /**
     * Produces one suggestion per candidate, in the engine's order, and reverse-geocodes each
     * candidate's point with a radius argument of 1000000 to get its country and place name.
     */
    private List<Suggestion> convertSuggestions (String language, List<Candidate> candidates) {
        List<Suggestion> list = new ArrayList<Suggestion>();
        CityLookup reverseGeocoder = getReverseGeocoder();
        for (Candidate candidate: candidates) {
            City city = reverseGeocoder.lookup(language, candidate.latLng, 1000000);
            // Joins the three candidate words with dots into the address form.
            String address =  candidate.words[0] + "." + candidate.words[1] + "." + candidate.words[2];
            // Meters become kilometres with 0.5 added before the int cast, so the value is
            // rounded; a candidate without a distance reports 0, and the country code is
            // lower-cased.
            Suggestion suggestion =
                new Suggestion(
                    address,
                    candidate.latLng,
                    candidate.rank,
                    (candidate.meters != null ? (int)((candidate.meters / 1000) + 0.5) : 0),
                    city.countryCode.toLowerCase(),
                    city.detailedName
                );
            list.add(suggestion);
        }
        return list;
    }

    /**
     * Returns up to three blends, with any exact match in slot 0; input that is neither a full nor
     * a partial address yields an empty list.
     */
    private List<Blend> buildBlends(String words, LatLng centreLatLng, String lang)
        throws InvalidThreeWordAddressException, InvalidWordsException {
        validateLanguage(lang);

        boolean hasWords = false;
        W3wPosition w3wCoordinates = null;
        // A full address has three dot-separated parts of at least three letters each and is
        // resolved exactly; wordsToPosition returns null when no loaded list holds all three
        // words.
        boolean isFull = words.matches("^\\p{L}{3,}+\\.\\p{L}{3,}+\\.\\p{L}{3,}+$");
        if (isFull) {
            w3wCoordinates = wordsToPosition(words);
            hasWords = true;
        }
        List<Blend> blend = new ArrayList<>();

        List<Suggestion> atSuggestionsPlus = null;
        List<Suggestion> suggestionsPlus = null;
        boolean focused = false;

        IClip clip = new ClipNone();
        // The last part needs only one letter here, so every full address also matches; the
        // focused query runs only when a centre is given, the unfocused one always.
        boolean isPartial = words.matches("^\\p{L}{3,}+\\.\\p{L}{3,}+\\.\\p{L}{1,}+$");

        if (isPartial) {
            if (centreLatLng != null) {
                suggestionsPlus = autosuggest(words, lang, centreLatLng, clip);
            }
            atSuggestionsPlus = autosuggest(words, lang, null, clip);
            focused = true;
        }

        if (hasWords || focused) {
            // Centre plus exact match: slot 0 starts as the bare position and is upgraded with
            // data from any focused or unfocused suggestion for the same address, which is then
            // removed so it is not listed twice.
            if (centreLatLng != null && w3wCoordinates != null &&
                    !atSuggestionsPlus.isEmpty() && !suggestionsPlus.isEmpty()) {
                blend.add(new Blend(w3wCoordinates));
                boolean added = false;
                Iterator<Suggestion> it = suggestionsPlus.iterator();
                while (it.hasNext()) {
                    Suggestion s = it.next();
                    if (s.words.equals(w3wCoordinates.threeWordAddr)) {
                        blend.set(0, new Blend(s, w3wCoordinates));
                        it.remove();
                        added = true;
                    }
                }
                it = atSuggestionsPlus.iterator();
                while (it.hasNext()) {
                    Suggestion p = it.next();
                    if (p.words.equals(w3wCoordinates.threeWordAddr)) {
                        double distance = GeoDistance.haversineDistance(centreLatLng, p.latLng);
                        // An unfocused match replaces slot 0 again and also records its distance
                        // from the centre.
                        blend.set(0, new Blend(p, w3wCoordinates, distance));
                        it.remove();
                    }
                }
                // Without a focused match, the top focused suggestion follows, then one unfocused
                // one that differs from it; for example focused [A, B] and unfocused [A, C] add A,
                // then C with its distance from the centre.
                if (!added) {
                    blend.add(new Blend(suggestionsPlus.get(0), lang));
                    double distance = 0;
                    if (!atSuggestionsPlus.isEmpty() &&
                            suggestionsPlus.get(0).words.equals(atSuggestionsPlus.get(0).words)) {
                        if (atSuggestionsPlus.size() > 1) {
                            distance = GeoDistance.haversineDistance(centreLatLng, atSuggestionsPlus.get(1).latLng);
                            blend.add(new Blend(atSuggestionsPlus.get(1), lang, distance));
                        }
                    } else if (!atSuggestionsPlus.isEmpty()) {
                        distance = GeoDistance.haversineDistance(centreLatLng, atSuggestionsPlus.get(0).latLng);
                        blend.add(new Blend(atSuggestionsPlus.get(0), lang, distance));
                    }
                } else {
                    // With a focused match, up to two remaining unfocused suggestions follow, each
                    // with its distance from the centre.
                    for (int i = 0; i < Math.min(2, atSuggestionsPlus.size()); i++) {
                        double distance = GeoDistance.haversineDistance(centreLatLng, atSuggestionsPlus.get(i).latLng);
                        blend.add(new Blend(atSuggestionsPlus.get(i), lang, distance));
                    }
                }
            } else if (centreLatLng != null && w3wCoordinates == null &&
                    !atSuggestionsPlus.isEmpty() && !suggestionsPlus.isEmpty()) {
                blend.add(new Blend(suggestionsPlus.get(0), lang));
                double distance;
                // Skip unfocused suggestions that repeat the top focused one.
                int index;
                if (suggestionsPlus.get(0).words.equals(atSuggestionsPlus.get(0).words)) {
                    index = 1;
                } else {
                    index = 0;
                }
                if (index < atSuggestionsPlus.size()) {
                    distance = GeoDistance.haversineDistance(centreLatLng, atSuggestionsPlus.get(index).latLng);
                    blend.add(new Blend(atSuggestionsPlus.get(index), lang, distance));
                }
                // For example focused [A] with unfocused [B, A, C]: index 0 adds B, index 1 is A
                // and is skipped, and index 2 adds C, giving A, B, C.
                index++;
                if (index < atSuggestionsPlus.size() &&
                        suggestionsPlus.get(0).words.equals(atSuggestionsPlus.get(index).words)) {
                    index++;
                }
                if (index < atSuggestionsPlus.size()) {
                    distance = GeoDistance.haversineDistance(centreLatLng, atSuggestionsPlus.get(index).latLng);
                    blend.add(new Blend(atSuggestionsPlus.get(index), lang, distance));
                }
            } else if (centreLatLng == null && w3wCoordinates != null &&
                    !atSuggestionsPlus.isEmpty()) {
                blend.add(new Blend(w3wCoordinates));
                Iterator<Suggestion> it = atSuggestionsPlus.iterator();
                while (it.hasNext()) {
                    Suggestion s = it.next();
                    if (s.words.equals(w3wCoordinates.threeWordAddr)) {
                        blend.set(0, new Blend(s, w3wCoordinates));
                        it.remove();
                    }
                }

                for (int i = 0; i < Math.min(2, atSuggestionsPlus.size()); i++) {
                    blend.add(new Blend(atSuggestionsPlus.get(i), lang));
                }
            } else if (centreLatLng == null && w3wCoordinates == null &&
                    !atSuggestionsPlus.isEmpty()) {
                for (int i = 0; i < Math.min(3, atSuggestionsPlus.size()); i++) {
                    blend.add(new Blend(atSuggestionsPlus.get(i), lang));
                }
            }
        }
        // A slot 0 built from the position alone has no country, so it is completed here with a
        // reverse-geocoded city and, when a centre exists and the stored distance is zero, the
        // distance from that centre.
        if (w3wCoordinates != null) {
            Blend b = blend.get(0);
            if (b.country == null) {
                City city = getReverseGeocoder().lookup(b.lang, b.latLng, 1000000);

                // Starts from the stored distance cut to its integer part.
                double distance = b.distanceInKM.intValue();
                if ((centreLatLng != null) && (b.distanceInKM.intValue() == 0)) {
                    distance = GeoDistance.haversineDistance(centreLatLng, b.latLng);
                }

                Suggestion suggestion =
                    new Suggestion(
                        b.threeWordAddress,
                        b.latLng,
                        0,
                        b.distanceInKM,
                        city.countryCode.toLowerCase(),
                        city.detailedName
                    );
                blend.set(0, new Blend(suggestion, w3wCoordinates, distance));
            }
        }
        return blend;
    }

    @Override
    public double distanceBetween(LatLng ll1, LatLng ll2) {
        return GeoDistance.haversineDistance(ll1, ll2);
    }

    /**
     * Measures from the centre of the resolved square; an address that resolves to nothing gives
     * -0.0.
     */
    @Override
    public double distanceFromWords(String words, LatLng ll) throws InvalidThreeWordAddressException {
        W3wPosition coords = wordsToPosition(words);
        if (coords != null) {
            return distanceBetween(coords.centreLatLng, ll);
        }
        return -0.0;
    }

    /**
     * Names the square holding the coordinate, using the requested language's words when all three
     * indices fit its list.
     */
    @Override
    public W3wPosition convertToPosition(LatLng ll, String lang) {
        validateLanguage(lang);
        double lat = ll.lat;
        double lng = ll.lng;
        // Wraps the coordinate with modulo arithmetic; for example lat 100 gives (190 % 180) - 90
        // = -80, lng 190 gives (370 % 360) - 180 = -170, and lat 45 stays 45.
        if (lat > 90 || lat < 90) {
            lat = ((lat+90) % 180.0) - 90.0;
        }
        if (lng > 180 || lng < 180) {
            lng = ((lng+180) % 360.0) - 180;
        }
        LatLng wrappedLatLng = new LatLng(lat, lng);

        IndexLookup grid = getGrid(lang);
        Triple t = cache.toTriple(grid, wrappedLatLng.lat, wrappedLatLng.lng);
        WordList wordList = getWordList(lang);
        int listSize = wordList.size();
        // Each index must be below the list size for the word lookups to be valid.
        if ((t.first < listSize) && (t.second < listSize) && (t.third < listSize)) {
            List<String> threeWordAddress =
                Arrays.asList(wordList.wordAt(t.first),wordList.wordAt(t.second),wordList.wordAt(t.third));
            ThreeWordAddress addr = new ThreeWordAddress(threeWordAddress);
            GridSquare gs = cache.toGridSquare(wrappedLatLng.lat, wrappedLatLng.lng);
            return new W3wPosition(
                addr.getAddress(),
                gs.center(),
                lang,
                gs.minLat(),
                gs.minLng(),
                gs.maxLat(),
                gs.maxLng()
            );
        } else {
            // Indices outside this language's word list fall back to the English list.
            WordList list = getWordList("en");
            List<String> threeWordAddress =
                Arrays.asList(list.wordAt(t.first),list.wordAt(t.second),list.wordAt(t.third));
            ThreeWordAddress addr = new ThreeWordAddress(threeWordAddress);
            // The square and its bounds come from the coordinate alone, so both branches report
            // the same geometry and the requested language code even when English words are used.
            GridSquare gs = cache.toGridSquare(wrappedLatLng.lat, wrappedLatLng.lng);
            return new W3wPosition(
                addr.getAddress(),
                gs.center(),
                lang,
                gs.minLat(),
                gs.minLng(),
                gs.maxLat(),
                gs.maxLng()
            );
        }
    }

    /**
     * Passes the centre through so blends can include focused suggestions and distances.
     */
    public List<Blend> getBlends(String words, LatLng centreLatLng, String lang)
        throws InvalidThreeWordAddressException, InvalidWordsException {
        return buildBlends(words, centreLatLng, lang);
    }

    /**
     * Without a centre only unfocused suggestions are used and no distances are computed.
     */
    public List<Blend> getBlendsForWords(String words, String lang)
        throws InvalidThreeWordAddressException, InvalidWordsException {
        return buildBlends(words, null, lang);
    }

    /**
     * Defaults to three results.
     */
    @Override
    public List<Suggestion> autosuggest(String searchTerm, String lang, LatLng ll, IClip c)
            throws InvalidThreeWordAddressException, InvalidWordsException {
        return autosuggestLimited(searchTerm, lang, ll, c, 3);
    }

    /**
     * Validates the language before fetching its engine, then passes the clamped count; the
     * candidates are enriched by convertSuggestions.
     */
    public List<Suggestion> autosuggestLimited(
            String searchTerm,
            String lang,
            LatLng ll,
            IClip c,
            int nResults
    ) throws InvalidThreeWordAddressException, InvalidWordsException {
        validateLanguage(lang);
        AutosuggestEngine engine = this.getAutosuggestEngine(lang);

        List<Candidate> autosuggestCandidates = engine.suggest(searchTerm, ll, c, clampLimit(nResults));

        return convertSuggestions(lang, autosuggestCandidates);
    }

    /**
     * Called first by buildBlends, convertToPosition and the autosuggest methods; implementations
     * throw for a language they can't serve.
     */
    abstract void validateLanguage(String lang);

    @Override
    public double bearingBetween(LatLng ll1, LatLng ll2) {
        return GeoDistance.initialBearing(ll1, ll2);
    }

    @Override
    public double bearingFromWords(String words, LatLng ll) throws InvalidThreeWordAddressException {
        W3wPosition coords = wordsToPosition(words);
        if (coords != null) {
            return bearingBetween(coords.centreLatLng, ll);
        }
        return -0.0;
    }

    abstract WordList getWordList(String language);
    abstract CityLookup getReverseGeocoder();


    /**
     * Same as autosuggestFilteredLimited with three results.
     */
    public List<Suggestion> autosuggestFiltered(String searchTerm, String lang, LatLng ll, IClip c)
            throws InvalidWordsException {
        return autosuggestFilteredLimited(searchTerm, lang, ll, c, 3);
    }

    /**
     * Like autosuggestLimited but uses the engine's filtered search.
     */
    public List<Suggestion> autosuggestFilteredLimited(
            String searchTerm,
            String lang,
            LatLng ll,
            IClip c,
            int nResults
    ) throws InvalidWordsException {
        validateLanguage(lang);
        List<Candidate> autosuggestCandidates =
                this.getAutosuggestEngine(lang).suggestFiltered(searchTerm, ll, c,clampLimit(nResults));

        return convertSuggestions(lang, autosuggestCandidates);
    }

    abstract AutosuggestEngine getAutosuggestEngine(String language);
    abstract CharMapDecoder getNormaliser();
    abstract IndexLookup getGrid(String language);

    @Override
    public W3wPosition wordsToPosition(String words) throws InvalidThreeWordAddressException {
        ThreeWordAddress addr = new ThreeWordAddress(words).withMode(cacheSize);
        List<String> address = addr.getWords();

        CharMapDecoder normaliser = getNormaliser();
        for (String l: getLoadedLanguages()) {
            WordList wordList = getWordList(l);
            Integer w1 = wordList.indexOf((normaliser.decodeChars(address.get(0))));
            Integer w2 = wordList.indexOf((normaliser.decodeChars(address.get(1))));
            Integer w3 = wordList.indexOf((normaliser.decodeChars(address.get(2))));
            if ((w1 != null) && (w2 != null) && (w3 != null)) {
                GridSquare gs = cache.toSquare(getGrid(l), w1.intValue(), w2.intValue(), w3.intValue());
                // A triple with no square returns null at once, without trying other languages.
                if (gs == null) {
                    return null;
                }
                List<String> threeWordAddress =
                    Arrays.asList(wordList.wordAt(w1),wordList.wordAt(w2),wordList.wordAt(w3));
                ThreeWordAddress threeWordAddr = new ThreeWordAddress(threeWordAddress);
                return new W3wPosition(
                    threeWordAddr.getAddress(),
                    gs.center(),
                    l,
                    gs.minLat(),
                    gs.minLng(),
                    gs.maxLat(),
                    gs.maxLng()
                );
            }
        }
        // No loaded language holds all three words.
        return null;
    }
}
