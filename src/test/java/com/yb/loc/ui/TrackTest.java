/*
 * Robolectric tests of the track screen, LocationActivity, run through AppHarness against its
 * server. The first test signs in, posts location reports to /yb/loc/, launches the activity,
 * clicks search and waits for a polyline. It then checks the start, middle and end marker icons
 * and the line's points, and repeats the search for a friend whose uid is passed as the auid
 * extra. The second test drives the map type label, the zoom buttons and both time pickers on a
 * newly launched activity. search and iconAt serve the track checks, and pickOneMinuteEarlier
 * serves the picker checks.
 */
package com.yb.loc.ui;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.Polyline;
import com.contrarywind.view.WheelView;
import com.tzh.mob.R;
import com.yb.loc.AppHarness;
import com.yb.loc.stats.TimePickerDialogTest;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

public class TrackTest extends AppHarness {

    @Test
    public void searchDrawsOwnAndFollowedTracks() throws Exception {
        String[] user = signIn();
        // Three reports at one longitude are posted in order of rising latitude, so 30.1 must
        // become the track start and 30.3 its end.
        for (String lat : new String[]{"30.1", "30.2", "30.3"}) {
            post("/yb/loc/", "uid", user[1], "phone", user[0], "lat", lat, "lng", "120.5", "address", "", "battery", "50");
        }
        AMap mine = search(launch(LocationActivity.class));
        List<Marker> markers = mine.getMapScreenMarkers();
        // Each latitude is looked up on its own: the first report must carry the start icon, the
        // middle one ic_tm_tk_mv and the last the end icon.
        assertEquals(R.drawable.ic_ml_mk_start, iconAt(markers, 30.1));
        assertEquals(R.drawable.ic_tm_tk_mv, iconAt(markers, 30.2));
        assertEquals(R.drawable.ic_ml_mk_end, iconAt(markers, 30.3));
        // The first polyline must hold all three reports as points.
        assertEquals(3, mine.getPolylines().get(0).getPoints().size());

        String[] friend = acceptedFriend(user);
        post("/yb/loc/", "uid", friend[1], "phone", friend[0], "lat", "22.5", "lng", "114.0", "address", "", "battery", "50");
        post("/yb/loc/", "uid", friend[1], "phone", friend[0], "lat", "22.6", "lng", "114.1", "address", "", "battery", "50");
        // The friend's uid is passed as an int extra; with it, the first two points must be the
        // friend's two reports in the order they were posted.
        Intent theirs = new Intent(app(), LocationActivity.class).putExtra("auid", Integer.parseInt(friend[1]));
        Polyline track = search(launch(LocationActivity.class, theirs)).getPolylines().get(0);
        assertEquals(new LatLng(22.5, 114.0), track.getPoints().get(0));
        assertEquals(new LatLng(22.6, 114.1), track.getPoints().get(1));
    }

    @Test
    public void mapButtonsAndTimePickers() throws Exception {
        signIn();
        LocationActivity track = launch(LocationActivity.class);
        AMap map = ((TextureMapView) track.findViewById(R.id.track_mapview)).getMap();
        TextView type = (TextView) track.findViewById(R.id.tv_map_type);
        // After one click the map must still be the normal type with the label text asserted next;
        // only the second click switches it to satellite, so the click count matters when editing
        // these checks.
        type.performClick();
        assertEquals(AMap.MAP_TYPE_NORMAL, map.getMapType());
        assertEquals("卫星地图", type.getText().toString());
        type.performClick();
        assertEquals(AMap.MAP_TYPE_SATELLITE, map.getMapType());

        // Zoom in and then out must each move exactly one level and end back at the start; with
        // the stub camera clamped to 3..20, a starting zoom of 20 would stay at 20 and fail the +1
        // check.
        float zoom = map.getCameraPosition().zoom;
        track.findViewById(R.id.img_zoom_add).performClick();
        assertEquals(zoom + 1, map.getCameraPosition().zoom, 0.001);
        track.findViewById(R.id.img_zoom_minus).performClick();
        assertEquals(zoom, map.getCameraPosition().zoom, 0.001);

        pickOneMinuteEarlier(track, R.id.layout_start_time, R.id.tv_start_time);
        pickOneMinuteEarlier(track, R.id.layout_end_time, R.id.tv_end_time);
    }

    /** Opens the picker, turns the minute wheel one step back (or on, at :00) and confirms. */
    private static void pickOneMinuteEarlier(LocationActivity track, int row, int text) throws Exception {
        TextView time = (TextView) track.findViewById(text);
        String before = time.getText().toString();
        track.findViewById(row).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        // The minutes are read as everything from index 14 on, and the prefix before them must
        // stay unchanged. For example, minute 07 is turned back to 06, but minute 00 is turned
        // forward to 01, so the prefix held fixed by the next assertion never has to roll back.
        int minute = Integer.parseInt(before.substring(14));
        TimePickerDialogTest.turn((WheelView) picker.findViewById(R.id.wheel_min), minute == 0 ? 1 : -1);
        // Confirming writes the picked time back into the row's TextView, which is read again
        // below.
        picker.findViewById(R.id.btnSubmit_picker).performClick();
        String after = time.getText().toString();
        assertEquals(before.substring(0, 14), after.substring(0, 14));
        assertEquals(String.format("%02d", minute == 0 ? 1 : minute - 1), after.substring(14));
    }

    /**
     * Clicks search and then waits until at least one polyline exists, because the result arrives
     * asynchronously; a search that draws no line never satisfies the check.
     */
    private static AMap search(LocationActivity track) throws Exception {
        final AMap map = ((TextureMapView) track.findViewById(R.id.track_mapview)).getMap();
        track.findViewById(R.id.tv_track_search).performClick();
        waitUntil(new Check() {
            public boolean ok() {
                return !map.getPolylines().isEmpty();
            }
        });
        return map;
    }

    /**
     * Returns the resource id of the first marker at exactly this latitude (compared with ==). It
     * skips icons with id 0, which the stub descriptor gives to view-rendered markers, and
     * ic_tk_rn_hty markers. It returns 0 when nothing matches, so the caller's assertEquals then
     * fails showing 0.
     */
    private static int iconAt(List<Marker> markers, double lat) {
        for (Marker marker : markers) {
            int icon = marker.getIcon().getResourceId();
            if (marker.getPosition().latitude == lat && icon != 0 && icon != R.drawable.ic_tk_rn_hty) {
                return icon;
            }
        }
        return 0;
    }
}
