// Stand-in for the map SDK's my-location layer style: a type and an update interval; the
// stand-in map does not draw the layer.
package com.amap.api.maps.model;

public class MyLocationStyle {

    public MyLocationStyle myLocationType(int type) {
        return this;
    }

    public MyLocationStyle interval(long interval) {
        return this;
    }
}
