package com.yb.loc;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import backend.ApiServer;

import com.tzh.mob.R;
import com.yb.loc.session.UserSession;
import com.yb.loc.util.Prefs;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: the backend stand-in, started once per test JVM before ApiClient is first
 * made, users made on it, and waits for the app's answers on the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    /**
     * A static initializer runs once when the class loads, before any test body. That is early
     * enough for the property below.
     */
    protected static final ApiServer server = startServer();
    /**
     * Static, so the phone numbers stay distinct across every test in the same JVM.
     */
    private static int users;

    protected interface Check {
        boolean ok() throws Exception;
    }

    private static ApiServer startServer() {
        // Port 0 lets the system pick a free port, and baseUrl reports the port that was chosen.
        ApiServer server = new ApiServer(0);
        server.start();
        // This carries the chosen address to the app. It has to be set before the first ApiClient
        // is made.
        System.setProperty("api.base.url", server.baseUrl());
        return server;
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the check holds, for at most ten seconds. */
    protected static void waitUntil(Check check) throws Exception {
        // The check runs at least once even when it is late. The 10 ms sleep gives worker threads
        // time to post their results.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Runs whatever worker threads posted to the main looper, so their results land before
            // the check.
            shadowOf(Looper.getMainLooper()).idle();
            if (check.ok()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(10);
        }
    }

    /** Waits until the server has had a request on the path with that value, and returns it. */
    protected static Map<String, String> awaitRequest(final String path, final String key, final String value) throws Exception {
        // An array, because the anonymous Check can only capture final variables. If several
        // requests match, the last one wins.
        final Map<String, String>[] found = new Map[1];
        waitUntil(new Check() {
            public boolean ok() {
                for (Map<String, String> request : server.requests(path)) {
                    // Calling equals on the value means a request without the key is skipped
                    // instead of throwing.
                    if (value.equals(request.get(key))) {
                        found[0] = request;
                    }
                }
                return found[0] != null;
            }
        });
        return found[0];
    }

    /** A form POST of the test's own, as another phone would send it. */
    protected static JSONObject post(String path, String... pairs) throws Exception {
        StringBuilder form = new StringBuilder();
        // Pairs go name then value. Only values are URL-encoded, so names must already be
        // form-safe. An odd count throws.
        for (int i = 0; i < pairs.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        // Sending a body makes HttpURLConnection use POST.
        conn.setDoOutput(true);
        OutputStream out = conn.getOutputStream();
        out.write(form.toString().getBytes("UTF-8"));
        out.close();
        // An HTTP error status makes getInputStream throw, so the test fails there.
        InputStream in = conn.getInputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // InputStream.transferTo needs Java 9 or later.
        in.transferTo(body);
        in.close();
        return new JSONObject(body.toString("UTF-8"));
    }

    /** A phone number no test has used yet. */
    protected static String newPhone() {
        // Pre-incremented, so the first call gives 13800000001 and the second 13800000002.
        return String.valueOf(13800000000L + ++users);
    }

    /** A new user on the server: { phone, uid }. */
    protected static String[] newUser() throws Exception {
        String phone = newPhone();
        post("/yb/send_code/", "phone", phone);
        // The code is read from the server, as the SMS would deliver it.
        JSONObject bound = post("/yb/check_code/", "phone", phone, "code", server.code(phone));
        return new String[]{phone, bound.getString("uid")};
    }

    /** A new user bound on this phone, as LoginActivity leaves the session. */
    protected static String[] signIn() throws Exception {
        String[] user = newUser();
        UserSession.getInstance().setUserId(user[1]);
        UserSession.getInstance().setPhone(user[0]);
        return user;
    }

    /** A friend of the user who accepted to be followed: { phone, uid }. */
    protected static String[] acceptedFriend(String[] user) throws Exception {
        String[] friend = newUser();
        // The user asks to follow the friend by phone. The friend then finds the pending request's
        // accid and accepts it with status 1.
        post("/yb/attent/", "uid", user[1], "phone", friend[0]);
        int accid = post("/yb/acclst/", "uid", friend[1]).getInt("accid");
        post("/yb/accatt/", "uid", friend[1], "accid", String.valueOf(accid), "status", "1");
        return friend;
    }

    /** The privacy terms agreed and the three permissions granted, as on any later start. */
    protected static void allowHome() {
        // The same key HomeTest sees the consent dialog write.
        Prefs.putBoolean(app(), "agree_privacy", true);
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
    }

    protected static <T extends Activity> T launch(Class<T> cls) {
        // setup runs create, start, resume and makes the activity visible.
        return Robolectric.buildActivity(cls).setup().get();
    }

    protected static <T extends Activity> T launch(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The next activity the app started, checked to be of the class. */
    protected static Intent started(Class<?> cls) {
        // Each call takes the next intent off the queue, so calls match starts in the order they
        // happened.
        Intent intent = shadowOf(app()).getNextStartedActivity();
        org.junit.Assert.assertEquals(cls.getName(), intent.getComponent().getClassName());
        return intent;
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The message of the latest alert made from layout_custom_alert_dlg. */
    protected static String alert() {
        // Only works while the latest dialog is one built from that layout.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(R.id.custom_dlg_message)).getText().toString();
    }
}
