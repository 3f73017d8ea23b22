// Stands in for the offline map SDK com.zentatec.ngx, which cannot be had: only what the app calls.
package com.zentatec.ngx;

import java.io.File;

/** Registers storage paths with SKMaps and switches the maps path to one of them. */
public class SKStorageManager {

    public int addStoragePath(String path) {
        SKMaps maps = SKMaps.getInstance();
        synchronized (maps) {
            int index = maps.storagePaths.indexOf(path);
            if (index < 0) {
                maps.storagePaths.add(path);
                index = maps.storagePaths.size() - 1;
            }
            return index;
        }
    }

    public boolean changeStoragePath(int index) {
        SKMaps maps = SKMaps.getInstance();
        synchronized (maps) {
            if (index < 0 || index >= maps.storagePaths.size()) {
                return false;
            }
            File dir = new File(maps.storagePaths.get(index));
            if (!dir.isDirectory() && !dir.mkdirs()) {
                return false;
            }
            maps.setMapsPath(dir.getAbsolutePath() + File.separator);
            return true;
        }
    }
}
