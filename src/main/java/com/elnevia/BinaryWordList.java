/*
 * Decrypts a binary stream and reads it into a word list that maps indexes to UTF-8 words and
 * words back to indexes. load wraps the caller's stream in an AES decrypting stream, and the
 * private constructor reads every table in a fixed order, so the field order below is the stream
 * format. wordAt reads the words table directly. indexOf first recodes the query into alphabet
 * positions, binary-searches sortedTable with that byte key, and maps the hit through wordIds to
 * an index into words.
 */
package com.elnevia;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;

/**
 * BinaryWordList is a word list read from an encrypted binary stream; words are looked up by a binary search
 * over a sorted table using the comparator.
 */
public class BinaryWordList implements WordList {
    /**
     * Mirrors the class's assertion setting; the constructor checks the alphabet size only when
     * assertions are enabled.
     */
    private static boolean assertionsDisabled = !BinaryWordList.class.desiredAssertionStatus();
    /**
     * Search code used for any query character missing from the alphabet; real codes run from 0 to
     * alphabet.length - 1, so this value cannot collide with one while the alphabet has fewer than
     * 127 characters.
     */
    private final Byte missingValue = (byte) 127;
    /**
     * indexOf's binary search is only correct if sortedTable's entries are in ascending order
     * under this comparator.
     */
    private final Comparator<byte[]> comparator = ByteArrayOrder.comparator();
    /**
     * Words as UTF-8 bytes, addressed by the index that size, wordAt and wordIds use.
     */
    private StringTable words;
    public final int[] extra;
    public final char[] alphabet;
    public final List<ValuePair<Character, Character>> pairs;
    /**
     * One int per sortedTable entry, read right after wordIds.
     */
    public final int[] positions;
    /**
     * Words recoded as alphabet positions, one byte per character, which indexOf searches.
     */
    public final StringTable sortedTable;
    /**
     * For each sortedTable position, the index of the same word in words; indexOf returns the
     * entry at the match.
     */
    public final int[] wordIds;

    /**
     * Maps each alphabet character to its position; it is built from alphabet, so equals and
     * hashCode can leave it out.
     */
    private final Map<Character, Byte> charIndex;

    /**
     * Reads in this exact order: words table, alphabet length and characters, sortedTable,
     * wordIds, positions, extra length and values, then pair count and character pairs; any change
     * must match the stream's layout.
     */
    private BinaryWordList(DataInputStream inputStream) throws IOException {
        char second;
        words = new StringTable(inputStream);

        //load the alphabet
        alphabet = new char[inputStream.readInt()];
        for (int i = 0; i < alphabet.length; i++) {
            alphabet[i] = inputStream.readChar();
        }

        sortedTable = new StringTable(inputStream);
        // wordIds and positions carry no length prefix; their size is the entry count of
        // sortedTable, which precedes them.
        wordIds = new int[sortedTable.offsets.length - 1];
        for (int i = 0; i < wordIds.length; i++) {
            wordIds[i] = inputStream.readInt();
        }
        positions = new int[sortedTable.offsets.length - 1];
        for (int i = 0; i < positions.length; i++) {
            positions[i] = inputStream.readInt();
        }
        extra = new int[inputStream.readInt()];
        for (int i = 0; i < extra.length; i++) {
            extra[i] = inputStream.readInt();
        }
        pairs = new ArrayList<>();
        int pairCount = inputStream.readInt();
        for (int i = 0; i < pairCount; i++) {
            char first = inputStream.readChar();
            second = inputStream.readChar();
            pairs.add(new ValuePair<>(Character.valueOf(first), Character.valueOf(second)));
        }
        // Codes are stored as bytes, so the alphabet must stay below 127 entries to fit the byte
        // loop counter below and to stay clear of missingValue.
        if (!assertionsDisabled && alphabet.length >= missingValue) {
            throw new AssertionError();
        }
        charIndex = new HashMap<>();
        for (byte b = 0; b < alphabet.length; ++b) {
            charIndex.put(alphabet[b], b);
        }
    }

