// Stand-in for the map SDK's my-location layer style: a type and an update interval; the
// stand-in map does not draw the layer.
package com.amap.api.maps.model;

public class MyLocationStyle {

    private int myLocationType;
    private long interval;

    public MyLocationStyle myLocationType(int type) {
        this.myLocationType = type;
        return this;
    }

    public MyLocationStyle interval(long interval) {
        this.interval = interval;
        return this;
    }

    public int getMyLocationType() {
        return myLocationType;
    }

    public long getInterval() {
        return interval;
    }
}
