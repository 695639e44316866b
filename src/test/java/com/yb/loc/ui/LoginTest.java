/*
 * Drives the login screen through Robolectric against the harness server. A fresh launch of the
 * home screen redirects to login. Binding a phone means requesting a code and then submitting the
 * code the server issued for that number, after which the home screen uploads the push client id
 * under the new user id. Local checks (empty phone, unticked agreement) must send nothing, while a
 * wrong code reaches the server and its message shows in a dialog. The terms links are checked on
 * the login screen and again in the home screen's privacy dialog, through the helper at the
 * bottom.
 */
package com.yb.loc.ui;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.tzh.mob.R;
import com.yb.loc.AppHarness;
import com.yb.loc.WeApplication;
import com.yb.loc.getui.GetuiIntentService;
import com.yb.loc.session.UserSession;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends AppHarness {

    @Test
    public void freshInstallOpensLogin() {
        // Guards that the harness runs the app's own application class; with no session yet,
        // launching the home screen must start LoginActivity next.
        assertTrue(app() instanceof WeApplication);
        launch(MainActivity.class);
        started(LoginActivity.class);
    }

    @Test
    public void bindsPhoneWithCodeThenSendsPushId() throws Exception {
        allowHome();
        final LoginActivity login = launch(LoginActivity.class);
        final String phone = newPhone();
        ((EditText) login.findViewById(R.id.edt_bind_phone)).setText(phone);
        final TextView getCode = (TextView) login.findViewById(R.id.txt_get_code);
        getCode.performClick();
        // awaitRequest waits for the server to record a send_code request whose phone field
        // matches, and returns that request's fields.
        awaitRequest("/yb/send_code/", "phone", phone);
        // The countdown label appears only after the server answers, so the test polls instead of
        // checking right after the click.
        waitUntil(new Check() {
            public boolean ok() {
                return getCode.getText().toString().startsWith("剩余");
            }
        });
        // While the countdown runs, the get-code control must not take another click, so a second
        // code cannot be requested.
        assertFalse(getCode.isClickable());

        ((EditText) login.findViewById(R.id.edt_bind_code)).setText(server.code(phone));
        login.findViewById(R.id.btn_bind_submit).performClick();
        // Success shows as the login activity finishing; by then the session holds the user id and
        // phone from the server's reply.
        waitUntil(new Check() {
            public boolean ok() {
                return login.isFinishing();
            }
        });
        // The uid read now is the key that the later push upload must carry.
        String uid = UserSession.getInstance().getUserId();
        assertEquals(phone, UserSession.getInstance().getPhone());
        // started returns the intent that login used to open home, and home is relaunched from
        // that very intent so its extras are kept.
        Intent home = started(MainActivity.class);

        // the home screen registers push, whose intent service hands over this install's id
        launch(MainActivity.class, home);
        Intent service;
        // Other services may be started first, so starts are skipped until the GetuiIntentService
        // one comes up.
        do {
            service = shadowOf(app()).getNextStartedService();
        } while (!service.getComponent().getClassName().equals(GetuiIntentService.class.getName()));
        // Robolectric only records service starts, so the service is built and given the recorded
        // intent by hand to make it run.
        Robolectric.buildService(GetuiIntentService.class, service).create().startCommand(0, 1);
        Map<String, String> upload = awaitRequest("/yb/getui_cid/", "uid", uid);
        // The upload must carry a non-empty cid, which shows the service had an id before posting.
        assertFalse(upload.get("cid").isEmpty());
    }

    @Test
    public void refusesEmptyPhoneUntickedAgreementAndWrongCode() throws Exception {
        LoginActivity login = launch(LoginActivity.class);
        // Baseline counts, because the server is shared and earlier tests may already have hit
        // these paths.
        int codes = server.requests("/yb/send_code/").size();
        int checks = server.requests("/yb/check_code/").size();
        login.findViewById(R.id.txt_get_code).performClick();
        // An empty phone field is refused locally with a toast.
        assertEquals(login.getString(R.string.please_input_right_phone_number), toast());

        String phone = newPhone();
        ((EditText) login.findViewById(R.id.edt_bind_phone)).setText(phone);
        ((EditText) login.findViewById(R.id.edt_bind_code)).setText("123456");
        // The agreement starts ticked, so this one click unticks it and submit stops at the
        // protocol toast.
        login.findViewById(R.id.qb_login_layout_agree).performClick();
        login.findViewById(R.id.btn_bind_submit).performClick();
        assertEquals(login.getString(R.string.please_agree_login_protocol), toast());
        // Neither refusal may reach the server, so both counts stay at their baseline.
        assertEquals(codes, server.requests("/yb/send_code/").size());
        assertEquals(checks, server.requests("/yb/check_code/").size());

        // A second click ticks the agreement again, so the fixed code 123456 now goes to
        // check_code and is refused there.
        login.findViewById(R.id.qb_login_layout_agree).performClick();
        login.findViewById(R.id.btn_bind_submit).performClick();
        awaitRequest("/yb/check_code/", "phone", phone);
        waitUntil(new Check() {
            public boolean ok() {
                // The null check waits until a dialog exists before its text is compared with the
                // server's message.
                return ShadowDialog.getLatestDialog() != null && "验证码错误".equals(alert());
            }
        });
        // A refused code must leave the session logged out.
        assertFalse(UserSession.getInstance().isLoggedIn());
    }

    @Test
    public void termsLinksOpenWebPages() throws Exception {
        LoginActivity login = launch(LoginActivity.class);
        login.findViewById(R.id.txt_third_terms).performClick();
        assertWebPage(started(WebActivity.class), R.string.text_user_agreement, "/protocol/app/user.html");
        login.findViewById(R.id.txt_yinsi_terms).performClick();
        assertWebPage(started(WebActivity.class), R.string.text_privacy_policy, "/protocol/app/privacy.html");

        // the same links in the home screen's privacy dialog
        signIn();
        launch(MainActivity.class);
        Dialog privacy = ShadowDialog.getLatestDialog();
        privacy.findViewById(R.id.tv_add_friend_user_agreement).performClick();
        assertWebPage(started(WebActivity.class), R.string.text_user_agreement, "/protocol/app/user.html");
        privacy.findViewById(R.id.tv_add_friend_privacy).performClick();
        assertWebPage(started(WebActivity.class), R.string.text_privacy_policy, "/protocol/app/privacy.html");
    }

    /**
     * Each terms link must pass the page title as the "title" extra and the server base plus the
     * page path as "url", e.g. baseUrl + "/protocol/app/user.html" for the user agreement.
     */
    private static void assertWebPage(Intent intent, int title, String path) {
        assertEquals(app().getString(title), intent.getStringExtra("title"));
        assertEquals(server.baseUrl() + path, intent.getStringExtra("url"));
    }
}
