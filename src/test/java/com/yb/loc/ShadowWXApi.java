package com.yb.loc;

import com.tencent.mm.opensdk.modelbase.BaseReq;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Records each request the app hands the WeChat SDK, then lets the SDK's own sendReq run (here,
 * with no WeChat app installed, it refuses).
 */
@Implements(className = "com.tencent.mm.opensdk.openapi.BaseWXApiImplV10", isInAndroidSdk = false)
public class ShadowWXApi {
    public static final List<BaseReq> sent = new ArrayList<BaseReq>();

    @RealObject
    private Object realApi;

    @Implementation
    protected boolean sendReq(BaseReq req) {
        sent.add(req);
        return reflector(WXApiReflector.class, realApi).sendReq(req);
    }

    @ForType(className = "com.tencent.mm.opensdk.openapi.BaseWXApiImplV10")
    interface WXApiReflector {
        @Direct
        boolean sendReq(BaseReq req);
    }
}
