package com.zentatec.ngx.versioning;

import com.zentatec.ngx.Config;

/**
 * Singleton class representing the manager for getting essential information
 * about a particular map version
 * 
 */
public class SKLibraryVersioningManager {

    
    /**
     * Singleton instance of current class.
     */
    private static volatile SKLibraryVersioningManager instance = null;
    
    static {
        // Same native library as the tile manager; loading it again in the same class loader does
        // nothing.
        System.loadLibrary("ngnative");
    }

    /**
     * Static method for getting the singleton instance.
     * 
     * @return currrent class instance, as singleton.
     */
    public static SKLibraryVersioningManager getInstance() {
        // Double-checked locking on the volatile instance field, as in the other singletons.
        if (instance == null) {
            synchronized (SKLibraryVersioningManager.class) {
                if (instance == null) {
                    instance = new SKLibraryVersioningManager();
                }
            }
        }
        return instance;
    }

    /**
     * Return the file name of the current map version.
     * 
     * @return String representing the current map version file name
     */
    public String getMapVersionFileName() {
        return Config.VERSION_FILE_NAME;
    }

    /**
     * Returns the app environment running. Possible values:
     * "test"/"staging"/"production".
     * 
     * @return String representing the environment name
     */
    public String getEnvironment() {
        // The dev-server check comes first, so a dev chunks URL reports "test" even if the version
        // file name says staging.
        if (Config.MAP_CHUNKS_URL.contains("ng-dev")) {
            return "test";
        } else {
            // Any other case without "staging" in the file name falls through to "production".
            if (getMapVersionFileName().contains("staging")) {
                return "staging";
            } else {
                return "production";
            }
        }
    }

    /**
     * Returns the linked binaries library type.
     * 
     * @return String representing the library type.
     */
    public String getLibraryType() {
        return "publicSDK";
    }
    
    /**
     * Method to get the SDK version.
     * 
     * @return String representing the version of the SDK
     */
    public String getSDKVersion() {
        // A fixed string, not read from the native library.
        return "3.2";
    }

    /**
     * Returns the current traffic framework used status.
     * 
     * @return "true" if the current build uses the traffic framework
     */
    public String isTrafficUsed() {
        // Returned as a string, not a boolean.
        return "false";
    }

}
