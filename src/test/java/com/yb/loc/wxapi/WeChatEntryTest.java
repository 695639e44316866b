/*
 * Tests of the WeChat callback activities, started the way WeChat starts them: by a class name
 * built from the app's package name, resolved through the manifest, and required to be exported.
 * One test feeds each payment result code to WXPayEntryActivity and checks its toast, that it
 * finishes, and that only success opens MainActivity. The other sends a sign-in auth response to
 * WXEntryActivity and checks the request it makes to /yb.php and the extras of the MainActivity it
 * opens. It then checks the return from a mini program.
 */
package com.yb.loc.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tzh.mob.R;
import com.yb.loc.AppHarness;
import com.yb.loc.ui.MainActivity;

import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WeChatEntryTest extends AppHarness {

    /** The entry as WeChat starts it: the app's own package name plus the entry's path, resolved by the package manager. */
    private static <T extends Activity> T fromWeChat(String entry) throws Exception {
        // The name is built from the runtime package name rather than the test's classes, so a
        // manifest entry that is missing or sits under another package fails assertNotNull, whose
        // message names the class looked for.
        Intent intent = new Intent().setClassName(app().getPackageName(), app().getPackageName() + ".wxapi." + entry);
        ResolveInfo info = app().getPackageManager().resolveActivity(intent, 0);
        assertNotNull(intent.getComponent().getClassName(), info);
        // An entry that resolves but is not exported could not be started by another app, so this
        // is checked separately from resolving.
        assertTrue(info.activityInfo.exported);
        return launch((Class<T>) Class.forName(info.activityInfo.name), intent);
    }

    @Test
    public void payResultsToastAndOnlySuccessGoesHome() throws Exception {
        // Result codes and expected toasts are paired by index: 0 with success, -2 with cancel and
        // -1 with fail.
        int[] codes = {0, -2, -1};
        int[] toasts = {R.string.pay_success, R.string.pay_cancel, R.string.pay_fail};
        for (int i = 0; i < codes.length; i++) {
            // A new entry is launched for each code, since each one finishes after handling its
            // result.
            WXPayEntryActivity entry = fromWeChat("WXPayEntryActivity");
            PayResp resp = new PayResp();
            resp.errCode = codes[i];
            entry.onResp(resp);
            assertEquals(entry.getString(toasts[i]), toast());
            assertTrue(entry.isFinishing());
            if (codes[i] == 0) {
                started(MainActivity.class);
            }
            // No further start may be queued, so cancel and fail must open no screen and success
            // must open only MainActivity.
            assertNull(shadowOf(app()).getNextStartedActivity());
        }
    }

    @Test
    public void signInCodeReachesServerAndMiniProgramReturnGoesHome() throws Exception {
        final WXEntryActivity entry = fromWeChat("WXEntryActivity");
        SendAuth.Resp auth = new SendAuth.Resp();
        auth.errCode = 0;
        auth.code = "wx-code-" + newPhone();
        auth.state = "login";
        entry.onResp(auth);
        // awaitRequest looks for the request carrying this code; the auth state "login" must then
        // arrive unchanged as the state field.
        Map<String, String> check = awaitRequest("/yb.php", "code", auth.code);
        assertEquals("appcheck", check.get("m"));
        assertEquals("login", check.get("state"));
        assertEquals(entry.getString(R.string.app_channel), check.get("channel"));
        // The server reply comes back asynchronously, so the entry finishes only after it, and the
        // home start is checked only after that.
        waitUntil(new Check() {
            public boolean ok() {
                return entry.isFinishing();
            }
        });
        Intent home = started(MainActivity.class);
        // r defaults to -1 here, so an absent extra fails; a missing uid extra makes isEmpty throw
        // rather than fail the assertion.
        assertEquals(0, home.getIntExtra("r", -1));
        assertEquals("login", home.getStringExtra("ctype"));
        assertFalse(home.getStringExtra("uid").isEmpty());

        WXEntryActivity back = fromWeChat("WXEntryActivity");
        // A response with no fields set is enough to produce the return toast and the home start.
        back.onResp(new WXLaunchMiniProgram.Resp());
        assertEquals(back.getString(R.string.text_return_from_xcx), toast());
        started(MainActivity.class);
        assertTrue(back.isFinishing());
    }
}
