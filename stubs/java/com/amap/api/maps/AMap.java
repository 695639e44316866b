// Stand-in for the map SDK's map controller: keeps the camera, map type and overlays that its
// TextureMapView draws, and reports camera changes to the listener synchronously.
package com.amap.api.maps;

import android.view.View;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AMap {

    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;

    private final View view;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<Marker>();
    private final List<Polyline> polylines = new ArrayList<Polyline>();
    private final Runnable redraw = new Runnable() {
        @Override
        public void run() {
            view.postInvalidate();
        }
    };
    private CameraPosition camera = new CameraPosition(new LatLng(39.908, 116.397), 10, 0, 0);
    private int mapType = MAP_TYPE_NORMAL;
    private OnCameraChangeListener cameraListener;

    public interface OnCameraChangeListener {

        void onCameraChange(CameraPosition position);

        void onCameraChangeFinish(CameraPosition position);
    }

    public interface CancelableCallback {

        void onFinish();

        void onCancel();
    }

    AMap(View view) {
        this.view = view;
    }

    public void setMapType(int mapType) {
        this.mapType = mapType;
        redraw.run();
    }

    public int getMapType() {
        return mapType;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void animateCamera(CameraUpdate update) {
        animateCamera(update, 0, null);
    }

    /** Applies the update at once; a change calls onCameraChange then onCameraChangeFinish. */
    public void animateCamera(CameraUpdate update, long duration, CancelableCallback callback) {
        // The duration is ignored: unlike the AMap SDK, which animates over it, the listener and
        // callback both run before this returns, and onCancel is never called.
        CameraPosition next = update.applyTo(camera);
        if (!next.equals(camera)) {
            camera = next;
            redraw.run();
            if (cameraListener != null) {
                cameraListener.onCameraChange(camera);
                cameraListener.onCameraChangeFinish(camera);
            }
        }
        if (callback != null) {
            callback.onFinish();
        }
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, redraw);
        markers.add(marker);
        redraw.run();
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, redraw);
        polylines.add(polyline);
        redraw.run();
        return polyline;
    }

    /** The markers added and not removed, oldest first. */
    public List<Marker> getMapScreenMarkers() {
        // Unlike the AMap SDK, which returns only markers inside the visible screen, this returns
        // markers wherever they lie.
        for (Iterator<Marker> it = markers.iterator(); it.hasNext();) {
            if (it.next().isRemoved()) {
                it.remove();
            }
        }
        return new ArrayList<Marker>(markers);
    }

    /** The polylines added and not removed, oldest first. */
    public List<Polyline> getPolylines() {
        for (Iterator<Polyline> it = polylines.iterator(); it.hasNext();) {
            if (it.next().isRemoved()) {
                it.remove();
            }
        }
        return new ArrayList<Polyline>(polylines);
    }

    /**
     * Ignored, so no my-location layer is ever drawn, unlike the SDK.
     */
    public void setMyLocationEnabled(boolean enabled) {
    }

    public void setMyLocationStyle(MyLocationStyle style) {
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        this.cameraListener = listener;
    }

    /** Degrees of latitude or longitude per pixel at the current zoom (256-pixel world at zoom 0). */
    double degreesPerPixel() {
        return 360.0 / (256.0 * Math.pow(2, camera.zoom));
    }

    /** Moves the camera by a drag of dx, dy pixels and calls onCameraChange. */
    void panBy(float dx, float dy) {
        double step = degreesPerPixel();
        double lat = Math.max(-85, Math.min(85, camera.target.latitude + dy * step));
        double lng = camera.target.longitude - dx * step;
        lng = ((lng + 540) % 360) - 180;
        CameraPosition next = new CameraPosition(new LatLng(lat, lng), camera.zoom, camera.tilt, camera.bearing);
        if (!next.equals(camera)) {
            camera = next;
            redraw.run();
            if (cameraListener != null) {
                cameraListener.onCameraChange(camera);
            }
        }
    }

    /** Ends a drag: calls onCameraChangeFinish. */
    void panFinished() {
        if (cameraListener != null) {
            cameraListener.onCameraChangeFinish(camera);
        }
    }
}
