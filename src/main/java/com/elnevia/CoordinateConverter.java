/*
 * Converts between latitude/longitude and a triple of integers, with an IndexLookup supplying the
 * linear position of each grid band. toTriple validates and rounds the coordinate and splits it
 * into a 1/24-degree band pair plus offsets inside the band. It then asks the lookup for the
 * band's position, scrambles the result by a per-block multiplication modulo the block size, and
 * unpacks the scrambled number into three integers by cube shells. toSquare and toLatLng run the
 * same steps backwards, returning null when the number falls outside blocks 0-15 or the lookup
 * returns null.
 */
package com.elnevia;

import com.elnevia.common.LatLng;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;

public final class CoordinateConverter {
    /**
     * Per-block multipliers applied modulo blockSizes in toTriple; toSquare undoes them with the
     * three inverse tables.
     */
    private final static long[] multipliers = {
        9401181441L,
        87526181441L,
        118776181441L,
        525026181441L,
        337526181441L,
        1400026181441L,
        1790651181441L,
        2618776181441L,
        2275026181441L,
        228151181441L,
        1228151181441L,
        2673590513073L,
        2275026181441L,
        7962526181441L,
        1587526181441L,
        11025026181441L
    };
    private final static long[] inverseHigh = {
        13966662656L,
        29591662656L,
        13966662656L,
        529591662656L,
        545216662656L,
        1013966662656L,
        810841662656L,
        2232716662656L,
        3310841662656L,
        2263966662656L,
        1467091662656L,
        1918707887552L,
        4513966662656L,
        5951466662656L,
        8810841662656L,
        4404591662656L
    };
    private final static long[] inverseMid = {
        7419799296L,
        85544799296L,
        132419799296L,
        444919799296L,
        804294799296L,
        960544799296L,
        1179294799296L,
        1569919799296L,
        960544799296L,
        4085544799296L,
        1913669799296L,
        3625302266432L,
        2710544799296L,
        8241794799296L,
        3304294799296L,
        8835544799296L
    };
    private final static long[] inverseLow = {
        12459868161L,
        12459868161L,
        184334868161L,
        418709868161L,
        840584868161L,
        668709868161L,
        59334868161L,
        59334868161L,
        778084868161L,
        1934334868161L,
        3934334868161L,
        1560207133137L,
        1434334868161L,
        1949959868161L,
        403084868161L,
        7778084868161L
    };
    /**
     * Ascending block starts where start i plus blockSizes[i] equals start i+1 for blocks 0-15.
     * Long.MAX_VALUE ends the table so that findBlock's scan stops.
     */
    private final static long[] blockStarts = {
        0L,
        15625000000L,
        125000000000L,
        421875000000L,
        1000000000000L,
        1953125000000L,
        3375000000000L,
        5359375000000L,
        8000000000000L,
        11390625000000L,
        15625000000000L,
        20796875000000L,
        27000000000000L,
        34328125000000L,
        42875000000000L,
        52734375000000L,
        64000000000000L,
        Long.MAX_VALUE
    };
    private final static long[] blockSizes = {
        15625000000L,
        109375000000L,
        296875000000L,
        578125000000L,
        953125000000L,
        1421875000000L,
        1984375000000L,
        2640625000000L,
        3390625000000L,
        4234375000000L,
        5171875000000L,
        6203125000000L,
        7328125000000L,
        8546875000000L,
        9859375000000L,
        11265625000000L
    };
    /**
     * Cell count per latitude band, computed with the same formula as AddressDataLoader's table,
     * and passed to each GridSquare as its longitude cell count.
     */
    private int[] latitudeWeight = new int[4320];

    public CoordinateConverter() {
        for (int i = 0; i < latitudeWeight.length; ++i) {
            latitudeWeight[i] = (int) Math.max(1, Math.floor(Math.cos((-90 + (i + 0.5) / 24) / 180 * Math.PI) * 1546));
        }
    }

    /**
     * Rounds to six decimal places, with halves going away from zero. 12.3456789 becomes
     * 12345679.4 after scaling and the half step, which truncates to 12345679, giving 12.345679.
     * -12.3456789 gives -12.345679 because the cast truncates toward zero.
     */
    public final static double roundCoordinate(double coordinate) {
        coordinate *= 1000000;

        coordinate = (long) (coordinate >= 0 ? coordinate + 0.5 : coordinate - 0.5);

        return coordinate / 1000000;
    }

