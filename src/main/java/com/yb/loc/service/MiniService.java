/*
 * Runs a continuous AMap location client inside a started service and turns each successful fix
 * into session state, an upload and a broadcast that only permission holders receive. onCreate
 * builds the client and its listener, onStartCommand starts the fixes, and onDestroy stops and
 * releases the client. All three share the client field, so onStartCommand relies on onCreate
 * having run first, which the service lifecycle guarantees.
 */
package com.yb.loc.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.yb.loc.session.UserSession;

/**
 * The background location service: on each good fix it stores and uploads the position and
 * broadcasts it to MainActivity's LocationReceiver under com.yb.loc.permission.MY_LOC.
 */
public class MiniService extends Service {
    /**
     * One fix a minute while the service runs.
     */
    private static final long INTERVAL = 60 * 1000;

    private AMapLocationClient client;

    @Override
    public void onCreate() {
        super.onCreate();
        client = new AMapLocationClient(getApplicationContext());
        AMapLocationClientOption option = new AMapLocationClientOption();
        // false keeps the client reporting at INTERVAL instead of stopping after the first fix.
        option.setOnceLocation(false);
        option.setInterval(INTERVAL);
        client.setLocationOption(option);
        client.setLocationListener(new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation location) {
                // AMap reports success as error code 0; a null or failed fix is dropped, so the
                // session keeps the last good position.
                if (location == null || location.getErrorCode() != 0) {
                    return;
                }
                // The setters must run before uploadLocation, which reads lat, lng and address
                // back from the session; in the other order the previous fix would be uploaded.
                UserSession.getInstance().setLatitude(location.getLatitude());
                UserSession.getInstance().setLongitude(location.getLongitude());
                UserSession.getInstance().setAddress(location.getAddress());
                UserSession.getInstance().uploadLocation();

                // The action is the class's canonical name, so a receiver must register for
                // exactly that string.
                Intent intent = new Intent(MiniService.class.getCanonicalName());
                intent.putExtra("lat", location.getLatitude());
                intent.putExtra("lng", location.getLongitude());
                intent.putExtra("address", location.getAddress());
                sendBroadcast(intent, "com.yb.loc.permission.MY_LOC");
            }
        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start command calls startLocation again on the same client; START_STICKY lets the
        // system recreate the service after it is killed.
        client.startLocation();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        client.stopLocation();
        client.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // No binding is offered; the service runs only through startService.
        return null;
    }
}
