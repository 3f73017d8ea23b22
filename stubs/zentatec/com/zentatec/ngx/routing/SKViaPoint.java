// Stands in for the offline map SDK com.zentatec.ngx, which cannot be had: only what the app calls.
package com.zentatec.ngx.routing;

import com.zentatec.ngx.SKCoordinate;

public class SKViaPoint {
    final int id;
    final SKCoordinate position;

    public SKViaPoint(int id, SKCoordinate position) {
        this.id = id;
        this.position = position;
    }
}
