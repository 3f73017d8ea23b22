// Stands in for the offline map SDK com.zentatec.ngx, which cannot be had: only what the app calls.
package com.zentatec.ngx.map;

import com.zentatec.ngx.SKCoordinate;

public class SKBoundingBox {
    private final SKCoordinate topLeft;
    private final SKCoordinate bottomRight;

    public SKBoundingBox(SKCoordinate topLeft, SKCoordinate bottomRight) {
        this.topLeft = topLeft;
        this.bottomRight = bottomRight;
    }

    public SKCoordinate getTopLeft() {
        return topLeft;
    }

    public SKCoordinate getBottomRight() {
        return bottomRight;
    }
}
