// Stands in for the offline map SDK com.zentatec.ngx, which cannot be had: only what the app calls.
package com.zentatec.ngx;

import com.zentatec.ngx.map.SKMapViewStyle;

public class SKMapsInitSettings {
    String mapResourcesPath;
    String preinstalledMapsPath;
    String mapsPath;
    String coreDumpPath;
    SKMapViewStyle mapViewStyle;
    int requestedMapVersion;

    public void setMapResourcesPath(String path) {
        mapResourcesPath = path;
    }

    public void setPreinstalledMapsPath(String path) {
        preinstalledMapsPath = path;
    }

    public void setMapsPath(String path) {
        mapsPath = path;
    }

    public void setCoreDumpPath(String path) {
        coreDumpPath = path;
    }

    public void setCurrentMapViewStyle(SKMapViewStyle style) {
        mapViewStyle = style;
    }

    public void setRequestedMapVersion(int version) {
        requestedMapVersion = version;
    }
}
