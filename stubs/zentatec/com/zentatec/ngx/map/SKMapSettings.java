// Stands in for the offline map SDK com.zentatec.ngx, which cannot be had: only what the app calls.
package com.zentatec.ngx.map;

public class SKMapSettings {
    public enum SKHeadingMode { NONE, ROTATING_MAP }

    private boolean mapRotationEnabled = true;
    private boolean mapPanningEnabled = true;
    private boolean zoomWithAnchorEnabled;
    private boolean cityPoisShown;
    private boolean generatedPoisShown;
    private boolean importantPoisShown;
    private boolean currentPositionShown;
    SKHeadingMode headingMode = SKHeadingMode.NONE;
    private SKMapSurfaceView.SKOrientationIndicatorType orientationIndicatorType;
    private SKMapInternationalizationSettings internationalizationSettings;

    public void setMapRotationEnabled(boolean enabled) {
        mapRotationEnabled = enabled;
    }

    public void setMapPanningEnabled(boolean enabled) {
        mapPanningEnabled = enabled;
    }

    public void setZoomWithAnchorEnabled(boolean enabled) {
        zoomWithAnchorEnabled = enabled;
    }

    public void setCityPoisShown(boolean shown) {
        cityPoisShown = shown;
    }

    public void setGeneratedPoisShown(boolean shown) {
        generatedPoisShown = shown;
    }

    public void setImportantPoisShown(boolean shown) {
        importantPoisShown = shown;
    }

    public void setCurrentPositionShown(boolean shown) {
        currentPositionShown = shown;
    }

    public void setHeadingMode(SKHeadingMode mode) {
        headingMode = mode;
    }

    public void setOrientationIndicatorType(SKMapSurfaceView.SKOrientationIndicatorType type) {
        orientationIndicatorType = type;
    }

    public void setMapInternationalizationSettings(SKMapInternationalizationSettings settings) {
        internationalizationSettings = settings;
    }
}
