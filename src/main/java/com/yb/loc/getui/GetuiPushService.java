package com.yb.loc.getui;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The service MainActivity hands to PushManager.initialize; the push SDK's process lives in it.
 */
public class GetuiPushService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        // The service cannot be bound. It only gives the push SDK a service to run in.
        return null;
    }
}
