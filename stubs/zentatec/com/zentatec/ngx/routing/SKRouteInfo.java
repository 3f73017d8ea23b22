// Stands in for the offline map SDK com.zentatec.ngx, which cannot be had: only what the app calls.
package com.zentatec.ngx.routing;

public class SKRouteInfo {
    private final int routeId;
    private final int distance;
    private final int estimatedTime;

    SKRouteInfo(int routeId, int distance, int estimatedTime) {
        this.routeId = routeId;
        this.distance = distance;
        this.estimatedTime = estimatedTime;
    }

    public int getRouteID() {
        return routeId;
    }

    /** In metres. */
    public int getDistance() {
        return distance;
    }

    /** In seconds. */
    public int getEstimatedTime() {
        return estimatedTime;
    }
}
