package com.yb.loc.util;

import android.content.Context;

import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;

/**
 * The one-shot location MainActivity takes at start; MiniService takes the later ones.
 */
public class LocationService {
    private static AMapLocationClient client;

    /**
     * Asks for one fix, delivered to the listener; a client left from an earlier call is destroyed
     * first.
     */
    public static void startOnceLocation(AMapLocationListener listener, Context context) {
        // Only one client exists at a time. The earlier one is destroyed so it no longer delivers
        // to its listener.
        destroyLocation();
        // The application context keeps the static client from holding on to an activity.
        client = new AMapLocationClient(context.getApplicationContext());
        AMapLocationClientOption option = new AMapLocationClientOption();
        option.setOnceLocation(true);
        client.setLocationOption(option);
        client.setLocationListener(listener);
        client.startLocation();
    }

    /**
     * Stops fixes but keeps the client; destroyLocation releases it.
     */
    public static void stopLocation() {
        if (client != null) {
            client.stopLocation();
        }
    }

    public static void destroyLocation() {
        if (client != null) {
            client.onDestroy();
            client = null;
        }
    }
}
