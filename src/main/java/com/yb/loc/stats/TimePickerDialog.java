/*
 * Bottom-sheet dialog that lets the user pick a year, month, day, hour and minute on five wheels
 * and returns the choice as one "yyyy-MM-dd HH:mm" string. The constructor fills each wheel from
 * the given zero-padded strings, and each wheel's listener writes its pick back into the matching
 * field. The month listener also rebuilds the day wheel so that it never offers days past the
 * month's end or, in the current month, past today. Submit joins the five fields, passes the
 * result to the callback and then dismisses the dialog.
 */
package com.yb.loc.stats;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.contrarywind.listener.OnItemSelectedListener;
import com.contrarywind.view.WheelView;
import com.tzh.mob.R;
import com.yb.loc.adapter.ArrayWheelAdapter;
import com.yb.loc.util.DateUtils;

import java.util.ArrayList;
import java.util.List;

public class TimePickerDialog extends Dialog {

    /**
     * 负责设置滚轮的视图
     */
    protected View view;
    protected Context context;
    private WheelView yearWheel;
    private WheelView monthWheel;
    private WheelView dayWheel;
    private WheelView hourWheel;
    private WheelView minuteWheel;
    /**
     * Current selection as zero-padded strings; they start as the constructor arguments and are
     * replaced by the wheel listeners.
     */
    private String year, month, day, hour, minute;
    private Window window;
    /**
     * 选择完毕回调接口
     */
    private OnTimeSelectListener listener;

