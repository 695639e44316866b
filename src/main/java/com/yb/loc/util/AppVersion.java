package com.yb.loc.util;

import android.content.Context;

public class AppVersion {
    /**
     * The package's versionCode, or 0 when it cannot be read.
     */
    public static int getVersionCode(Context context) {
        try {
            // Any failure, including an unknown package, gives 0 rather than an exception.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            return 0;
        }
    }
}