    /**
     * Returns the index of the last start not above position; positions at or past 64000000000000
     * give 16.
     */
    private static int findBlock(long position) {
        int blockIndex = 0;

        // Uses less-than-or-equal, so a position equal to a block start maps to that block.
        while (blockStarts[blockIndex + 1] <= position) {
            blockIndex++;
        }

        return blockIndex;
    }

    /**
     * Keeps only the part after the decimal point and rounds it to ten places, dropping binary
     * noise left by the subtraction; callers here pass only non-negative values.
     */
    private static double fractionalPart(double x) {
        BigDecimal decimal = new BigDecimal(x - (long) x);
        decimal = decimal.setScale(10, RoundingMode.HALF_UP);

        return decimal.doubleValue();
    }

    /**
     * Maps a coordinate to its band pair and offsets without using any index, and throws
     * InvalidCoordinatesException outside ±90/±180. For 0,0 the normalized values are 4320 and
     * 2160, both whole numbers, so both offsets are 0 and the band's cell count is 1545.
     */
    public final GridSquare toGridSquare(double latitude, double longitude) {

        if (latitude < -90 || latitude > 90 || longitude > 180 || longitude < -180) {
            throw new InvalidCoordinatesException("Invalid coordinates: " + latitude + "," + longitude);
        }

        latitude = roundCoordinate(latitude);
        longitude = roundCoordinate(longitude);
        // The north pole and the antimeridian wrap to -90 and -180, which keeps the band indices
        // within 0-4319 and 0-8639.
        if (latitude == 90) {
            latitude = -90;
        }

        if (longitude == 180) {
            longitude = -180;
        }

        double normalizedLongitude = longitude + 180;
        normalizedLongitude *= 24;

        int columnIndex = (int) Math.floor(normalizedLongitude);

        double normalizedLatitude = latitude + 90;
        normalizedLatitude *= 24;

        int rowIndex = (int) Math.floor(normalizedLatitude);

        double a = (int) Math.max(1, Math.floor(Math.cos((-90 + ((rowIndex + 0.5) / 24)) / 180 * Math.PI) * 1546));
        double b = fractionalPart(normalizedLongitude);
        double ab = a * b;
        // Longitude offset is the band's cell count times the fraction across the band; a fraction
        // of 0.5 with 1545 cells gives 772.
        double rowOffset = Math.floor(ab);

        // Latitude offset is the fraction up the band, counted in 1546 equal steps.
        int columnOffset = (int) Math.floor(fractionalPart(normalizedLatitude) * 1546);

        // rowOffset, which comes from longitude, fills the longitude offset slot, and
        // columnOffset, from latitude, fills the latitude slot.
        return new GridSquare(
            columnIndex,
            rowIndex,
                (int) rowOffset,
            columnOffset,
            latitudeWeight[rowIndex]
        );


    }

    /**
     * Cube-shell packing: N = max(a, b, c) picks the shell [N³, (N+1)³) of 3N²+3N+1 numbers, split
     * into (N+1)² numbers for a = N, N(N+1) for b = N with a < N, and N² for c = N. For example,
     * (1,0,0) gives 1, (0,1,0) gives 5 and (0,0,1) gives 7.
     */
    public final GridSquare toSquare(IndexLookup fs, int a, int b, int c) {
        long d;
        long N = Math.max(a, b);
        N = Math.max(N, c);

        long V = N * N * N;
        if (N == a) {
            d = V + (N + 1) * b + c;
        } else if (N == b) {
            d = V + N * N + 2 * N + 1 + (N + 1) * a + c;
        } else {
            d = V + 2 * N * N + 3 * N + 1 + N * a + b;
        }

        int currentBlock = findBlock(d);

        // Only blocks 0-15 have sizes and inverses, so a d at or past the final start returns
        // null.
        if (currentBlock < 0 || currentBlock > 15) {
            return null;
        }

        long blockOffset = d - blockStarts[currentBlock];

        // undoes the per-block multiplication done in toTriple, split into 16-bit parts
        long o = ((blockOffset >> 32) * inverseHigh[currentBlock] + ((blockOffset >> 16) & ((1 << 16) - 1)) *
                inverseMid[currentBlock] + (blockOffset & ((1 << 16) - 1)) * inverseLow[currentBlock]) % blockSizes[currentBlock];
        o += blockStarts[currentBlock];

        CellLocation lookup = fs.resolvePosition(o);
        if (lookup == null) {
            return null;
        }

        // Each longitude step inside the band covers 1546 positions, one per latitude step,
        // mirroring how toTriple adds columnOffset × 1546 + rowOffset.
        long remainingOffset = o - lookup.position();


        int columnIndex = lookup.column();
        int rowIndex = lookup.row();

        int columnOffset = (int) (remainingOffset / 1546);
        int rowOffset = (int) (remainingOffset % 1546);

        return new GridSquare(
            columnIndex,
            rowIndex,
                columnOffset,
            rowOffset,
            latitudeWeight[rowIndex]
        );
    }

