// Stand-in for the map SDK's moving marker: one marker that travels along its points over the
// total duration, stepped every 100 ms by a main-looper Handler.
package com.amap.api.maps.utils.overlay;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class SmoothMoveMarker {

    private static final long STEP_MS = 100;

    private final AMap map;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<LatLng> points = new ArrayList<LatLng>();
    private BitmapDescriptor descriptor;
    private Marker marker;
    private int totalSeconds = 1;
    private long startTime;
    private boolean moving;

    private final Runnable step = new Runnable() {
        @Override
        public void run() {
            if (!moving || marker == null) {
                return;
            }
            long total = totalSeconds * 1000L;
            float fraction = total <= 0 ? 1
                    : Math.min(1f, (SystemClock.uptimeMillis() - startTime) / (float) total);
            // Only the position changes here: the marker is not turned to face along the current
            // segment, as the SDK's moving marker is.
            marker.setPosition(positionAt(fraction));
            if (fraction < 1) {
                handler.postDelayed(this, STEP_MS);
            } else {
                moving = false;
            }
        }
    };

    public SmoothMoveMarker(AMap map) {
        this.map = map;
    }

    /** The icon; set it before setPoints, which adds the marker. */
    public void setDescriptor(BitmapDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    /** Copies the points and puts the marker (added to the map if needed) on the first one. */
    public void setPoints(List<LatLng> points) {
        this.points.clear();
        this.points.addAll(points);
        if (this.points.isEmpty()) {
            return;
        }
        if (marker == null) {
            marker = map.addMarker(new MarkerOptions().position(this.points.get(0)).icon(descriptor));
        } else {
            marker.setPosition(this.points.get(0));
        }
    }

    public void setTotalDuration(int seconds) {
        this.totalSeconds = seconds;
    }

    public void startSmoothMove() {
        if (marker == null || points.isEmpty()) {
            return;
        }
        handler.removeCallbacks(step);
        startTime = SystemClock.uptimeMillis();
        moving = true;
        handler.post(step);
    }

    public void stopMove() {
        moving = false;
        handler.removeCallbacks(step);
    }

    public void removeMarker() {
        if (marker != null) {
            marker.remove();
            marker = null;
        }
    }

    public void destroy() {
        stopMove();
        removeMarker();
        points.clear();
    }

    /** The point a fraction of the way along the line, by distance in degrees. */
    private LatLng positionAt(float fraction) {
        double length = 0;
        for (int i = 1; i < points.size(); i++) {
            length += distance(points.get(i - 1), points.get(i));
        }
        double remaining = length * fraction;
        for (int i = 1; i < points.size(); i++) {
            LatLng a = points.get(i - 1);
            LatLng b = points.get(i);
            double segment = distance(a, b);
            if (remaining <= segment && segment > 0) {
                double t = remaining / segment;
                return new LatLng(a.latitude + (b.latitude - a.latitude) * t,
                        a.longitude + (b.longitude - a.longitude) * t);
            }
            remaining -= segment;
        }
        return points.get(points.size() - 1);
    }

    /**
     * This is a straight distance in degrees with longitude unscaled, so the pace along the line
     * is not the even ground speed of the SDK, which measures segments in metres.
     */
    private static double distance(LatLng a, LatLng b) {
        double dLat = b.latitude - a.latitude;
        double dLng = b.longitude - a.longitude;
        return Math.sqrt(dLat * dLat + dLng * dLng);
    }
}
