/*
 * Serves the base conversions from bundled asset files for one chosen language plus English. The
 * constructor reads the supported languages, the address index, the English word list, reverse
 * geocoder data and the normalisation table, then loads the chosen language's word list and city
 * names and builds its autosuggest engine. Only the chosen language counts as loaded, so
 * validateLanguage rejects every other, while getWordList still returns the English list that the
 * base class uses as a fallback.
 */
package com.elnevia.apiinstance;

import com.elnevia.AddressDataLoader;
import com.elnevia.AddressIndex;
import com.elnevia.AutosuggestEngine;
import com.elnevia.BinaryWordList;
import com.elnevia.CharMapDecoder;
import com.elnevia.CityLookup;
import com.elnevia.IndexLookup;
import com.elnevia.InvalidWordsException;
import com.elnevia.ResourceReader;
import com.elnevia.VersionNumber;
import com.elnevia.WordList;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

public class ResourceApiInstance extends BaseApiInstance  {

    /**
     * Provides per-language grids both to getGrid and to the autosuggest engine.
     */
    private final AddressIndex countryLookup;
    private final Set<String>  supportedLanguages;

    /**
     * Loaded for every instance, and reused as wordList when the chosen language is English.
     */
    private final BinaryWordList enWordList;

    private CityLookup reverseGeocoder;
    private CharMapDecoder normaliser;

    /**
     * The single loaded language, set once by the constructor.
     */
    private String language;
    private BinaryWordList wordList;
    private AutosuggestEngine autosuggestEngine;

    @Override
    public final Set<String> getLoadedLanguages() {
        Set<String> loadedLanguages = new HashSet<String>();
        loadedLanguages.add(language);
        return loadedLanguages;
    }

    @Override
    final void validateLanguage(String requestedLanguage) throws InvalidWordsException {
        if (!supportedLanguages.contains(requestedLanguage)) {
            throw new InvalidWordsException("Unknown language: " + requestedLanguage);
        }
        if (!requestedLanguage.equals(language)) {
            throw new InvalidWordsException("Language not loaded: " +requestedLanguage);
        }
    }

    @Override
    final WordList getWordList(String requestedLanguage) {
        // English is answered from enWordList whatever language is loaded; any other request must
        // be the loaded one, checked only when assertions are enabled.
        if (requestedLanguage.equals("en")) {
            return enWordList;
        } else {
            assert requestedLanguage.equals(language);
            return wordList;
        }
    }

    @Override
    final CityLookup getReverseGeocoder() { return reverseGeocoder; }

    @Override
    final AutosuggestEngine getAutosuggestEngine(String requestedLanguage) {
        assert requestedLanguage.equals(language);
        return autosuggestEngine;
    }

    @Override
    final CharMapDecoder getNormaliser() {
        return normaliser;
    }

    @Override
    final IndexLookup getGrid(String requestedLanguage) {
        // Not limited to the loaded language; the index decides what forLanguage returns.
        return countryLookup.forLanguage(requestedLanguage);
    }

    public final String getLanguage() { return language; }
    public final VersionNumber getVersion() { return version; }

    public ResourceApiInstance(String language, AssetSource assetSource)
        throws IOException, ClassNotFoundException {

        supportedLanguages = ResourceReader.readLanguages(assetSource);

        countryLookup = AddressDataLoader.loadIndex(assetSource);

        InputStream wordListStream;
        InputStream reverseGeocodeStream;

        // The English word list is always loaded alongside the requested language.
        wordListStream = assetSource.open("wordlists/en.wordlist_java");
        enWordList = BinaryWordList.load(wordListStream);
        reverseGeocoder = new CityLookup(
            assetSource.openAsRandomAccessFile("reversegeocode/kd_tree_low_memory.data"),
            assetSource.open("reversegeocode/cities10000.countries.txt")
        );
        reverseGeocoder.addStream("en", assetSource.open("reversegeocode/en.cities.txt"));
        normaliser = new CharMapDecoder(assetSource.open("normalisation/ntable.bin"));

        // Cleared so the load block below runs and finds no previous language stream to close.
        this.language = null;

        // Both streams are opened even for English; the city stream is registered only for other
        // languages.
        wordListStream = assetSource.open("wordlists/" + language + ".wordlist_java");
        reverseGeocodeStream = assetSource.open("reversegeocode/" + language + ".cities.txt");

        if (!language.equals(this.language)) {
            if ((this.language != null) && !this.language.equals("en")) {
                reverseGeocoder.closeStream(this.language);
            }
            this.language = language;
            if (language.equals("en")) {
                wordList = enWordList;
            } else {
                wordList = BinaryWordList.load(wordListStream);
            }
            // The engine combines the chosen word list, that language's grid and the shared
            // normaliser.
            autosuggestEngine = new AutosuggestEngine(wordList, countryLookup.forLanguage(language), normaliser);
            if (!language.equals("en")) {
                reverseGeocoder.addStream(language, reverseGeocodeStream);
            }
        }

        // Replaces the default version with the one stored in the assets.
        InputStream versionStream = assetSource.open("version.txt");
        this.version = ResourceReader.readVersion(versionStream);
    }
}
