// Stand-in for the map services' geocoder: reverse lookups go to android.location.Geocoder on a
// background thread and are answered on the main thread (1000 = found, 1900 = no address).
package com.amap.api.services.geocoder;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

public class GeocodeSearch {

    public static final String AMAP = "amap";

    private static final int CODE_OK = 1000;
    private static final int CODE_NO_ADDRESS = 1900;

    private static Context geocoderContext;
    private static Geocoder geocoder;

    private final Context context;
    private OnGeocodeSearchListener listener;

    public interface OnGeocodeSearchListener {

        void onRegeocodeSearched(RegeocodeResult result, int rCode);

        void onGeocodeSearched(GeocodeResult result, int rCode);
    }

    public GeocodeSearch(Context context) {
        this.context = context;
    }

    /**
     * The Geocoder asked, one per application. Under Robolectric a test gives it an answer with
     * shadowOf(GeocodeSearch.getGeocoder(context)).setFromLocation(addresses).
     */
    public static synchronized Geocoder getGeocoder(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (geocoder == null || geocoderContext != app) {
            geocoderContext = app;
            geocoder = new Geocoder(app);
        }
        return geocoder;
    }

    public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
        this.listener = listener;
    }

    public void getFromLocationAsyn(final RegeocodeQuery query) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String address = addressAt(context, query.getPoint().getLatitude(), query.getPoint().getLongitude());
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener == null) {
                            return;
                        }
                        if (address == null) {
                            listener.onRegeocodeSearched(null, CODE_NO_ADDRESS);
                        } else {
                            listener.onRegeocodeSearched(
                                    new RegeocodeResult(query, new RegeocodeAddress(address)), CODE_OK);
                        }
                    }
                });
            }
        }, "regeocode").start();
    }

    /**
     * The first address's lines joined with spaces, or null when there is none; the location
     * client's stand-in asks here too.
     */
    @SuppressWarnings("deprecation")
    public static String addressAt(Context context, double latitude, double longitude) {
        // Where the platform has no geocoder service, every query ends as code 1900 with a null
        // result, whereas the SDK asks its own web service.
        if (!Geocoder.isPresent()) {
            return null;
        }
        try {
            List<Address> found = getGeocoder(context).getFromLocation(latitude, longitude, 1);
            if (found == null || found.isEmpty()) {
                return null;
            }
            Address address = found.get(0);
            StringBuilder text = new StringBuilder();
            for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                if (text.length() > 0) {
                    text.append(' ');
                }
                text.append(address.getAddressLine(i));
            }
            return text.length() > 0 ? text.toString() : null;
        } catch (Exception e) {
            return null;
        }
    }
}
