// Stand-in for the map SDK's polyline: points drawn as a line on the map until remove().
package com.amap.api.maps.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Polyline {

    private final List<LatLng> points;
    private final int color;
    private final float width;
    private final Runnable onChange;
    private boolean removed;

    /** Made by AMap.addPolyline; onChange redraws the map. */
    public Polyline(PolylineOptions options, Runnable onChange) {
        this.points = Collections.unmodifiableList(new ArrayList<LatLng>(options.getPoints()));
        this.color = options.getColor();
        this.width = options.getWidth();
        this.onChange = onChange;
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public int getColor() {
        return color;
    }

    public float getWidth() {
        return width;
    }

    public boolean isRemoved() {
        return removed;
    }

    public void remove() {
        removed = true;
        onChange.run();
    }
}
