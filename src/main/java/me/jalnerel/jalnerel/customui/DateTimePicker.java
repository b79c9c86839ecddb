/*
 * Shows a dialog that edits a single Calendar through a time picker and a date picker, with a
 * CustomTabStrip switching between the two. The tab titles show the current formatted time and
 * date and are refreshed as the pickers change. The dialog acts as the strip's delegate: selecting
 * a tab swaps which picker is visible and copies both pickers into the calendar. The Set button
 * pushes the final hour and minute, then the year, month and day, to the
 * OnDateTimeChangedListener. setDateTime and the listener setter take effect only if called before
 * the dialog is created.
 */
package me.jalnerel.jalnerel.customui;

import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

import me.jalnerel.jalnerel.R;

public class DateTimePicker extends DialogFragment implements CustomTabStrip.CustomTabStripDelegate {
    private static final String TAG = "DateTimePicker";

    private static final int TIME_TAB_POSITION = 0;
    private static final int DATE_TAB_POSITION = 1;

    /**
     * This is the calendar being edited. setDateTime stores the caller's object, so the picker
     * changes mutate that same Calendar.
     */
    private Calendar mCalendar;

    private OnDateTimeChangedListener mOnDateTimeChangedListener;

    private CustomTabStrip mTabStrip;
    private TimePicker mTimePicker;
    private DatePicker mDatePicker;

    public static DateTimePicker newInstance() {
        return new DateTimePicker();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // If calendar is not set, set it to today's date and time
        if (mCalendar == null) {
            mCalendar = Calendar.getInstance();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_date_time_picker, null);
        // Both tabStrip and mTabStrip refer to the same view. The lambdas capture the local copy,
        // while updateDateTime uses the field.
        final CustomTabStrip tabStrip = view.findViewById(R.id.customTabStrip);
        mTabStrip = view.findViewById(R.id.customTabStrip);

        mTimePicker = view.findViewById(R.id.timePicker);
        // Below API 23, the time is set through setCurrentHour and setCurrentMinute; from 23 on,
        // through setHour and setMinute.
        if (Build.VERSION.SDK_INT < 23) {
            mTimePicker.setCurrentHour(mCalendar.get(Calendar.HOUR_OF_DAY));
            mTimePicker.setCurrentMinute(mCalendar.get(Calendar.MINUTE));
        } else {
            mTimePicker.setHour(mCalendar.get(Calendar.HOUR_OF_DAY));
            mTimePicker.setMinute(mCalendar.get(Calendar.MINUTE));
        }
        mTimePicker.setOnTimeChangedListener((picker, hourOfDay, minute) -> {
            mCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            mCalendar.set(Calendar.MINUTE, minute);
            tabStrip.setTabText(DateFormat.getTimeFormat(getActivity()).format(mCalendar.getTime()), TIME_TAB_POSITION);
        });

        mDatePicker = view.findViewById(R.id.datePicker);
        // The earliest selectable date is the calendar's value when the dialog is built, so days
        // before the starting date cannot be picked.
        mDatePicker.setMinDate(mCalendar.getTimeInMillis());
        mDatePicker.init(mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH),
                mCalendar.get(Calendar.DAY_OF_MONTH), (view1, year, monthOfYear, dayOfMonth) -> {
                    mCalendar.set(year, monthOfYear, dayOfMonth);
                    tabStrip.setTabText(DateFormat.getMediumDateFormat(getActivity()).format(mCalendar.getTime()), DATE_TAB_POSITION);
                });

        // Both pickers are looked up before setTabs. The setCurrentTab(..., true) call below
        // invokes tabSelectedAtIndex, which reads both pickers through updateDateTime.
        tabStrip.setTabs(new String[]{
                        DateFormat.getTimeFormat(getActivity()).format(mCalendar.getTime()),
                        DateFormat.getMediumDateFormat(getActivity()).format(mCalendar.getTime())
                },
                new String[]{"Time", "Date"}, "Schedule Date/Time Picker", this);
        tabStrip.setCurrentTab(TIME_TAB_POSITION, true);

        builder.setView(view);
        final AlertDialog alertDialog = builder.create();
        view.findViewById(R.id.setDateTimeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a listener, the pickers are not copied back and nothing is reported, but
                // the dialog is still dismissed. Month is Calendar's zero-based value, so January
                // arrives as 0.
                if (mOnDateTimeChangedListener != null) {
                    updateDateTime();
                    mOnDateTimeChangedListener.onTimeChanged(mCalendar.get(Calendar.HOUR_OF_DAY), mCalendar.get(Calendar.MINUTE));
                    mOnDateTimeChangedListener.onDateChanged(mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH), mCalendar.get(Calendar.DAY_OF_MONTH));
                }
                alertDialog.dismiss();
            }
        });
        return alertDialog;
    }

    @Override
    public void tabSelectedAtIndex(int index) {
        switch (index) {
            case TIME_TAB_POSITION:
                mTimePicker.setVisibility(View.VISIBLE);
                mDatePicker.setVisibility(View.INVISIBLE);
                break;
            case DATE_TAB_POSITION:
                mTimePicker.setVisibility(View.INVISIBLE);
                mDatePicker.setVisibility(View.VISIBLE);
                break;
        }
        // The calendar is synced on every tab switch, so the titles reflect both pickers even if a
        // change listener did not fire.
        updateDateTime();
    }

    private void updateDateTime() {
        if (Build.VERSION.SDK_INT >= 23) {
            mCalendar.set(Calendar.HOUR_OF_DAY, mTimePicker.getHour());
            mCalendar.set(Calendar.MINUTE, mTimePicker.getMinute());
        } else {
            mCalendar.set(Calendar.HOUR_OF_DAY, mTimePicker.getCurrentHour());
            mCalendar.set(Calendar.MINUTE, mTimePicker.getCurrentMinute());
        }

        // Setting the year, month and day leaves the hour and minute just copied from the time
        // picker unchanged.
        mCalendar.set(mDatePicker.getYear(), mDatePicker.getMonth(), mDatePicker.getDayOfMonth());

        mTabStrip.setTabText(DateFormat.getTimeFormat(getActivity()).format(mCalendar.getTime()), TIME_TAB_POSITION);
        mTabStrip.setTabText(DateFormat.getMediumDateFormat(getActivity()).format(mCalendar.getTime()), DATE_TAB_POSITION);
    }

    /**
     * This must be called before the dialog is created. Otherwise onCreateDialog has already
     * initialized the pickers from the current time.
     */
    public void setDateTime(Calendar calendar) {
        mCalendar = calendar;
    }

    public void setOnDateTimeChangedListener(OnDateTimeChangedListener listener) {
        mOnDateTimeChangedListener = listener;
    }

    public interface OnDateTimeChangedListener {
        void onTimeChanged(int hour, int minute);

        void onDateChanged(int year, int month, int dayOfMonth);
    }
}