    public final WordTriple toTriple(IndexLookup fs, final double latitude, final double longitude) {
        toGridSquare(latitude, longitude);

        if (latitude < -90 || latitude > 90 || longitude > 180 || longitude < -180) {
            throw new InvalidCoordinatesException("Invalid coordinates: " + latitude + "," + longitude);
        }

        double roundedLatitude = roundCoordinate(latitude);
        double roundedLongitude = roundCoordinate(longitude);
        if (roundedLatitude == 90) {
            roundedLatitude = -90;
        }

        if (roundedLongitude == 180) {
            roundedLongitude = -180;
        }

        double normalizedLongitude = (roundedLongitude + 180) * 24;
        int columnIndex = (int) Math.floor(normalizedLongitude);

        double normalizedLatitude = (roundedLatitude + 90) * 24;
        int rowIndex = (int) Math.floor(normalizedLatitude);

        double cellCount = (int) Math.max(1, Math.floor(Math.cos((-90 + ((rowIndex + 0.5) / 24)) / 180 * Math.PI) * 1546));
        int columnOffset = (int) Math.floor(cellCount * fractionalPart(normalizedLongitude));
        int rowOffset = (int) Math.floor(fractionalPart(normalizedLatitude) * 1546);

        // Base position of the band pair; the offsets inside the band are added next, with the
        // longitude offset in steps of 1546.
        long position = fs.positionOf(columnIndex, rowIndex);

        position += columnOffset * 1546 + rowOffset;

        int blockIndex = findBlock(position);
        long x = position - blockStarts[blockIndex];
        // Uses BigInteger because x times a multiplier can reach about 10^26, beyond the range of
        // long. The result stays below the block size, so it fits back into a long.
        long o = BigInteger.valueOf(x).multiply(BigInteger.valueOf(multipliers[blockIndex])).mod(BigInteger.valueOf(blockSizes[blockIndex])).longValue();


        long n = blockStarts[blockIndex] + o;
        int a, b, c;

        // Adding 0.1 keeps exact cubes from rounding below their root, so n = 8 gives t = 2.
        int t = (int) Math.pow(n + 0.1, (double) 1 / 3);
        long t2 = (long) t * t;
        long t3 = t2 * t;

        // These ranges mirror toSquare's three cases inside shell t. For n = 5 with t = 1, the
        // first test (5 < 5) fails and the second passes, leaving n = 0, so a = 0, b = 1 and c =
        // 0.
        if (n < t3 + t2 + 2L * t + 1) {
            n -= t3;
            a = t;
            b = (int) (n / (t + 1));
            c = (int) (n % (t + 1));
        } else if (n < t3 + 2 * t2 + 3L * t + 1) {
            n -= t3 + t2 + 2L * t + 1;
            a = (int) (n / (t + 1));
            b = t;
            c = (int) (n % (t + 1));
        } else if (n < t3 + 3 * t2 + 3L * t + 1) {
            n -= t3 + 2 * t2 + 3L * t + 1;
            a = (int) (n / t);
            b = (int) (n % t);
            c = t;
        } else {
            c = a = b = 0;
        }

        return new WordTriple(a, b, c);
    }

    /**
     * Returns null whenever toSquare does.
     */
    public final LatLng toLatLng(IndexLookup fs, int a, int b, int c) {
        GridSquare square = toSquare(fs, a, b, c);
        return square == null ? null : square.center();
    }

}
