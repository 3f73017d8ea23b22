// Stands in for the offline map SDK com.zentatec.ngx, which cannot be had: only what the app calls.
package com.zentatec.ngx.map;

import android.content.Context;
import android.view.View;

import com.zentatec.ngx.SKMaps;

/** The scale bar: a plain view that keeps its settings; nothing is drawn. */
public class SKMapScaleView extends View {
    private SKMaps.SKDistanceUnitType distanceUnit;
    private int darkerColor;
    private int lighterColor;
    private int textColor;
    private boolean fadeOutEnabled;

    public SKMapScaleView(Context context) {
        super(context);
    }

    public void setDistanceUnit(SKMaps.SKDistanceUnitType unit) {
        distanceUnit = unit;
    }

    public void setDarkerColor(int color) {
        darkerColor = color;
    }

    public void setLighterColor(int color) {
        lighterColor = color;
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    public void setFadeOutEnabled(boolean enabled) {
        fadeOutEnabled = enabled;
    }
}
