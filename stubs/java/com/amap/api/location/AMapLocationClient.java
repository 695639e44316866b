// Stand-in for the map SDK's location client: takes the device's last known fix from
// LocationManager (GPS, else network) and its address from android.location.Geocoder, and
// reports on the main thread once, or every interval until stopLocation.
package com.amap.api.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

public class AMapLocationClient {

    /** Error code when location permission is missing. */
    private static final int ERROR_NO_PERMISSION = 12;
    /** Error code when the device has no last known fix. */
    private static final int ERROR_NO_FIX = 13;

    private static Context geocoderContext;
    private static Geocoder geocoder;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private AMapLocationListener listener;
    private boolean started;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!started) {
                return;
            }
            if (option.isOnceLocation()) {
                started = false;
            } else {
                handler.postDelayed(this, option.getInterval());
            }
            AMapLocation location = locate();
            if (listener != null) {
                listener.onLocationChanged(location);
            }
        }
    };

    public AMapLocationClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * The Geocoder used for addresses, one per application. Under Robolectric a test gives it an
     * answer with shadowOf(AMapLocationClient.getGeocoder(context)).setFromLocation(addresses).
     */
    public static synchronized Geocoder getGeocoder(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (geocoder == null || geocoderContext != app) {
            geocoderContext = app;
            geocoder = new Geocoder(app);
        }
        return geocoder;
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option;
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void startLocation() {
        handler.removeCallbacks(tick);
        started = true;
        handler.post(tick);
    }

    public void stopLocation() {
        started = false;
        handler.removeCallbacks(tick);
    }

    public void onDestroy() {
        stopLocation();
        listener = null;
    }

    public boolean isStarted() {
        return started;
    }

    private AMapLocation locate() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location fix;
        try {
            fix = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (fix == null) {
                fix = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
        } catch (SecurityException e) {
            AMapLocation failed = new AMapLocation("lbs");
            failed.setErrorCode(ERROR_NO_PERMISSION);
            return failed;
        }
        if (fix == null) {
            AMapLocation failed = new AMapLocation("lbs");
            failed.setErrorCode(ERROR_NO_FIX);
            return failed;
        }
        AMapLocation location = new AMapLocation(fix);
        location.setAddress(addressOf(fix.getLatitude(), fix.getLongitude()));
        return location;
    }

    /** The first address's lines joined with spaces, or "" when there is none. */
    @SuppressWarnings("deprecation")
    private String addressOf(double latitude, double longitude) {
        if (!Geocoder.isPresent()) {
            return "";
        }
        try {
            List<Address> found = getGeocoder(context).getFromLocation(latitude, longitude, 1);
            if (found == null || found.isEmpty()) {
                return "";
            }
            Address address = found.get(0);
            StringBuilder text = new StringBuilder();
            for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                if (text.length() > 0) {
                    text.append(' ');
                }
                text.append(address.getAddressLine(i));
            }
            return text.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
