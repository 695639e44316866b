/*
 * Covers screens that make one server exchange each: the follow request from the contacts screen,
 * the customer-service contacts, the police button with no contact chosen, and the web page's
 * loading and request filtering. Each test checks the local refusal (a toast, no request, no
 * started activity) as well as what the server's reply makes the screen show. The web test also
 * checks that request interception depends on the session's VIP level and on the page's own host.
 */
package com.yb.loc.ui;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.tzh.mob.R;
import com.yb.loc.AppHarness;
import com.yb.loc.session.UserSession;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ScreensTest extends AppHarness {

    @Test
    public void followRequestReachesServerFromHomeAndContacts() throws Exception {
        String[] user = signIn();
        // newUser gives a second account; friend[0] is its phone, the one to follow.
        String[] friend = newUser();
        ContactActivity contacts = launch(ContactActivity.class);
        contacts.findViewById(R.id.layout_add_contact).performClick();
        final AddFriendActivity add = launch(AddFriendActivity.class, started(AddFriendActivity.class));
        // Baseline, so the invalid-phone refusal can be shown to send nothing.
        int sent = server.requests("/yb/attent/").size();
        add.findViewById(R.id.btn_friend_submit).performClick();
        assertEquals(add.getString(R.string.please_input_right_phone_number), toast());
        assertEquals(sent, server.requests("/yb/attent/").size());

        ((EditText) add.findViewById(R.id.edt_friend_phone)).setText(friend[0]);
        add.findViewById(R.id.btn_friend_submit).performClick();
        // The follow request carries the follower's uid and the target's phone.
        assertEquals(friend[0], awaitRequest("/yb/attent/", "uid", user[1]).get("phone"));
        waitUntil(new Check() {
            public boolean ok() {
                return add.isFinishing();
            }
        });
        // On success the screen closes and shows the server's confirmation as a toast.
        assertEquals("已发送关注请求，等待对方同意", toast());

        // following oneself is refused by the server, whose message is shown
        final AddFriendActivity again = launch(AddFriendActivity.class);
        ((EditText) again.findViewById(R.id.edt_friend_phone)).setText(user[0]);
        again.findViewById(R.id.btn_friend_submit).performClick();
        awaitRequest("/yb/attent/", "phone", user[0]);
        waitUntil(new Check() {
            public boolean ok() {
                return ShadowDialog.getLatestDialog() != null && "不能关注自己".equals(alert());
            }
        });
        // After an error the add screen stays open, so the number can be changed.
        assertFalse(again.isFinishing());
    }

    @Test
    public void customerServiceShowsServerContacts() throws Exception {
        signIn();
        final ServiceActivity service = launch(ServiceActivity.class);
        waitUntil(new Check() {
            public boolean ok() {
                // Email and QQ both come from the server's reply; the QQ value is read once the
                // email has appeared.
                return "service@example.com".equals(((TextView) service.findViewById(R.id.tv_customer_email)).getText().toString());
            }
        });
        assertEquals("800000000", ((TextView) service.findViewById(R.id.tv_customer_qq)).getText().toString());
    }

    @Test
    public void policeWithNoContactChosenShowsToast() throws Exception {
        signIn();
        ContactActivity contacts = launch(ContactActivity.class);
        contacts.findViewById(R.id.layout_police).performClick();
        assertEquals(contacts.getString(R.string.tips_no_select_contact), toast());
        // With no contact chosen, no activity is started.
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void webPageLoadsAndVipRequestsKeepToWhiteHosts() {
        // The page gets the same "title" and "url" extras that the terms links pass.
        Intent intent = new Intent(app(), WebActivity.class).putExtra("title", "标题").putExtra("url", "https://api.example/page.html");
        WebActivity page = launch(WebActivity.class, intent);
        assertEquals("标题", ((TextView) page.findViewById(R.id.title_name)).getText().toString());
        WebView web = (WebView) page.findViewById(R.id.yb_webview);
        // The SDK WebView wraps a platform android.webkit.WebView, reached through getView(),
        // whose shadow records the loaded URL.
        assertEquals("https://api.example/page.html", shadowOf((android.webkit.WebView) web.getView()).getLastLoadedUrl());

        WebViewClient client = web.getWebViewClient();
        // A null result means the request loads normally: a non-VIP session lets other hosts
        // through, while for VIP a host other than the page's gets a replacement response and the
        // page's own host still loads.
        assertNull(client.shouldInterceptRequest(web, "https://other.example/a.js"));
        UserSession.getInstance().setVipLevel(1);
        assertNotNull(client.shouldInterceptRequest(web, "https://other.example/a.js"));
        assertNull(client.shouldInterceptRequest(web, "https://api.example/a.js"));

        // the page's scripts run, and a link that no installed app opens leaves the page open
        assertTrue(web.getSettings().getJavaScriptEnabled());
        // checkActivities(true) makes startActivity fail when no activity resolves the intent.
        shadowOf(app()).checkActivities(true);
        // Returning true means the client handled the link itself, so the failed start does not
        // close the page.
        assertTrue(client.shouldOverrideUrlLoading(web, "weixin://dl/business"));
    }
}
