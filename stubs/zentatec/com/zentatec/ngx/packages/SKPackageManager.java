// Stands in for the offline map SDK com.zentatec.ngx, which cannot be had: only what the app calls.
package com.zentatec.ngx.packages;

import com.zentatec.ngx.SKMaps;
import com.zentatec.ngx.versioning.SKVersioningManager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Installs offline packages into the maps path: package NAME is the file NAME.skm in the given folder
 * together with every other NAME.* file there. They are moved to MAPS/v1/VERSION/package/ and the
 * name is added to MAPS/installed_packages.txt, which is the installed list.
 */
public class SKPackageManager {
    private static final String INSTALLED_LIST = "installed_packages.txt";
    private static final int STATUS_OK = 0;
    private static final int STATUS_NO_PACKAGE = 1;
    private static final int STATUS_IO_ERROR = 2;

    private static SKPackageManager instance;

    public static synchronized SKPackageManager getInstance() {
        if (instance == null) {
            instance = new SKPackageManager();
        }
        return instance;
    }

    public synchronized SKPackage[] getInstalledPackages() {
        Set<String> names = readInstalled();
        SKPackage[] packages = new SKPackage[names.size()];
        int i = 0;
        for (String name : names) {
            packages[i++] = new SKPackage(name);
        }
        return packages;
    }

    public synchronized int addOfflinePackage(String path, String name) {
        File[] files = new File(path).listFiles();
        String mapsPath = SKMaps.getInstance().getMapsPath();
        if (mapsPath == null || files == null || !new File(path, name + ".skm").isFile()) {
            return STATUS_NO_PACKAGE;
        }
        File packageDir = new File(mapsPath, "v1" + File.separator + SKVersioningManager.getInstance().getLocalMapVersion() + File.separator + "package");
        try {
            Files.createDirectories(packageDir.toPath());
            for (File file : files) {
                if (file.isFile() && file.getName().startsWith(name + ".")) {
                    Files.move(file.toPath(), new File(packageDir, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
            Set<String> names = readInstalled();
            names.add(name);
            writeInstalled(names);
        } catch (IOException e) {
            return STATUS_IO_ERROR;
        }
        return STATUS_OK;
    }

    public synchronized boolean deleteOfflinePackage(String name) {
        Set<String> names = readInstalled();
        if (!names.remove(name)) {
            return false;
        }
        File[] versionDirs = new File(SKMaps.getInstance().getMapsPath(), "v1").listFiles();
        if (versionDirs != null) {
            for (File versionDir : versionDirs) {
                File[] files = new File(versionDir, "package").listFiles();
                if (files == null) {
                    continue;
                }
                for (File file : files) {
                    if (file.getName().startsWith(name + ".") && !file.delete()) {
                        return false;
                    }
                }
            }
        }
        try {
            writeInstalled(names);
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    private Set<String> readInstalled() {
        Set<String> names = new LinkedHashSet<>();
        String mapsPath = SKMaps.getInstance().getMapsPath();
        if (mapsPath == null) {
            return names;
        }
        File list = new File(mapsPath, INSTALLED_LIST);
        if (list.isFile()) {
            try {
                for (String line : Files.readAllLines(list.toPath(), StandardCharsets.UTF_8)) {
                    if (!line.isEmpty()) {
                        names.add(line);
                    }
                }
            } catch (IOException e) {
                // an unreadable list counts as nothing installed
            }
        }
        return names;
    }

    private void writeInstalled(Set<String> names) throws IOException {
        File list = new File(SKMaps.getInstance().getMapsPath(), INSTALLED_LIST);
        Files.write(list.toPath(), new ArrayList<>(names), StandardCharsets.UTF_8);
    }
}
