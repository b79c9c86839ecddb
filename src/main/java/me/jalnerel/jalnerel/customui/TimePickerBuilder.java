package me.jalnerel.jalnerel.customui;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnegative;

import me.jalnerel.jalnerel.R;

/**
 * Builds a TimePicker dialog that has the max time capped based on the amount of time allotted.
 */
public class TimePickerBuilder {
    final private static int DEFAULT_SEC_MAX = 59;
    final private static int DEFAULT_MIN_MAX = 59;
    final private static int DEFAULT_HOUR_MAX = 23;
    final private static int DEFAULT_MINIMUM = 0;

    public static int SECONDS_IN_MINUTE = 60;
    public static int SECONDS_IN_HOUR = 60 * 60;

    /**
     * Upper bound in seconds for hours, minutes and seconds combined. Defaults to 86400, one day.
     */
    private int mMaxTimeInSeconds;
    private boolean mSecondsEnabled;
    private boolean mMinutesEnabled;
    private boolean mHoursEnabled;

    private int mSecondMinValue;
    private int mSecondMaxValue;
    private int mMinuteMinValue;
    private int mMinuteMaxValue;
    private int mHourMinValue;
    private int mHourMaxValue;

    /**
     * Constructor for the time picker builder.
     * Allows the setting of a maximum time that can be in the dialog.
     *
     * @param maxTimeInSeconds The maximum time that can be selected in the picker.
     */
    public TimePickerBuilder(@Nonnegative int maxTimeInSeconds) {
        // Defaults are loaded first and then trimmed to the given cap.
        this();
        // Zero is rejected because a zero cap leaves nothing to pick.
        if (maxTimeInSeconds == 0) {
            throw new IllegalArgumentException("maxTimeInSeconds must be greater than 0");
        }

        mMaxTimeInSeconds = maxTimeInSeconds;

        // Trim max TimePicker values that are redundant only if the max time is less than the greatest time possible
        if (mMaxTimeInSeconds < SECONDS_IN_MINUTE) {
            // Under a minute, only seconds stay. A cap of 45 gives a 0-45 seconds picker and hides
            // minutes and hours.
            mSecondMaxValue = mMaxTimeInSeconds;
            mMinutesEnabled = false;
            mHoursEnabled = false;
        } else if (mMaxTimeInSeconds < SECONDS_IN_HOUR && mMaxTimeInSeconds >= SECONDS_IN_MINUTE) {
            // Only the minute range is cut here. A cap of 90 gives minutes 0-1 while seconds keep
            // 0-59, so the clamp below bounds the total.
            mMinuteMaxValue = mMaxTimeInSeconds / SECONDS_IN_MINUTE;
            mHoursEnabled = false;
        } else if (mMaxTimeInSeconds >= SECONDS_IN_HOUR){
            // A cap of 7200 gives hours 0-2. Minutes and seconds keep their full ranges.
            mHourMaxValue = mMaxTimeInSeconds / SECONDS_IN_HOUR;
        }
    }

    /**
     * Constructor for the time picker builder.
     * The default max time is 24 hours.
     * Has the ability to pick seconds, minutes, and hours.
     */
    public TimePickerBuilder() {
        mMaxTimeInSeconds = (int) TimeUnit.SECONDS.convert(1, TimeUnit.DAYS);
        mSecondsEnabled = true;
        mMinutesEnabled = true;
        mHoursEnabled = true;

        // Set default Timepicker values
        mSecondMinValue = DEFAULT_MINIMUM;
        mSecondMaxValue = DEFAULT_SEC_MAX;
        mMinuteMinValue = DEFAULT_MINIMUM;
        mMinuteMaxValue = DEFAULT_MIN_MAX;
        mHourMinValue = DEFAULT_MINIMUM;
        mHourMaxValue = DEFAULT_HOUR_MAX;
    }

    /**
     * Toggle the availability of the seconds picker.
     *
     * @param enabled True if the seconds picker should be available, false otherwise.
     */
    public void enableSecondsPicker(boolean enabled) {
        mSecondsEnabled = enabled;
    }

    /**
     * Toggle the availability of the minutes picker.
     *
     * @param enabled True if the minutes picker should be available, false otherwise.
     */
    public void enableMinutesPicker(boolean enabled) {
        mMinutesEnabled = enabled;
    }

    /**
     * Toggle the availability of the hours picker.
     *
     * @param enabled True if the hours picker should be available, false otherwise.
     */
    public void enableHoursPicker(boolean enabled) {
        mHoursEnabled = enabled;
    }

