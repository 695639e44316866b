/*
 * Tests MainActivity against the local test server with a user signed in. The tests cover the
 * first-run consent dialog and permission request, storing and uploading the current fix and a
 * later one from MiniService, and the follow list of self then follows. They also cover accepting
 * an incoming follow request and the battery level reaching the upload. Helpers seed a GPS fix and
 * a geocoder address, start MiniService by hand, count server requests and lay out the list so its
 * rows exist.
 */
package com.yb.loc.ui;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.amap.api.services.geocoder.GeocodeSearch;
import com.tzh.mob.R;
import com.yb.loc.AppHarness;
import com.yb.loc.model.Member;
import com.yb.loc.service.MiniService;
import com.yb.loc.session.UserSession;
import com.yb.loc.util.Prefs;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomeTest extends AppHarness {
    private static final int GRANTED = PackageManager.PERMISSION_GRANTED;
    private static final int DENIED = PackageManager.PERMISSION_DENIED;

    @Test
    public void firstRunAsksConsentThenPermissions() throws Exception {
        signIn();
        MainActivity home = launch(MainActivity.class);
        // Right after launch, with the agree flag unset, the latest dialog is the consent dialog.
        Dialog privacy = ShadowDialog.getLatestDialog();
        // Declining moves the task to the back and leaves the agree flag false; the same dialog
        // object is clicked again below.
        privacy.findViewById(R.id.tv_add_friend_button_cancel).performClick();
        assertTrue(shadowOf(home).isTaskMovedToBack());
        assertFalse(Prefs.getBoolean(home, "agree_privacy"));

        privacy.findViewById(R.id.tv_add_friend_button_confirm).performClick();
        assertTrue(Prefs.getBoolean(home, "agree_privacy"));
        ShadowActivity.PermissionsRequest asked = shadowOf(home).getLastRequestedPermission();
        // The three are location, storage writes and phone state, the same set
        // AppUtils.checkPermission checks.
        assertEquals(3, asked.requestedPermissions.length);

        // Storage and phone state are denied, so the alert lists their names joined by a comma, in
        // the order they were requested.
        home.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{GRANTED, DENIED, DENIED});
        String missing = home.getString(R.string.str_write_external) + "," + home.getString(R.string.str_read_phone_state);
        assertEquals(home.getString(R.string.tips_open_permission, missing), alert());

        // Grants the permissions in the shadow application as well before reporting all three
        // granted; the list then shows its first row.
        shadowOf(app()).grantPermissions(asked.requestedPermissions);
        home.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{GRANTED, GRANTED, GRANTED});
        // The first row is the self entry with its fixed label.
        assertEquals("我自己", row(home, 0, R.id.tv_user_name_follow));
    }

    @Test
    public void fixIsStoredUploadedAndBroadcastByMiniService() throws Exception {
        String[] user = signIn();
        allowHome();
        // Seeds the GPS fix and geocoder address before launch, so the first location request
        // finds them.
        setFix(31.2304, 121.4737, "上海市黄浦区人民大道");
        MainActivity home = launch(MainActivity.class);
        // The fix arrives asynchronously, so the test runs the main looper until the session holds
        // a latitude.
        waitUntil(new Check() {
            public boolean ok() {
                return UserSession.getInstance().getLatitude() != null;
            }
        });
        assertEquals(121.4737, UserSession.getInstance().getLongitude(), 1e-9);
        assertEquals("上海市黄浦区人民大道", row(home, 0, R.id.tv_address_follow));
        // The upload carries the fix and the geocoded address as form fields; lat arrives as the
        // text 31.2304.
        Map<String, String> upload = awaitRequest("/yb/loc/", "uid", user[1]);
        assertEquals("31.2304", upload.get("lat"));
        assertEquals("上海市黄浦区人民大道", upload.get("address"));

        // the background service's fix reaches LocationReceiver, which stamps the self entry
        final Member self = UserSession.getInstance().getCurrentLocation();
        // Clearing the time lets the wait below tell when the service's fix has stamped the self
        // entry again.
        self.setLocationTime("");
        startMiniService();
        waitUntil(new Check() {
            public boolean ok() {
                return !self.getLocationTime().isEmpty();
            }
        });
        // Two uploads for this user: one from MainActivity at start and one from MiniService.
        assertEquals(2, countRequests("/yb/loc/", user[1]));
    }

    @Test
    public void listsSelfThenFollowsMerged() throws Exception {
        String[] user = signIn();
        allowHome();
        // The friend has accepted and uploaded a position; the waiting user below is followed but
        // has not accepted.
        String[] friend = acceptedFriend(user);
        post("/yb/loc/", "uid", friend[1], "phone", friend[0], "lat", "39.9", "lng", "116.4", "address", "北京市东城区", "battery", "80");
        String[] waiting = newUser();
        post("/yb/attent/", "uid", user[1], "phone", waiting[0]);

        final MainActivity home = launch(MainActivity.class);
        waitUntil(new Check() {
            public boolean ok() {
                // Three entries are expected: self, the accepted friend and the waiting user.
                return UserSession.getInstance().getLocations().size() == 3;
            }
        });
        assertEquals("我自己", row(home, 0, R.id.tv_user_name_follow));
        assertEquals(friend[0], row(home, 1, R.id.tv_user_name_follow));
        assertEquals("北京市东城区", row(home, 1, R.id.tv_address_follow));
        assertEquals(waiting[0], row(home, 2, R.id.tv_user_name_follow));
        // A follow not yet accepted shows the waiting text in place of an address.
        assertEquals(home.getString(R.string.text_follow_wait), row(home, 2, R.id.tv_address_follow));

        rows(home).getChildAt(1).findViewById(R.id.ll_follow).performClick();
        // Clicking the friend opens LocationActivity with the friend's uid as the int extra auid;
        // the waiting row only shows a toast.
        assertEquals(Integer.parseInt(friend[1]), started(LocationActivity.class).getIntExtra("auid", 0));
        rows(home).getChildAt(2).findViewById(R.id.ll_follow).performClick();
        assertEquals(home.getString(R.string.text_follow_wait), toast());
    }

    @Test
    public void acceptsFriendRequest() throws Exception {
        final String[] user = signIn();
        allowHome();
        String[] asker = newUser();
        // The asker follows this user, and that is the request shown on launch.
        post("/yb/attent/", "uid", asker[1], "phone", user[0]);
        launch(MainActivity.class);
        final Dialog[] request = new Dialog[1];
        // The request dialog appears only after the server answers, so the wait polls for a dialog
        // that has the request info view.
        waitUntil(new Check() {
            public boolean ok() {
                request[0] = ShadowDialog.getLatestDialog();
                return request[0] != null && request[0].findViewById(R.id.qb_add_friend_pop_info) != null;
            }
        });
        assertTrue(((TextView) request[0].findViewById(R.id.qb_add_friend_pop_info)).getText().toString().contains(asker[0]));
        request[0].findViewById(R.id.qb_add_friend_pop_button_accept).performClick();
        // Accepting posts status 1 under this user's uid.
        assertEquals("1", awaitRequest("/yb/accatt/", "uid", user[1]).get("status"));
        waitUntil(new Check() {
            public boolean ok() {
                return "已同意".equals(toast());
            }
        });
        // The asker's follow list then shows its first follow with status 1.
        assertEquals(1, post("/yb/attlst/", "uid", asker[1]).getJSONArray("result").getJSONObject(0).getInt("status"));
    }

    @Test
    public void batteryBroadcastReachesSessionAndUpload() throws Exception {
        String[] user = signIn();
        allowHome();
        launch(MainActivity.class);
        // Only the level extra is set; 42 should reach the session through the app's battery
        // receiver.
        app().sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 42));
        waitUntil(new Check() {
            public boolean ok() {
                return Integer.valueOf(42).equals(UserSession.getInstance().getBattery());
            }
        });
        // The service's next upload must carry the same 42.
        setFix(30.0, 120.0, "杭州");
        startMiniService();
        assertEquals("42", awaitRequest("/yb/loc/", "uid", user[1]).get("battery"));
    }

    /**
     * Gives ShadowLocationManager a last-known GPS fix, and the geocoder one result whose first
     * address line is the given text.
     */
    private static void setFix(double lat, double lng, String address) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        LocationManager manager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        Address found = new Address(Locale.CHINA);
        found.setAddressLine(0, address);
        shadowOf(GeocodeSearch.getGeocoder(app())).setFromLocation(Collections.singletonList(found));
    }

    /**
     * Skips other started services until it finds MiniService's intent, then creates the service
     * and delivers a start with flags 0 and start id 1.
     */
    private static void startMiniService() {
        Intent service;
        do {
            service = shadowOf(app()).getNextStartedService();
        } while (!service.getComponent().getClassName().equals(MiniService.class.getName()));
        Robolectric.buildService(MiniService.class, service).create().startCommand(0, 1);
    }

    private static int countRequests(String path, String uid) {
        int count = 0;
        for (Map<String, String> request : server.requests(path)) {
            if (uid.equals(request.get("uid"))) {
                count++;
            }
        }
        return count;
    }

    /**
     * Measures and lays out the list at 480 by 2000 pixels; without a layout pass the RecyclerView
     * has no child views to read.
     */
    private static RecyclerView rows(MainActivity home) {
        RecyclerView list = (RecyclerView) home.findViewById(R.id.recycleview_follow);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list;
    }

    /**
     * Treats the child index as the row position, which holds while all rows fit in the 2000-pixel
     * height.
     */
    private static String row(MainActivity home, int position, int id) {
        return ((TextView) rows(home).getChildAt(position).findViewById(id)).getText().toString();
    }
}
