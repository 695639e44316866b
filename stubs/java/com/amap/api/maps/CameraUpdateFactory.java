// Stand-in for the map SDK's camera update factory.
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(CameraPosition position) {
        return new CameraUpdate(position, 0, Float.NaN);
    }

    public static CameraUpdate zoomIn() {
        return new CameraUpdate(null, 1, Float.NaN);
    }

    public static CameraUpdate zoomOut() {
        return new CameraUpdate(null, -1, Float.NaN);
    }

    public static CameraUpdate zoomTo(float zoom) {
        return new CameraUpdate(null, 0, zoom);
    }
}