    public Dialog newInstance(Context context, TimePickerDelegate delegate) {
        View customSeekView = LayoutInflater.from(context).inflate(R.layout.custom_number_picker, null);

        final NumberPicker hoursPicker = customSeekView.findViewById(R.id.picker_hours);
        final NumberPicker minsPicker = customSeekView.findViewById(R.id.picker_minutes);
        final NumberPicker secsPicker = customSeekView.findViewById(R.id.picker_seconds);

        secsPicker.setMinValue(mSecondMinValue);
        secsPicker.setMaxValue(mSecondMaxValue);
        minsPicker.setMinValue(mMinuteMinValue);
        minsPicker.setMaxValue(mMinuteMaxValue);
        hoursPicker.setMinValue(mHourMinValue);
        hoursPicker.setMaxValue(mHourMaxValue);

        // Runs on second, minute and hour changes.
        // With a cap of 5400, 1 h 45 min is 6300 s, so minutes become (5400 % 3600) / 60 = 30,
        // seconds become 5400 % 60 = 0, and hours go to their maximum of 1.
        NumberPicker.OnValueChangeListener listener = (picker, oldVal, newVal) -> {
            // Take all the current selected values and add them up in seconds
            int totalTime = hoursPicker.getValue() * SECONDS_IN_HOUR
                    + minsPicker.getValue() * SECONDS_IN_MINUTE
                    + secsPicker.getValue();

            // If total time is larger than allotted maxTime, set the picker values equal to the remainder
            if (totalTime >= mMaxTimeInSeconds) {
                if (mSecondsEnabled) {
                    secsPicker.setValue(mMaxTimeInSeconds % SECONDS_IN_MINUTE);
                    // Only keep this picker changeable if the max time is less than one minute
                    secsPicker.setEnabled(mMaxTimeInSeconds < SECONDS_IN_MINUTE);
                }

                if (mMinutesEnabled) {
                    minsPicker.setValue((mMaxTimeInSeconds % SECONDS_IN_HOUR) / SECONDS_IN_MINUTE);
                    // Only keep this picker changeable if the max time is less than one hour
                    minsPicker.setEnabled(!(mMaxTimeInSeconds >= SECONDS_IN_HOUR));
                }

                if (mHoursEnabled) {
                    // Hours go to the picker maximum. The constructor sets that to the cap divided
                    // by 3600, rounded down, when the cap is at least an hour.
                    hoursPicker.setValue(hoursPicker.getMaxValue());
                }
            } else {
                // Below the cap, both pickers become editable again after an earlier clamp.
                secsPicker.setEnabled(true);
                minsPicker.setEnabled(true);
            }
        };

        // First, set all disabled picker values invisible and initialize to zero
        if (!mSecondsEnabled) {
            // Hidden pickers are zeroed so they add nothing to the total and the delegate receives
            // 0 for them.
            secsPicker.setValue(DEFAULT_MINIMUM);
            secsPicker.setVisibility(View.GONE);
            customSeekView.findViewById(R.id.secondsLabel).setVisibility(View.GONE);
        }

        if (mSecondsEnabled) {
            secsPicker.setOnValueChangedListener(listener);
        }

        if (mMinutesEnabled) {
            minsPicker.setOnValueChangedListener(listener);
        } else {
            minsPicker.setValue(DEFAULT_MINIMUM);
            minsPicker.setVisibility(View.GONE);
            customSeekView.findViewById(R.id.minutesLabel).setVisibility(View.GONE);
        }

        if (mHoursEnabled) {
            hoursPicker.setOnValueChangedListener(listener);
        } else {
            hoursPicker.setValue(DEFAULT_MINIMUM);
            hoursPicker.setVisibility(View.GONE);
            customSeekView.findViewById(R.id.hoursLabel).setVisibility(View.GONE);
        }

        Dialog dialog = new AlertDialog.Builder(context)
                .setView(customSeekView)
                .setPositiveButton(R.string.set, (dialogInterface, i) -> {
                    // Values are passed as shown, with no further check against the cap.
                    if (delegate != null) {
                        delegate.timePickerSetButtonPressed(hoursPicker.getValue(), minsPicker.getValue(), secsPicker.getValue());
                    }
                })
                .create();

        return dialog;
    }

    public interface TimePickerDelegate {
        void timePickerSetButtonPressed(int hours, int minutes, int seconds);
    }

}
