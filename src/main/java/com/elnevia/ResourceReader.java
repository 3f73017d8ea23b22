/*
 * Reads the plain-text data files. Languages come from DataUtils.languages, and readVersion takes
 * the first line of a stream; both close the stream they read.
 */
package com.elnevia;

import com.elnevia.apiinstance.AssetSource;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Reads the plain-text data files: the language list and version.txt (one line, e.g. "2.3.0").
 */
public final class ResourceReader {
    private ResourceReader() {
    }

    public static Set<String> readLanguages(AssetSource source) throws IOException {
        // A LinkedHashSet keeps the file's order and drops repeated codes.
        Set<String> languages = new LinkedHashSet<>();
        for (String language : DataUtils.languages(source)) {
            languages.add(language);
        }
        return languages;
    }

    public static VersionNumber readVersion(InputStream stream) throws IOException {
        try {
            // Only the first line is read and trimmed. The stream is closed in finally, also when
            // it is empty and the IOException is thrown.
            String line = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).readLine();
            if (line == null) {
                throw new IOException("Empty version file");
            }
            return new VersionNumber(line.trim());
        } finally {
            stream.close();
        }
    }
}
