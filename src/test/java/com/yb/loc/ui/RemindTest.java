/*
 * Exercises location reminders: adding one through AddRemindActivity with a point picked in
 * SelectPointActivity, and the picker's rule that it returns a point only once an address is known
 * for the map's current centre. geocodeTo fixes the geocoder's answer for a test, and drag moves
 * the map with synthetic touches. Results are handed back by delivering the picker's result intent
 * to the add screen by hand. The last test holds GeocodeSearch's class lock, which lets an earlier
 * centre's answer be queued behind a second drag.
 */
package com.yb.loc.ui;

import android.content.Intent;
import android.location.Address;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.tzh.mob.R;
import com.yb.loc.AppHarness;
import com.yb.loc.session.AppConstants;
import com.yb.loc.session.UserSession;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RemindTest extends AppHarness {

    @Test
    public void addsReminderForPickedPointAndListsIt() throws Exception {
        String[] user = signIn();
        allowHome();
        // With no drag, the picker's centre stays at this session position, which is why the
        // request later carries lat 30.25.
        UserSession.getInstance().setLatitude(30.25);
        UserSession.getInstance().setLongitude(120.16);
        geocodeTo("杭州市西湖区");
        launch(MainActivity.class);
        // RemindActivity is built through a controller, not launch, so it can be paused and
        // resumed later to reload the list.
        ActivityController<RemindActivity> controller = Robolectric.buildActivity(RemindActivity.class).setup();
        final RemindActivity remind = controller.get();
        waitUntil(new Check() {
            public boolean ok() {
                // Waiting for the list request means the empty view checked next reflects the
                // server's reply.
                return server.requests("/yb/aplst/").size() > 0;
            }
        });
        assertEquals(View.VISIBLE, remind.findViewById(R.id.layout_empty).getVisibility());

        remind.findViewById(R.id.layout_add_action).performClick();
        final AddRemindActivity add = launch(AddRemindActivity.class, started(AddRemindActivity.class));
        // Submit checks the name first and then the point; each missing field gives its own toast.
        add.findViewById(R.id.btn_remind_submit).performClick();
        assertEquals(add.getString(R.string.please_input_remind_name), toast());
        ((EditText) add.findViewById(R.id.edt_remind_name)).setText("家");
        add.findViewById(R.id.btn_remind_submit).performClick();
        assertEquals(add.getString(R.string.please_select_remind_point), toast());

        add.findViewById(R.id.layout_remind_point).performClick();
        // The picker is started for a result, and the recorded intent is used both to launch it
        // and to hand its result back.
        ShadowActivity.IntentForResult pick = shadowOf(add).getNextStartedActivityForResult();
        final SelectPointActivity select = launch(SelectPointActivity.class, pick.intent);
        waitUntil(new Check() {
            public boolean ok() {
                return "杭州市西湖区".equals(((TextView) select.findViewById(R.id.tv_address_appoint)).getText().toString());
            }
        });
        select.findViewById(R.id.tv_submit_appoint).performClick();
        // The picker's result code and intent are delivered to the add screen by hand; Robolectric
        // does not pass results between activities itself.
        shadowOf(add).receiveResult(pick.intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        assertEquals("杭州市西湖区", ((TextView) add.findViewById(R.id.tv_remind_address)).getText().toString());

        ((CheckBox) add.findViewById(R.id.cb_remind_leave)).setChecked(true);
        add.findViewById(R.id.btn_remind_submit).performClick();
        Map<String, String> sent = awaitRequest("/yb/appoint/", "uid", user[1]);
        assertEquals(user[0], sent.get("phone"));
        assertEquals("30.25", sent.get("lat"));
        assertEquals("1", sent.get("arrive"));
        assertEquals("1", sent.get("leave"));
        waitUntil(new Check() {
            public boolean ok() {
                return add.isFinishing();
            }
        });

        // Pausing and resuming makes RemindActivity fetch the list again, now with the new
        // reminder.
        controller.pause().resume();
        final RecyclerView list = (RecyclerView) remind.findViewById(R.id.recycleview_remind);
        waitUntil(new Check() {
            public boolean ok() {
                return list.getVisibility() == View.VISIBLE;
            }
        });
        // The RecyclerView is measured and laid out at 480×2000 so that its first row view exists.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        String name = ((TextView) list.getChildAt(0).findViewById(R.id.tv_name_appoint)).getText().toString();
        // The row title joins the name, arrive label and leave label with "-", e.g.
        // "家-<arrive>-<leave>" when both are ticked.
        assertEquals("家-" + remind.getString(R.string.text_arrive) + "-" + remind.getString(R.string.text_leave), name);
    }

    @Test
    public void pickedPointIsTheGeocodedCameraCentre() throws Exception {
        signIn();
        geocodeTo("北京市朝阳区");
        final SelectPointActivity select = launch(SelectPointActivity.class);
        select.findViewById(R.id.tv_submit_appoint).performClick();
        // With no address known yet, submit only shows a wait alert and the picker stays open.
        assertEquals("请稍等，正在获取地址。。。", alert());
        assertFalse(select.isFinishing());

        TextureMapView map = (TextureMapView) select.findViewById(R.id.loc_map_appoint);
        // A drag of (37, -29) pixels moves the camera, so the new centre is geocoded.
        drag(map, 37, -29);
        waitUntil(new Check() {
            public boolean ok() {
                return "北京市朝阳区".equals(((TextView) select.findViewById(R.id.tv_address_appoint)).getText().toString());
            }
        });
        LatLng centre = map.getMap().getCameraPosition().target;
        select.findViewById(R.id.tv_submit_appoint).performClick();
        // The result code is the select-point request constant.
        assertEquals(AppConstants.requestCodeSelectPoint, shadowOf(select).getResultCode());
        Intent result = shadowOf(select).getResultIntent();
        // The returned lat and lng are the camera centre rounded to six decimals, compared with
        // zero tolerance; e.g. 39.9087654 gives round(39908765.4) = 39908765, so 39.908765.
        assertEquals(Math.round(centre.latitude * 1e6) / 1e6, result.getDoubleExtra("lat", 0), 0);
        assertEquals(Math.round(centre.longitude * 1e6) / 1e6, result.getDoubleExtra("lng", 0), 0);
        assertEquals("北京市朝阳区", result.getStringExtra("address"));
        assertTrue(select.isFinishing());
    }

    @Test
    public void anAddressFoundForAnEarlierCentreIsNotTakenForALaterOne() throws Exception {
        signIn();
        geocodeTo("北京市朝阳区");
        final SelectPointActivity select = launch(SelectPointActivity.class);
        TextureMapView map = (TextureMapView) select.findViewById(R.id.loc_map_appoint);
        // the geocoder stand-in waits on its class's lock, so this lookup answers after the drag is handled
        synchronized (GeocodeSearch.class) {
            drag(map, 37, -29);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Polls for up to about ten seconds until the held lookup's answer is queued on the main
        // looper; a looper that is no longer idle means the answer is posted but not yet run.
        for (int i = 0; i < 1000 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(10);
        }
        assertFalse(shadowOf(Looper.getMainLooper()).isIdle());
        // the user pans on, to a point with no address, before that answer is handled
        shadowOf(GeocodeSearch.getGeocoder(app())).setFromLocation(Collections.<Address>emptyList());
        drag(map, 20, 20);
        // The second drag is handled and the queued earlier answer runs after it; submit must
        // still wait, because that answer belongs to the earlier centre and the new centre has no
        // address.
        shadowOf(Looper.getMainLooper()).idle();
        select.findViewById(R.id.tv_submit_appoint).performClick();
        assertEquals("请稍等，正在获取地址。。。", alert());
        assertFalse(select.isFinishing());
    }

    private static void drag(TextureMapView map, int dx, int dy) {
        // Down, move and up with the same timestamps, from (100, 100) to (100+dx, 100+dy), make
        // one pan of dx and dy pixels.
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 100 + dx, 100 + dy, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100 + dx, 100 + dy, 0));
    }

    private static void geocodeTo(String address) {
        // One address whose first line is the given text; each lookup returns it until the list is
        // replaced.
        Address found = new Address(Locale.CHINA);
        found.setAddressLine(0, address);
        shadowOf(GeocodeSearch.getGeocoder(app())).setFromLocation(Collections.singletonList(found));
    }
}
