package com.garsavex.helpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Reads and writes single Java-serialized objects to files.
 */
public final class FileHelper {
    private FileHelper() {
    }

    /**
     * Returns the object stored in the file, or null when the file is missing or cannot be read.
     */
    public static Object loadObject(File file) {
        if (!file.exists()) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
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
        File parent = file.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            TwLog.e(FileHelper.class, "Could not create directory " + parent);
            return true;
        }
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(object);
            return false;
        } catch (IOException e) {
            TwLog.e(FileHelper.class, "Could not write object to " + file, e);
            return true;
        }
    }
}
