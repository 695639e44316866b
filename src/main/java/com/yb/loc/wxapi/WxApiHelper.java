/*
 * Keeps one instance, made on the first getInstance call, whose getAppId reads the WeChat app id
 * from the application's string resources on every call.
 */
package com.yb.loc.wxapi;

import com.tzh.mob.R;
import com.yb.loc.WeApplication;

/**
 * The WeChat settings the app's WeChat screens share.
 */
public class WxApiHelper {
    private static WxApiHelper instance;

    public static WxApiHelper getInstance() {
        if (instance == null) {
            instance = new WxApiHelper();
        }
        return instance;
    }

    public String getAppId() {
        return WeApplication.getInstance().getString(R.string.wx_app_id);
    }
}
