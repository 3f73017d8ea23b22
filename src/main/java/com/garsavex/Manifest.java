package com.garsavex;

/**
 * Holds the names of the permissions defined by the app.
 */
public final class Manifest {
    /**
     * Lower-case name mirrors the platform's Manifest.permission layout.
     */
    public static final class permission {
        public static final String GUIDE_DOWNLOAD_INFORMATION = "com.garsavex.permission.GUIDE_DOWNLOAD_INFORMATION";
    }
}
