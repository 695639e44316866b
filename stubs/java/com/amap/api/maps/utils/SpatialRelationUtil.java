// Stand-in for the map SDK's spatial helper: finds the listed point nearest to a given point.
package com.amap.api.maps.utils;

import android.util.Pair;

import com.amap.api.maps.model.LatLng;

import java.util.List;

public final class SpatialRelationUtil {

    private SpatialRelationUtil() {
    }

    /**
     * The index and the element of points nearest to point (longitude differences scaled by
     * cos(latitude)), or null for an empty list.
     */
    public static Pair<Integer, LatLng> calShortestDistancePoint(List<LatLng> points, LatLng point) {
        int best = -1;
        double bestDistance = Double.MAX_VALUE;
        double scale = Math.cos(Math.toRadians(point.latitude));
        for (int i = 0; i < points.size(); i++) {
            LatLng p = points.get(i);
            double dLat = p.latitude - point.latitude;
            double dLng = (p.longitude - point.longitude) * scale;
            double distance = dLat * dLat + dLng * dLng;
            if (distance < bestDistance) {
                bestDistance = distance;
                best = i;
            }
        }
        return best < 0 ? null : new Pair<Integer, LatLng>(best, points.get(best));
    }
}
