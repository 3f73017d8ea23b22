/*
 * Wraps Files.serialize and Files.deserialize, logging any exception through TwLog and turning it
 * into a return value instead of letting it propagate.
 */
package com.garsavex.helpers;

import com.garsavex.extensions.java.file.Files;

import java.io.File;
import java.io.Serializable;

/**
 * Reads and writes single Java-serialized objects to files, through {@link Files}.
 */
public final class FileHelper {
    private FileHelper() {
    }

    /**
     * Returns the object stored in the file, or null when the file is missing or cannot be read.
     */
    public static Object loadObject(File file) {
        try {
            return Files.deserialize(file);
        } catch (Exception e) {
            TwLog.e(FileHelper.class, "Could not read object from " + file, e);
            return null;
        }
    }

    /**
     * Writes the object to the file, creating missing parent directories.
     *
     * @return true when the write failed, false when the object was written
     */
    public static boolean writeObject(Object object, File file) {
        try {
            // The cast throws ClassCastException for an object that is not Serializable, and the
            // catch below turns that into a failed write.
            Files.serialize(file, (Serializable) object);
            // The result is inverted: a write that raised no exception still counts as failed if
            // the file does not exist afterwards.
            return !file.exists();
        } catch (Exception e) {
            TwLog.e(FileHelper.class, "Could not write object to " + file, e);
            return true;
        }
    }
}
