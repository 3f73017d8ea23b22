package com.elnevia;

/**
 * Interface for a word to index and index to word mapper.
 */
public interface WordList {
    /**
     * Get the size of the word-list.
     * @return the length of the word-list.
     */
    int size();
    /**
     * Get the word's index in the word-list
     * @param word to lookup index
     * @return the index of the word
     */
    Integer indexOf(String word);

    /**
     * Get the word at the given index
     * @param index of a word in the word-list
     * @return the word at the given index
     */
    String wordAt(int index);
}
