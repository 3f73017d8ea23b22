// Stands in for the offline map SDK com.zentatec.ngx, which cannot be had: only what the app calls.
package com.zentatec.ngx;

/** Build settings read by the in-tree SKLibraryVersioningManager. The stand-in fetches no map chunks. */
public final class Config {
    public static String VERSION_FILE_NAME = "mapversion.txt";
    public static String MAP_CHUNKS_URL = "";

    private Config() {
    }
}
