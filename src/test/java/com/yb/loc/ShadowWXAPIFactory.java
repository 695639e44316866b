/*
 * Replaces the WeChat SDK factory method that builds the API object, as a Robolectric shadow. It
 * asks the real factory for that object, then returns a dynamic proxy over IWXAPI. The proxy
 * appends every sendReq argument to the shared sent list before forwarding each call unchanged, so
 * tests can inspect what the app tried to send.
 */
package com.yb.loc;

import android.content.Context;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Hands the app the WeChat SDK's own API object, wrapped so that each request the app sends
 * through it is recorded before the SDK handles it (here, with no WeChat app, it refuses).
 */
@Implements(className = "com.tencent.mm.opensdk.openapi.WXAPIFactory", isInAndroidSdk = false)
public class ShadowWXAPIFactory {
    /**
     * Static and never cleared here, so it collects requests from every test in the JVM that goes
     * through this shadow.
     */
    public static final List<BaseReq> sent = new ArrayList<BaseReq>();

    @Implementation
    protected static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        // The Direct reflector calls the unshadowed method, so this call does not re-enter the
        // shadow.
        final IWXAPI real = reflector(FactoryReflector.class).createWXAPI(context, appId, checkSignature);
        return (IWXAPI) Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class<?>[]{IWXAPI.class},
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if (method.getName().equals("sendReq")) {
                            sent.add((BaseReq) args[0]);
                        }
                        try {
                            // Forwards the call to the real object. Reflection wraps any exception
                            // it throws, and unwrapping it lets the caller see the SDK's own
                            // exception.
                            return method.invoke(real, args);
                        } catch (InvocationTargetException e) {
                            throw e.getCause();
                        }
                    }
                });
    }

    @ForType(className = "com.tencent.mm.opensdk.openapi.WXAPIFactory")
    interface FactoryReflector {
        @Static
        @Direct
        IWXAPI createWXAPI(Context context, String appId, boolean checkSignature);
    }
}
