// Stand-in for the push SDK's entry point: starts the app's push services locally and hands the
// intent service a random client id made once per install (kept in SharedPreferences).
package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class PushManager {

    private static final String PREFS = "push_client";
    private static final String KEY_CLIENT_ID = "client_id";
    private static PushManager instance;

    private PushManager() {
    }

    public static synchronized PushManager getInstance() {
        if (instance == null) {
            instance = new PushManager();
        }
        return instance;
    }

    public void initialize(Context context, Class<?> pushServiceClass) {
        context.startService(new Intent(context, pushServiceClass));
    }

    public void registerPushIntentService(Context context, Class<?> intentServiceClass) {
        Intent intent = new Intent(context, intentServiceClass);
        intent.putExtra(GTIntentService.EXTRA_CLIENT_ID, clientId(context));
        context.startService(intent);
    }

    private static String clientId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_CLIENT_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(KEY_CLIENT_ID, id).apply();
        }
        return id;
    }
}
