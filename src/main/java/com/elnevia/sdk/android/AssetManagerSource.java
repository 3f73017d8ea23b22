/*
 * Serves data files from the Android app's assets. Plain reads open the asset directly, while
 * openAsRandomAccessFile copies the whole asset into the cache folder and opens the copy
 * read-only.
 */
package com.elnevia.sdk.android;

import android.content.Context;

import com.elnevia.apiinstance.AssetSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * The data files from the app's assets. A file that must be read at random is first copied into
 * the app's cache folder, since assets are only streams.
 */
final class AssetManagerSource implements AssetSource {
    private final Context context;

    AssetManagerSource(Context context) {
        this.context = context;
    }

    @Override
    public InputStream open(String path) throws IOException {
        return context.getAssets().open(path);
    }

    @Override
    public RandomAccessFile openAsRandomAccessFile(String path) throws IOException {
        // The asset path is kept beneath cache/elnevia, so "att/master.w3w" lands in a subfolder
        // that mkdirs creates. Each call copies the asset again, overwriting an earlier copy.
        File file = new File(new File(context.getCacheDir(), "elnevia"), path);
        file.getParentFile().mkdirs();
        InputStream in = open(path);
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                // Both streams are closed in finally blocks, even when a read or write fails.
                out.close();
            }
        } finally {
            in.close();
        }
        return new RandomAccessFile(file, "r");
    }
}
