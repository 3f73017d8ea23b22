// Stands in for the offline map SDK com.zentatec.ngx, which cannot be had: only what the app calls.
package com.zentatec.ngx.routing;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.zentatec.ngx.SKCoordinate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Without road data a route is the straight line start, via points (in the order given), destination.
 * Its length is the sum of the great-circle legs and its time that length at a typical speed for the
 * route mode. The result goes to the listener on the main thread.
 */
public class SKRouteManager {
    private static SKRouteManager instance;

    private final Map<Integer, List<SKCoordinate>> routes = new HashMap<>();
    private SKRouteListener listener;
    private int lastRouteId;

    public static synchronized SKRouteManager getInstance() {
        if (instance == null) {
            instance = new SKRouteManager();
        }
        return instance;
    }

    public synchronized void setRouteListener(SKRouteListener listener) {
        this.listener = listener;
    }

    public synchronized void clearCurrentRoute() {
        routes.remove(lastRouteId);
    }

    public synchronized void clearAllRoutesFromCache() {
        routes.clear();
    }

    public synchronized List<SKCoordinate> getCoordinatesForRouteByUniqueId(int routeId) {
        List<SKCoordinate> nodes = routes.get(routeId);
        return nodes == null ? null : new ArrayList<>(nodes);
    }

    public synchronized void calculateRoute(SKRouteSettings settings) {
        List<SKCoordinate> nodes = new ArrayList<>();
        nodes.add(settings.start);
        for (SKViaPoint viaPoint : settings.viaPoints) {
            nodes.add(viaPoint.position);
        }
        nodes.add(settings.destination);

        float[] leg = new float[1];
        double distance = 0;
        for (int i = 0; i + 1 < nodes.size(); i++) {
            Location.distanceBetween(nodes.get(i).getLatitude(), nodes.get(i).getLongitude(),
                    nodes.get(i + 1).getLatitude(), nodes.get(i + 1).getLongitude(), leg);
            distance += leg[0];
        }

        lastRouteId++;
        routes.put(lastRouteId, nodes);
        SKRouteInfo info = new SKRouteInfo(lastRouteId, (int) Math.round(distance),
                (int) Math.round(distance / metresPerSecond(settings.routeMode)));
        SKRouteListener target = listener;
        if (target == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            target.onRouteCalculationCompleted(info);
            target.onAllRoutesCompleted();
        });
    }

    private static double metresPerSecond(SKRouteSettings.SKRouteMode mode) {
        switch (mode) {
            case PEDESTRIAN:
                return 5 / 3.6;
            case BICYCLE_FASTEST:
            case BICYCLE_QUIETEST:
            case BICYCLE_SHORTEST:
                return 15 / 3.6;
            default:
                return 50 / 3.6;
        }
    }
}
