/*
 * Abstracts where data files come from. Callers read streams with open and use
 * openAsRandomAccessFile where they need seeking.
 */
package com.elnevia.apiinstance;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * Where the address data files come from, by path (e.g. "att/master.w3w").
 */
public interface AssetStore {
    InputStream open(String path) throws IOException;

    RandomAccessFile openAsRandomAccessFile(String path) throws IOException;
}
