// Stand-in for the map SDK's camera update: a new camera position, a zoom step or a zoom level.
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;

public final class CameraUpdate {

    static final float MIN_ZOOM = 3;
    static final float MAX_ZOOM = 20;

    private final CameraPosition position;
    private final float zoomBy;
    private final float zoomTo;

    /** Either position, or zoomTo (NaN when unused), or a zoomBy step. */
    CameraUpdate(CameraPosition position, float zoomBy, float zoomTo) {
        this.position = position;
        this.zoomBy = zoomBy;
        this.zoomTo = zoomTo;
    }

    /** The camera after this update, with the zoom kept within 3..20. */
    CameraPosition applyTo(CameraPosition current) {
        CameraPosition next = position;
        if (next == null) {
            float zoom = Float.isNaN(zoomTo) ? current.zoom + zoomBy : zoomTo;
            next = new CameraPosition(current.target, zoom, current.tilt, current.bearing);
        }
        float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, next.zoom));
        return new CameraPosition(next.target, zoom, next.tilt, next.bearing);
    }
}
