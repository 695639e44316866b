/*
 * Drives TimePickerDialog through its wheels. The test opens the dialog at January 31st of this
 * year, turns the hour wheel and confirms. It then turns the month to February and checks that the
 * day is pulled to the last day February offers. turn fakes a vertical drag on a WheelView.
 */
package com.yb.loc.stats;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.contrarywind.view.WheelView;
import com.tzh.mob.R;
import com.yb.loc.AppHarness;
import com.yb.loc.util.DateUtils;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeTrue;

public class TimePickerDialogTest extends AppHarness {

    @Test
    public void anEarlierMonthOffersAllItsDaysAndAMonthChangeKeepsTheDayInIt() {
        // The month wheel runs from January to the current month, so January has nothing to turn to.
        assumeTrue(DateUtils.getCurrentMonth() >= 2);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final String[] picked = new String[1];
        String year = DateUtils.formatNow("yyyy");
        // The arguments are year, month, day, hour and minute as strings; the listener receives
        // the picked date when the dialog is confirmed.
        TimePickerDialog picker = new TimePickerDialog(activity, year, "01", "31", "10", "20",
                new TimePickerDialog.OnTimeSelectListener() {
                    @Override
                    public void onSelected(String date) {
                        picked[0] = date;
                    }
                });
        picker.show();
        WheelView month = (WheelView) picker.findViewById(R.id.wheel_month);
        WheelView day = (WheelView) picker.findViewById(R.id.wheel_day);
        // January 31st is shown as it is written, whatever today's day
        assertEquals(30, day.getCurrentItem());
        // Three items on from hour 10 gives 13, the hour expected below.
        turn((WheelView) picker.findViewById(R.id.wheel_hour), 3);
        picker.findViewById(R.id.btnSubmit_picker).performClick();
        assertEquals(year + "-01-31 13:20", picked[0]);

        // January 31st becomes the last day February offers
        turn(month, 1);
        int lastDay = DateUtils.getMaxDayOfMonth(Integer.parseInt(year), 2);
        if (DateUtils.getCurrentMonth() == 2) {
            // In the current month the wheel stops at today, so February's last offered day is
            // capped at today's date.
            lastDay = Math.min(lastDay, DateUtils.getCurrentDay());
        }
        assertEquals(lastDay - 1, day.getCurrentItem());
        picker.findViewById(R.id.btnSubmit_picker).performClick();
        assertEquals(year + "-02-" + lastDay + " 13:20", picked[0]);
    }

    /** Drags the wheel by whole items: positive steps move on to later items. */
    public static void turn(WheelView wheel, int steps) {
        // One item's height in pixels, taken as 36 scaled pixels; at scaledDensity 1 that is 36.
        float item = wheel.getResources().getDisplayMetrics().scaledDensity * 36;
        // Moving the finger up advances the wheel, and the extra half item carries the drag past
        // the midpoint toward the target. For steps 3 and an item height of 36, to is 2000 - 3.5 ×
        // 36 = 1874.
        float to = 2000 - (steps + Math.signum(steps) / 2) * item;
        long now = SystemClock.uptimeMillis();
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 2000, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 10, to, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, to, 0));
    }
}
