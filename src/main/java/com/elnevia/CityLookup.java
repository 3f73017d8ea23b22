/*
 * Turns a latitude and longitude into a City by way of a spatial index. lookup converts the
 * coordinate to an integer point on a sphere and runs NearestCellSearch with a radius that grows
 * until a cell is found. It then uses the cell number both as a line number in a per-language name
 * stream and as a record number in the country-code data. Name streams must be registered with
 * addStream before lookups in that language, and failures while reading names yield null.
 */
package com.elnevia;

import com.elnevia.common.LatLng;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The constructor takes two files: an index file, and a data file. We expect the data file to
 * contain a string for each cell on the globe, which we can look up by direct offset lookup
 * from the database.
 */
public class CityLookup {

    // Name data streams per language
    private Map<String, BufferedInputStream> streams;

    // Offsets of each line end per language
    private Map<String, List<Integer>> lineOffsets;

    private IndexHeader index;
    private Reader reader;

    /**
     * Marks the start of the country data so each lookup can reset and skip to a record.
     */
    public CityLookup(RandomAccessFile indexStream, InputStream dataStream) throws IOException, ClassNotFoundException {
        System.nanoTime();
        this.index = new IndexHeader(indexStream);
        System.nanoTime();
        streams = new HashMap<>();
        lineOffsets = new HashMap<>();
        reader = new BufferedReader(new InputStreamReader(dataStream, "UTF8"));
        reader.mark(dataStream.available() + 1);
    }

    private NamePair readLine(int index, String key) throws IOException {
        int begin, size;

        List<Integer> fileIndex = lineOffsets.get(key);
        if (index == 0) {
            begin = 0;
            size = fileIndex.get(0);
        } else {
            begin = fileIndex.get(index - 1);
            size = fileIndex.get(index)-begin;
        }
        BufferedInputStream dataStream = streams.get(key);
        // Rewinds to the mark set by addStream at the start of the stream.
        dataStream.reset();
        dataStream.skip(begin);
        byte[] buffer = new byte[size];
        dataStream.read(buffer, 0, buffer.length);
        String chunk = new String(buffer, 0, buffer.length, "UTF8").trim();
        // Splits at the first tab only, with the name before it and the region after; a line
        // without a tab gets region "".
        String[] lines = chunk.split("\t", 2);
        if (lines.length == 2) {
            return new NamePair(lines[0], lines[1]);
        } else if (lines.length == 1) {
            return new NamePair(lines[0], "");
        } else {
            return new NamePair("", "");
        }
    }

    private static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    public City lookup(String language,LatLng coordinates, int radius) {
        // Radius in meters; the search runs with 1,000,000, then 2,000,000 and so on, stopping at
        // the first radius that finds a cell.
        int accuracy = 1000000; // keep widening the search radius until a cell is found
        if (index == null) {
            return null;
        }
        Integer result = null;
        int i = 1;
        while (result == null) {
            IndexHeader index = this.index;

            double latRadians = Math.toRadians(coordinates.lat);
            double lngRadians = Math.toRadians(coordinates.lng);
            double cosLatRad = Math.cos(latRadians);
            double sinLatRad = Math.sin(latRadians);
            double cosLngRad = Math.cos(lngRadians);
            double sinLngRad = Math.sin(lngRadians);
            // The same scale NearestCellSearch uses to turn meters into grid units, so point and
            // radius share units.
            double sphereRadius = 2.68435455875E8d;
            double axisDistance = cosLatRad * sphereRadius;
            // Cartesian point on a sphere: lat 0, lng 0 gives (268435455, 0, 0) after truncation,
            // and the poles lie on the z axis.
            GridPoint from = new GridPoint((int) (axisDistance * cosLngRad), (int) (axisDistance * sinLngRad),
                    (int) (sphereRadius * sinLatRad));

            int radius1 = accuracy * i;
            result = new NearestCellSearch(index, from, radius1).result;
            i++;
        }
        if (result != null) {
            try {
                NamePair name;
                int offset = result;
                name = readLine(offset, language);
                char[] buffer = new char[2];
                reader.reset();
                // Country records take 3 chars each and the first 2 are the code: cell 5 skips 15
                // chars and reads chars 15 and 16.
                reader.skip(offset * 3);
                reader.read(buffer, 0, 2);
                String cc = new String(buffer, 0, 2);
                // An empty name and region in the requested language fall back to English, which
                // needs an "en" stream to have been added.
                if (isEmpty(name.name) && isEmpty(name.region)) {
                    name = readLine(result, "en");
                }
                City city;
                if (isEmpty(name.region)) {
                    city = new City(name.name, name.name, cc);
                } else {
                    city = new City(name.name + ", " + name.region, name.name, cc);
                }
                return city;
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Afterwards lookups in that language return null until addStream registers it again.
     */
    public void closeStream(String language) throws IOException {
        if (streams.containsKey(language)) {
            streams.get(language).close();
            streams.remove(language);
        }
    }

    /**
     * Reads the whole stream once, recording the byte position of each newline: "ab\ncd\n" gives
     * [2, 5]. Text after the last newline gets no entry, so it cannot be looked up.
     */
    public void addStream(String language, InputStream dataStream) throws IOException {
        List<Integer> li = new ArrayList<Integer>();
        int b;
        int bytesRead = 0;

        BufferedInputStream bis = new BufferedInputStream(dataStream);
        // The unlimited mark makes the buffer keep every byte read, so readLine can later reset to
        // the start; the whole stream stays in memory.
        bis.mark(Integer.MAX_VALUE);
        streams.put(language, bis);
        while ((b = bis.read()) != -1) {
            if (b == '\n') {
                li.add(bytesRead);
            }
            bytesRead++;
        }
        lineOffsets.put(language, li);
    }
}
