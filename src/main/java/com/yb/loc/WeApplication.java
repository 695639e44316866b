package com.yb.loc;

import android.app.Application;
import android.os.Build;
import android.os.StrictMode;

import com.tencent.smtt.sdk.QbSdk;
import com.yb.loc.session.UserSession;
import com.yb.loc.util.AppUtils;

import org.xutils.x;

/**
 * Holds the running Application; it is set in onCreate, so it stays null until the framework has
 * created the app.
 */
public class WeApplication extends Application {
    private static WeApplication instance;

    public static WeApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        // super.onCreate must run first so the framework finishes its own setup before anything
        // below uses this context.
        super.onCreate();

        instance = this;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Installs an empty VM policy on Android N and later, replacing any VM policy set
            // before it.
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        }

        // xUtils must be initialised before any x.http() call that ApiClient makes.
        x.Ext.init(this);
        if (AppUtils.checkPermission(this)) {
        }

        // The session is initialised before the X5 web core, so session values are ready once the
        // app has started.
        UserSession.getInstance().init(this);

        QbSdk.PreInitCallback cb = new QbSdk.PreInitCallback() {

            @Override
            public void onCoreInitFinished() {
            }

            @Override
            public void onViewInitFinished(boolean loaded) {
            }

        };
        // Starts X5 environment setup with the application context, which outlives any single
        // screen; both callbacks ignore the outcome.
        QbSdk.initX5Environment(getApplicationContext(), cb);

    }


}
