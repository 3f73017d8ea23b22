// Stands in for the offline map SDK com.zentatec.ngx, which cannot be had: only what the app calls.
package com.zentatec.ngx.routing;

import com.zentatec.ngx.SKCoordinate;

import java.util.ArrayList;
import java.util.List;

public class SKRouteSettings {
    public enum SKRouteMode { BICYCLE_FASTEST, BICYCLE_QUIETEST, BICYCLE_SHORTEST, CAR_FASTEST, CAR_SHORTEST, EFFICIENT, PEDESTRIAN }

    SKCoordinate start;
    SKCoordinate destination;
    List<SKViaPoint> viaPoints = new ArrayList<>();
    SKRouteMode routeMode = SKRouteMode.CAR_FASTEST;
    int maximumReturnedRoutes = 1;

    public void setStartCoordinate(SKCoordinate start) {
        this.start = start;
    }

    public void setDestinationCoordinate(SKCoordinate destination) {
        this.destination = destination;
    }

    public void setViaPoints(List<SKViaPoint> viaPoints) {
        this.viaPoints = new ArrayList<>(viaPoints);
    }

    public void setRouteMode(SKRouteMode routeMode) {
        this.routeMode = routeMode;
    }

    public void setMaximumReturnedRoutes(int count) {
        maximumReturnedRoutes = count;
    }
}