    public TimePickerDialog(Context context, String year, String month, String day, String hour, String minute,
                           OnTimeSelectListener listener) {
        super(context);
        this.context = context;
        view = LayoutInflater.from(context).inflate(R.layout.layout_pickerview_time, null);
        setContentView(view);
        window = this.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(lp);
            window.setGravity(Gravity.BOTTOM);
        }
        // Back key closes the dialog, but a touch outside it does not.
        setCancelable(true);
        setCanceledOnTouchOutside(false);
        // 年
        yearWheel = view.findViewById(R.id.wheel_year);
        // 月
        monthWheel = view.findViewById(R.id.wheel_month);
        // 日
        dayWheel = view.findViewById(R.id.wheel_day);
        // 时
        hourWheel = view.findViewById(R.id.wheel_hour);
        // 分
        minuteWheel = view.findViewById(R.id.wheel_min);
        this.year = year;
        this.month = month;
        this.day = day;
        this.hour = hour;
        this.minute = minute;
        final List<String> years = new ArrayList<>();
        // Parsed only for the initial day count below; the year wheel itself holds just this one
        // entry, so the year cannot be changed.
        int iYear = Integer.parseInt(year);
        years.add(year);
        yearWheel.setCyclic(false);
        yearWheel.setLabel("年");
        yearWheel.setAdapter(new ArrayWheelAdapter<String>(years));
        yearWheel.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                TimePickerDialog.this.year = years.get(index);
            }
        });
        yearWheel.setCurrentItem(0);
        // Shared by the month listener and the day wheel; the listener clears and refills this
        // same list rather than replacing it.
        final List<String> days = new ArrayList<>();
        String sMonth = month;
        if (sMonth.startsWith("0")) sMonth = sMonth.substring(1);
        int iMonth = Integer.parseInt(sMonth);
        final List<String> months = new ArrayList<>();
        int iIndex = 0;
        int currentMonth = DateUtils.getCurrentMonth();
        // Months run from 01 up to the current month. For example, with the current month 3 and
        // month "02", the list is ["01","02","03"] and iIndex becomes 1. A month not written in
        // two-digit form matches nothing and leaves index 0.
        for (int i = 1; i <= currentMonth; i++) {
            String sTe = i < 10 ? "0" + String.valueOf(i) : String.valueOf(i);
            months.add(sTe);
            if (sTe.equals(month)) {
                iIndex = i - 1;
            }
        }
        monthWheel.setCyclic(false);
        monthWheel.setLabel("月");
        monthWheel.setAdapter(new ArrayWheelAdapter<String>(months));
        monthWheel.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                TimePickerDialog.this.month = months.get(index);
                // Reads days, which is only filled further down in the constructor, so a month
                // selection relies on the day wheel already being set up.
                String temp = years.get(yearWheel.getCurrentItem());
                int year = Integer.parseInt(temp);
                String smonth = months.get(monthWheel.getCurrentItem());
                String sDay = days.get(dayWheel.getCurrentItem());
                int day = Integer.parseInt(sDay);
                int month = Integer.parseInt(smonth.startsWith("0") ? smonth.substring(1) : smonth);
                int maxDay = DateUtils.getMaxDayOfMonth(year, month);
                int lastDay = maxDay;
                int maxMonth = DateUtils.getCurrentMonth();
                // 当前月份最多只能选到今天
                if (month == maxMonth) {
                    int today = DateUtils.getCurrentDay();
                    lastDay = today >= maxDay ? maxDay : today;
                }
                days.clear();
                for (int i = 1; i <= lastDay; i++) {
                    String s = i < 10 ? "0" + String.valueOf(i) : String.valueOf(i);
                    days.add(s);
                }
                dayWheel.setLabel("日");
                dayWheel.setAdapter(new ArrayWheelAdapter<String>(days));
                dayWheel.setOnItemSelectedListener(new OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(int index) {
                        TimePickerDialog.this.day = days.get(index);
                    }
                });
                // If the old day no longer fits, snap to the last allowed day. For example, "20"
                // with lastDay 15 moves the wheel to index 14 and sets day to "15".
                if (day > lastDay) {
                    dayWheel.setCurrentItem(lastDay - 1);
                    TimePickerDialog.this.day = days.get(lastDay - 1);
                }
            }
        });
        monthWheel.setCurrentItem(iIndex);
        int iDayIndex = 0;
        int maxDay = DateUtils.getMaxDayOfMonth(iYear, iMonth);

        // 当前月份最多只能选到今天
        int lastDay = iMonth == DateUtils.getCurrentMonth() ? DateUtils.getCurrentDay() : maxDay;
        if (lastDay >= maxDay) lastDay = maxDay;

        days.clear();
        for (int i = 1; i <= lastDay; i++) {
            String s = i < 10 ? "0" + String.valueOf(i) : String.valueOf(i);
            days.add(s);
            if (s.equals(day)) {
                iDayIndex = i - 1;
            }
        }
        dayWheel.setCyclic(false);
        dayWheel.setLabel("日");
        dayWheel.setAdapter(new ArrayWheelAdapter<String>(days));
        dayWheel.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                TimePickerDialog.this.day = days.get(index);
            }
        });
        dayWheel.setCurrentItem(iDayIndex);
        int iHourIndex = 0;
        final List<String> hours = new ArrayList<>();
        // The hour index equals the hour value, so "09" selects index 9; an unmatched string falls
        // back to 00.
        for (int i = 0; i <= 23; i++) {
            String sTe = i < 10 ? "0" + String.valueOf(i) : String.valueOf(i);
            hours.add(sTe);
            if (sTe.equals(hour)) {
                iHourIndex = i;
            }
        }
        hourWheel.setCyclic(false);
        hourWheel.setLabel("时");
        hourWheel.setAdapter(new ArrayWheelAdapter<String>(hours));
        hourWheel.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                TimePickerDialog.this.hour = hours.get(index);
            }
        });
        hourWheel.setCurrentItem(iHourIndex);
        int iMinuteIndex = 0;
        final List<String> minutes = new ArrayList<>();
        for (int i = 0; i <= 59; i++) {
            String sTe = i < 10 ? "0" + String.valueOf(i) : String.valueOf(i);
            minutes.add(sTe);
            if (sTe.equals(minute)) iMinuteIndex = i;
        }
        minuteWheel.setCyclic(false);
        minuteWheel.setLabel("分");
        minuteWheel.setAdapter(new ArrayWheelAdapter<String>(minutes));
        minuteWheel.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                TimePickerDialog.this.minute = minutes.get(index);
            }
        });
        minuteWheel.setCurrentItem(iMinuteIndex);
        this.listener = listener;
        Button btnSubmit = view.findViewById(R.id.btnSubmit_picker);
        Button btnCancel = view.findViewById(R.id.btnCancel_picker);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    dismiss();
                } catch (Exception e) {

                }
            }
        });
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This checks the constructor parameter captured by the handler, not the listener
                // field. Example result: "2024-03-05 09:07".
                if (listener != null) {
                    listener.onSelected(TimePickerDialog.this.year + "-" + TimePickerDialog.this.month + "-"
                            + TimePickerDialog.this.day + " " + TimePickerDialog.this.hour + ":"
                            + TimePickerDialog.this.minute);
                }
                try {
                    dismiss();
                } catch (Exception e) {

                }
            }
        });
    }

    @Override
    public void show() {
        // Queues a redraw of the wheel view before the dialog window is shown.
        view.postInvalidate();
        super.show();
    }

    /**
     * 回调接口
     */
    public interface OnTimeSelectListener {
        void onSelected(String date);
    }
}
