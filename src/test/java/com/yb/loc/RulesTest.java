/*
 * Unit checks on helpers the screens rely on: days per month, the empty-text rule, a time three
 * hours back across midnight, the wheel adapter's out-of-range items, and the pairing of a
 * member's random avatar with its map marker.
 */
package com.yb.loc;

import com.tzh.mob.R;
import com.yb.loc.adapter.ArrayWheelAdapter;
import com.yb.loc.model.Member;
import com.yb.loc.util.DateUtils;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The rules the jobs rest on: dates, the wheel adapter's bounds and the member's icons. */
public class RulesTest extends AppHarness {

    @Test
    public void daysInMonthAcrossFebruaryAndLeapYears() {
        // Months are numbered from 1 here: 1 is January with 31 days, and 11 is November with 30.
        assertEquals(31, DateUtils.getMaxDayOfMonth(2026, 1));
        assertEquals(28, DateUtils.getMaxDayOfMonth(2026, 2));
        assertEquals(29, DateUtils.getMaxDayOfMonth(2024, 2));
        // 1900 is divisible by 100 but not by 400, so it is not a leap year; 2000 is divisible by
        // 400, so it is.
        assertEquals(28, DateUtils.getMaxDayOfMonth(1900, 2));
        assertEquals(29, DateUtils.getMaxDayOfMonth(2000, 2));
        assertEquals(30, DateUtils.getMaxDayOfMonth(2026, 11));
    }

    @Test
    public void nullBlanksAndTheWordNullAreEmpty() {
        // Null, blank text and the word null in any case, padded or not, all count as empty; the
        // digit 0 does not.
        for (String empty : new String[]{null, "", "   ", "null", " NULL "}) {
            assertTrue(DateUtils.isEmpty(empty));
        }
        assertTrue(DateUtils.isNotEmpty("0"));
    }

    @Test
    public void threeHoursBeforeJustAfterMidnightIsTheDayBefore() {
        TimeZone original = TimeZone.getDefault();
        try {
            // a zone in which it is 00:30 now
            long now = System.currentTimeMillis();
            // Milliseconds since midnight UTC. An offset of 30 minutes minus that value makes
            // local time read 00:30; at 14:00 UTC, for example, the offset is -13:30.
            long sinceMidnightUtc = now % (24 * 3600 * 1000L);
            int offset = (int) (30 * 60 * 1000L - sinceMidnightUtc);
            TimeZone.setDefault(new SimpleTimeZone(offset, "just-after-midnight"));
            Calendar expected = Calendar.getInstance();
            expected.add(Calendar.HOUR_OF_DAY, -3);
            String earlier = DateUtils.getThreeHoursAgoString();
            assertEquals(DateUtils.formatDate(expected.getTime(), "yyyy-MM-dd HH:mm"), earlier);
            // From 00:30, three hours back is 21:30 on the previous day, so the date part changes
            // too.
            assertTrue(earlier.endsWith(" 21:30"));
        } finally {
            // The default zone is global to the JVM, so it is restored even when an assertion
            // fails.
            TimeZone.setDefault(original);
        }
    }

    @Test
    public void wheelAdapterGivesEmptyOutsideItsItems() {
        ArrayWheelAdapter<String> adapter = new ArrayWheelAdapter<String>(Arrays.asList("01", "02"));
        assertEquals("02", adapter.getItem(1));
        // An index below zero and one past the last item both give the empty string instead of
        // throwing.
        assertEquals("", adapter.getItem(-1));
        assertEquals("", adapter.getItem(2));
    }

    @Test
    public void randomIconsPairAvatarWithMarkerAndReachEveryOne() {
        int[] avatars = {R.mipmap.ic_usr_1, R.mipmap.ic_usr_2, R.mipmap.ic_usr_3, R.mipmap.ic_usr_4};
        int[] markers = {R.mipmap.ic_usr_loc_1, R.mipmap.ic_usr_loc_2, R.mipmap.ic_usr_loc_3, R.mipmap.ic_usr_loc_4};
        Set<Integer> seen = new HashSet<Integer>();
        // 400 draws make missing one of the four icons very unlikely: the chance is at most 4 ×
        // 0.75^400.
        for (int i = 0; i < 400; i++) {
            Member member = new Member();
            member.pickRandomIcon();
            int index = 0;
            // Finds the avatar's position; an avatar outside the list runs past the array and
            // fails the test.
            while (avatars[index] != member.getAvatarRes()) {
                index++;
            }
            // The marker must sit at the same position as the avatar.
            assertEquals(markers[index], member.getLocationRes());
            seen.add(index);
        }
        assertEquals(4, seen.size());
    }
}
