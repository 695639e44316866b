/*
 * Checks the mine screen, the purchase screen, sharing and the settings rows against the harness
 * server and a recording WeChat API. loadMine reopens the mine screen and waits until the server's
 * phone is shown, so every assertion after it sees server data. VIP state is switched by posting
 * an order and then marking the user paid on the server. Requests the app sends to WeChat collect
 * in ShadowWXAPIFactory.sent, which the tests clear first and then read by index in send order.
 */
package com.yb.loc.ui;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tzh.mob.R;
import com.yb.loc.AppHarness;
import com.yb.loc.ShadowWXAPIFactory;
import com.yb.loc.session.UserSession;

import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MineTest extends AppHarness {

    @Test
    public void showsPhoneAndVipStateFromServer() throws Exception {
        // user[0] is the phone and user[1] the uid, as every later use shows.
        String[] user = signIn();
        MineActivity mine = loadMine(user);
        // Before paying, the unlock row is visible, the first function line carries the non-VIP
        // text and the background is the plain drawable.
        assertEquals(View.VISIBLE, mine.findViewById(R.id.qb_mine_unlock).getVisibility());
        assertEquals(mine.getString(R.string.text_unlock_no_vip), text(mine, R.id.person_function_one));
        assertEquals(R.drawable.ic_psn_fun, shadowOf(mine.findViewById(R.id.view_person_function).getBackground()).getCreatedFromResId());
        mine.findViewById(R.id.qb_mine_unlock).performClick();
        started(BuyActivity.class);

        // Placing an order alone leaves vip at 0 (the pay test asserts this), so markPaid
        // completes it on the server side.
        post("/yb/appPay/", "uid", user[1], "os", "android", "tt", "1", "mm", "30");
        server.markPaid(user[1]);
        // Reloading makes the screen fetch mine again and switch to the VIP layout.
        mine = loadMine(user);
        assertEquals(View.GONE, mine.findViewById(R.id.qb_mine_unlock).getVisibility());
        assertEquals(mine.getString(R.string.text_unlock_vip), text(mine, R.id.person_function_one));
        // The due-date line is the label plus the server's "service" field, read straight from
        // /yb/mine/ so the test needs no fixed date.
        assertEquals(mine.getString(R.string.text_service_duedate) + post("/yb/mine/", "uid", user[1]).getString("service"),
                text(mine, R.id.person_function_two));
        assertEquals(R.drawable.ic_psn_fun_vp, shadowOf(mine.findViewById(R.id.view_person_function).getBackground()).getCreatedFromResId());
        // Loading a VIP reply also sets the session's vip flag.
        assertTrue(UserSession.getInstance().isVip());
    }

    @Test
    public void payOrdersByPayTypeAndLeavesUserUnpaid() throws Exception {
        String[] user = signIn();
        // Cleared so that indexes 0 and 1 below are this test's own requests.
        ShadowWXAPIFactory.sent.clear();
        loadMine(user);
        BuyActivity buy = launch(BuyActivity.class);
        buy.findViewById(R.id.btn_buy_pay).performClick();
        // The order carries os=android and the plan type and amount taken from string resources.
        Map<String, String> order = awaitRequest("/yb/appPay/", "uid", user[1]);
        assertEquals("android", order.get("os"));
        assertEquals(buy.getString(R.string.vip_plan_type), order.get("tt"));
        assertEquals(buy.getString(R.string.vip_plan_amount), order.get("mm"));
        waitUntil(new Check() {
            public boolean ok() {
                return !ShadowWXAPIFactory.sent.isEmpty();
            }
        });
        PayReq pay = (PayReq) ShadowWXAPIFactory.sent.get(0);
        // App pay is sent with the fixed "Sign=WXPay" package value and a non-empty prepay id.
        assertEquals("Sign=WXPay", pay.packageValue);
        assertFalse(pay.prepayId.isEmpty());
        // With no payment completed, the screen ends on the pay_fail toast.
        assertEquals(buy.getString(R.string.pay_fail), toast());

        // The pay type is switched for one mine load only; the next click still goes to xcxPay, so
        // the app keeps the type from its last mine reply and does not read it again at pay time.
        server.setPayType("xcx");
        loadMine(user);
        server.setPayType("app");
        buy.findViewById(R.id.btn_buy_pay).performClick();
        awaitRequest("/yb/xcxPay/", "uid", user[1]);
        waitUntil(new Check() {
            public boolean ok() {
                return ShadowWXAPIFactory.sent.size() == 2;
            }
        });
        // The mini-program request's path carries an order= parameter.
        WXLaunchMiniProgram.Req mini = (WXLaunchMiniProgram.Req) ShadowWXAPIFactory.sent.get(1);
        assertTrue(mini.path.contains("order="));
        // Neither pay path marks the user paid: the server still reports vip 0.
        assertEquals(0, post("/yb/mine/", "uid", user[1]).getInt("vip"));

        buy.findViewById(R.id.tv_buy_agreement).performClick();
        // The agreement link on the buy screen opens the payment page under the server base URL.
        assertEquals(server.baseUrl() + "/protocol/app/payment.html", started(WebActivity.class).getStringExtra("url"));
    }

    @Test
    public void shareCopiesTextAndSendsPosterToEachScene() throws Exception {
        String[] user = signIn();
        ShadowWXAPIFactory.sent.clear();
        MineActivity mine = loadMine(user);
        // The loop relies on the scene constants doubling as indexes: the chat scene is 0 and the
        // timeline scene 1, so scene 0 picks the chat button and each scene's request is the
        // (scene+1)th one sent.
        for (final int scene : new int[]{SendMessageToWX.Req.WXSceneSession, SendMessageToWX.Req.WXSceneTimeline}) {
            mine.findViewById(R.id.rl_me_share).performClick();
            // The share dialog is opened again on each turn.
            Dialog share = ShadowDialog.getLatestDialog();
            share.findViewById(scene == 0 ? R.id.qb_share_pop_wechat : R.id.qb_share_pop_circle).performClick();
            waitUntil(new Check() {
                public boolean ok() {
                    return ShadowWXAPIFactory.sent.size() == scene + 1;
                }
            });
            SendMessageToWX.Req req = (SendMessageToWX.Req) ShadowWXAPIFactory.sent.get(scene);
            assertEquals(scene, req.scene);
            // The poster goes out as an image with a non-empty thumbnail.
            assertTrue(req.message.mediaObject instanceof WXImageObject);
            assertTrue(req.message.thumbData.length > 0);
            // The not-installed toast appears even though the request was sent.
            assertEquals(mine.getString(R.string.text_wx_not_installed), toast());
        }
        ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        // Sharing also copies text containing the user's phone to the clipboard.
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().contains(user[0]));
    }

    @Test
    public void settingRowsStartTheirIntents() throws Exception {
        signIn();
        MineActivity mine = launch(MineActivity.class);
        mine.findViewById(R.id.rl_me_set_location).performClick();
        // The settings screen is launched from the very intent the row started.
        LocationSettingActivity location = launch(LocationSettingActivity.class, started(LocationSettingActivity.class));
        location.findViewById(R.id.rl_location_source).performClick();
        // Each row fires a system settings intent, read from the app's started-activity queue in
        // click order.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app()).getNextStartedActivity().getAction());
        location.findViewById(R.id.rl_location_permission).performClick();
        Intent permission = shadowOf(app()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, permission.getAction());
        // The app-details screen is addressed by a package: URI built from this app's package
        // name.
        assertEquals(Uri.fromParts("package", app().getPackageName(), null), permission.getData());

        mine.findViewById(R.id.rl_me_set).performClick();
        SettingActivity setting = launch(SettingActivity.class, started(SettingActivity.class));
        setting.findViewById(R.id.rl_user_agreement).performClick();
        assertEquals(server.baseUrl() + "/protocol/app/user.html", started(WebActivity.class).getStringExtra("url"));
        setting.findViewById(R.id.rl_privacy_policy).performClick();
        assertEquals(server.baseUrl() + "/protocol/app/privacy.html", started(WebActivity.class).getStringExtra("url"));
    }

    /** Opens the mine screen and waits for the server's answer: its phone is shown. */
    private static MineActivity loadMine(final String[] user) throws Exception {
        final MineActivity mine = launch(MineActivity.class);
        waitUntil(new Check() {
            public boolean ok() {
                // Comparing with user[0] rather than waiting for any text ties the wait to this
                // user's server reply.
                return user[0].equals(text(mine, R.id.qb_mine_phone));
            }
        });
        return mine;
    }

    /**
     * Returns the shown text as a String so it compares directly with getString results and server
     * values.
     */
    private static String text(MineActivity mine, int id) {
        return ((TextView) mine.findViewById(id)).getText().toString();
    }
}
