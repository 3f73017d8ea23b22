/*
 * Only narrows the word-list parameter to BinaryWordList and passes all three arguments on to
 * AddressEngine.
 */
package com.elnevia;

/**
 * The autosuggest engine under the name the API instances use; the engine is AddressEngine.
 */
public class AutosuggestEngine extends AddressEngine {
    public AutosuggestEngine(BinaryWordList wordList, IndexLookup grid, CharMapDecoder normaliser) {
        super(wordList, grid, normaliser);
    }
}
