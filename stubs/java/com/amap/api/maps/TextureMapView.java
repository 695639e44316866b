// Stand-in for the map SDK's map view: draws a plain background by map type, the polylines and
// the marker icons around the camera (equirectangular, scaled by 2^zoom), and pans on drag.
package com.amap.api.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.Polyline;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TextureMapView extends View {

    private final AMap map = new AMap(this);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Map<Integer, Drawable> drawables = new HashMap<Integer, Drawable>();
    private float lastX;
    private float lastY;
    private boolean dragged;

    public TextureMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AMap getMap() {
        return map;
    }

    // The lifecycle calls have nothing to start, stop or save in the stand-in.

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onDestroy() {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only a one-finger drag is handled; unlike the SDK's view, pinch and double-tap do not
        // zoom, and two fingers neither rotate nor tilt the map.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                dragged = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - lastX;
                float dy = event.getY() - lastY;
                if (dx != 0 || dy != 0) {
                    dragged = true;
                    lastX = event.getX();
                    lastY = event.getY();
                    map.panBy(dx, dy);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragged) {
                    dragged = false;
                    map.panFinished();
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private float screenX(LatLng point, CameraPosition camera, double step) {
        // Longitude and latitude both scale linearly by the same degrees per pixel, unlike the
        // SDK's Mercator projection, so tracks far from the equator look squashed north to south
        // compared with the SDK.
        return (float) (getWidth() / 2.0 + (point.longitude - camera.target.longitude) / step);
    }

    private float screenY(LatLng point, CameraPosition camera, double step) {
        return (float) (getHeight() / 2.0 - (point.latitude - camera.target.latitude) / step);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(map.getMapType() == AMap.MAP_TYPE_SATELLITE ? 0xFF2F4F2F : 0xFFF2EEE3);
        CameraPosition camera = map.getCameraPosition();
        double step = map.degreesPerPixel();

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        for (Polyline line : map.getPolylines()) {
            List<LatLng> points = line.getPoints();
            if (points.isEmpty()) {
                continue;
            }
            Path path = new Path();
            path.moveTo(screenX(points.get(0), camera, step), screenY(points.get(0), camera, step));
            for (int i = 1; i < points.size(); i++) {
                path.lineTo(screenX(points.get(i), camera, step), screenY(points.get(i), camera, step));
            }
            paint.setColor(line.getColor());
            paint.setStrokeWidth(line.getWidth());
            canvas.drawPath(path, paint);
        }

        for (Marker marker : map.getMapScreenMarkers()) {
            BitmapDescriptor icon = marker.getIcon();
            if (icon == null || marker.getPosition() == null) {
                continue;
            }
            float x = screenX(marker.getPosition(), camera, step);
            float y = screenY(marker.getPosition(), camera, step);
            // Icons hang with their bottom centre on the point.
            Bitmap bitmap = icon.getBitmap();
            if (bitmap != null) {
                canvas.drawBitmap(bitmap, x - bitmap.getWidth() / 2f, y - bitmap.getHeight(), null);
                continue;
            }
            Drawable drawable = drawable(icon.getResourceId());
            if (drawable != null) {
                int w = drawable.getIntrinsicWidth();
                int h = drawable.getIntrinsicHeight();
                drawable.setBounds((int) (x - w / 2f), (int) (y - h), (int) (x + w / 2f), (int) y);
                drawable.draw(canvas);
            }
        }
    }

    @SuppressWarnings("deprecation")
    private Drawable drawable(int resourceId) {
        if (resourceId == 0) {
            return null;
        }
        Drawable drawable = drawables.get(resourceId);
        if (drawable == null) {
            drawable = getResources().getDrawable(resourceId);
            drawables.put(resourceId, drawable);
        }
        return drawable;
    }
}