    /**
     * Loads a BinaryWordList from an encrypted stream or throws an IOException
     * @param inputStream source file for BinaryWordList to load
     * @return a new BinaryWordList
     */
    public static BinaryWordList load(InputStream inputStream) throws IOException {
        try {
            // Decryption happens on the fly: the constructor pulls plain bytes through the
            // CipherInputStream as it reads.
            Cipher cipher = ThreeWordAddress.createCipher();
            CipherInputStream cipherInputStream = new CipherInputStream(inputStream, cipher);
            DataInputStream dis = new DataInputStream(cipherInputStream);
            BinaryWordList wordList = new BinaryWordList(dis);
            // Closing these wrappers also closes the stream the caller passed in.
            cipherInputStream.close();
            dis.close();
            return wordList;
        } catch (NoSuchPaddingException | NoSuchAlgorithmException | InvalidKeyException | InvalidAlgorithmParameterException cipherEx) {
            // Cipher setup failures are reported as IOException, so callers handle one exception
            // type.
            throw new IOException("AES decrypting Cipher Exception", cipherEx);
        }
    }

    @Override
    public final int size() {
        // Counts entries of words, not of sortedTable.
        return this.words.offsets.length - 1;
    }

    @Override
    public final Integer indexOf(String key) {
        // Example with alphabet a, b, c: "cab" becomes {2, 0, 1} and "cxb" becomes {2, 127, 1}.
        byte[] searchKey = new byte[key.length()];
        for (int i = 0; i < key.length(); i++) {
            searchKey[i] = charIndex.containsKey(key.charAt(i)) ? charIndex.get(key.charAt(i)) : missingValue;
        }
        StringTable table = sortedTable;
        Comparator<byte[]> comparator = this.comparator;
        Integer low = 0;
        Integer high = table.size() - 1;
        while (true) {
            // The unsigned shift halves the sum without a sign error even if low + high passes
            // Integer.MAX_VALUE.
            int current = (low + high) >>> 1;
            int result = comparator.compare(searchKey, table.getEntry(current));
            if (result < 0) {
                high = current - 1;
            } else if (result <= 0) {
                low = current;
                break;
            } else {
                low = current + 1;
            }
            // An empty interval means no entry equals the key. Trace for five entries with the key
            // at position 3: current 2 compares greater, so low becomes 3; current 3 matches and
            // wordIds[3] is returned.
            if (high < low) {
                low = null;
                break;
            }
        }
        if (low == null) {
            return null;
        }
        return wordIds[low];
    }

    @Override
    public final String wordAt(int index) {
        // Throws if index is outside 0 to size() - 1.
        byte[] b = words.getEntry(index);
        String word = null;
        try {
            // UTF-8 is a charset every Java platform must support, so the catch branch, which
            // returns null, is not reached in practice.
            word = new String(b, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return word;
        }
        return word;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        BinaryWordList binaryWordList = (BinaryWordList) obj;
        if (!this.words.equals(binaryWordList.words)) {
            return false;
        }
        if (!Arrays.equals(this.alphabet, binaryWordList.alphabet)) {
            return false;
        }
        if (!this.sortedTable.equals(binaryWordList.sortedTable)) {
            return false;
        }
        if (!Arrays.equals(this.wordIds, binaryWordList.wordIds)) {
            return false;
        }
        if (!Arrays.equals(this.positions, binaryWordList.positions)) {
            return false;
        }
        if (!Arrays.equals(this.extra, binaryWordList.extra)) {
            return false;
        }
        return this.pairs.equals(binaryWordList.pairs);
    }

    @Override
    public int hashCode() {
        // Folds the same seven fields, in the same order as equals, with multiplier 31, so equal
        // lists hash alike.
        return (((((((((((this.words.hashCode() * 31) + Arrays.hashCode(this.alphabet)) * 31)
                + this.sortedTable.hashCode()) * 31) + Arrays.hashCode(this.wordIds)) * 31)
                + Arrays.hashCode(this.positions)) * 31) + Arrays.hashCode(this.extra)) * 31)
                + this.pairs.hashCode();
    }
}
