/*
 * Java front for native tile queries in the "ngnative" library, which is loaded when the class is
 * first initialized. Each public method turns its enum arguments into int codes with getValue,
 * calls a private native method and returns the result unchanged. The bounding-box array is
 * wrapped with Arrays.asList. The enums map codes back with forInt, which throws
 * IllegalArgumentException for any unknown code. The instance is a lazily created singleton with
 * double-checked locking.
 */
package com.zentatec.ngx.tile;

import java.util.Arrays;
import java.util.List;

public final class SKTileManager {

    /**
     * Singleton instance of current class.
     */
    private static volatile SKTileManager instance = null;

    public enum SKOperationType {
        ENUMERATE (0),
        ENUMERATE_AND_DOWNLOAD (1),
        EXIST (2),
        NOT_EXIST (3);

        private int value;

        SKOperationType(int value) {
            this.value = value;
        }

        public final int getValue() {
            return value;
        }

        /**
         * Scans values() in order and returns the first match.
         */
        public static SKOperationType forInt(int value) {
            for (SKOperationType type : SKOperationType.values()) {
                if (type.getValue() == value) {
                    return type;
                }
            }
            throw new IllegalArgumentException("Invalid SKOperationType id : " + value);
        }
    }

    public enum SKTileType {
        TILE_TYPE_POI (1),
        TILE_TYPE_ROAD (2),
        TILE_TYPE_SHAPE (4),
        TILE_TYPE_TEXT (8),
        /**
         * 1, 2, 4 and 8 are separate bits, and 15 is their OR. getTilesInBoundingBox takes a raw
         * int, so a mix such as 1|2 = 3 can be passed, but forInt(3) throws.
         */
        TILE_TYPE_ALL (15);

        private int value;

        SKTileType(int value) {
            this.value = value;
        }

        public final int getValue() {
            return value;
        }

        public static SKTileType forInt(int value) {
            for (SKTileType type : SKTileType.values()) {
                if (type.getValue() == value) {
                    return type;
                }
            }
            throw new IllegalArgumentException("Invalid SKTileType id : " + value);
        }
    }

    static {
        // Runs once on first use of the class. If the library cannot be loaded,
        // UnsatisfiedLinkError is thrown then.
        System.loadLibrary("ngnative");
    }

    /**
     * Static method for getting the singleton instance.
     *
     * @return instance of current class, as singleton.
     */
    public static SKTileManager getInstance() {
        if (instance == null) {
            synchronized (SKTileManager.class) {
                if (instance == null) {
                    instance = new SKTileManager();
                }
            }
        }
        return instance;
    }

    /**
     * Private constructor due to singularity pattern.
     */
    private SKTileManager() {

    }

    public final List<String> getTilesInBoundingBox(int firstLng, int firstLat, int secondLng, int secondLat, int zoom,
            SKOperationType type, int tileTypeFlags, byte resolution) {
        // The list is fixed-size and backed by the native array, so add or remove throws
        // UnsupportedOperationException.
        return Arrays.asList(gettilesinboundingbox(firstLng, firstLat, secondLng, secondLat, zoom, type.getValue(),
                tileTypeFlags, resolution));
    }

    public final SKTileContent getSpecificTile(SKTileType tileType, int tileId, SKOperationType operationType,
            int existFilter, boolean isNightModeOn) {
        return getspecifictile(tileType.getValue(), tileId, operationType.getValue(), existFilter, isNightModeOn);
    }

    private native SKTileContent getspecifictile(int tileType, int tileId, int operationType, int existFilter,
            boolean isNightModeOn);

    private native String[] gettilesinboundingbox(int firstLng, int firstLat, int secondLng, int secondLat, int zoom,
            int operationType, int tileTypeFlags, byte resolution);

    public final float getExistingTilePercentage(double firstLng, double firstLat, int zoom, int resolution) {
        // The doubles are narrowed to float, and resolution keeps only its low 16 bits, so 70000
        // becomes 4464.
        return existingtilespercentage((float) firstLng, (float) firstLat, zoom, (short) resolution);
    }

    private native float existingtilespercentage(float firstLng, float firstLat, int zoom, short resolution);

    public final String getTextTileForRoadTile(int tileId, SKOperationType operationType, int existFilter) {
        return gettexttileforroadtile(tileId, operationType.getValue(), existFilter);
    }

    private native String gettexttileforroadtile(int tileId, int operationType, int existFilter);

}
