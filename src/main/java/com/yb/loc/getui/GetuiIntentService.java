package com.yb.loc.getui;

import android.content.Context;

import com.igexin.sdk.GTIntentService;
import com.yb.loc.session.UserSession;

/**
 * Receives this install's push client id, stores it and sends it to the server.
 */
public class GetuiIntentService extends GTIntentService {
    @Override
    public void onReceiveClientId(Context context, String clientid) {
        // Stored before uploading because uploadClientInfo reads the id back from the session.
        // Nothing is sent until a user is logged in.
        UserSession.getInstance().setClientId(clientid);
        UserSession.getInstance().uploadClientInfo();
    }
}
