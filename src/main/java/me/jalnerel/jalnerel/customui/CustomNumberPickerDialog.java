/*
 * Shows a dialog with two NumberPickers for hours and minutes and hands the chosen duration to the
 * host Activity. A newInstance factory packs the picker bounds, and optionally the starting
 * values, into the arguments Bundle. onCreateDialog unpacks them, sets up the pickers and keeps
 * the hours and minutes fields in step through change listeners. When the hour picker reaches its
 * maximum, the minute picker is reset to its minimum and locked. Pressing Set passes a converted,
 * clamped value to the CustomNumberPickerDelegate that onAttach took from the Activity.
 */
package me.jalnerel.jalnerel.customui;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import me.jalnerel.jalnerel.Helpers;
import me.jalnerel.jalnerel.R;

public class CustomNumberPickerDialog extends DialogFragment {

    private NumberPicker pickerHour;
    private NumberPicker pickerMinutes;
    private int minutes;
    private int hours;

    /**
     * maxValue1 and minValue1 bound the hour picker; maxValue2 and minValue2 bound the minute
     * picker.
     */
    private int maxValue1;
    private int maxValue2;
    private int minValue1;
    private int minValue2;

    /**
     * These are the starting values read from the arguments. They stay 0 when the four-argument
     * factory was used, because Bundle.getInt returns 0 for a missing key.
     */
    private int prevHours;
    private int prevMinutes;

    private Context context;

    private CustomNumberPickerDelegate customNumberPickerDelegate;

    /**
     * The host Activity implements this, and sendData is called once per press of Set.
     */
    public interface CustomNumberPickerDelegate {
        void sendData(int timeOutMinutes);
    }

    public static CustomNumberPickerDialog newInstance(int maxValue1, int maxValue2, int minValue1, int minValue2) {
        CustomNumberPickerDialog f = new CustomNumberPickerDialog();

        // Supply num input as an argument.
        Bundle args = new Bundle();
        args.putInt("maxValue1", maxValue1);
        args.putInt("maxValue2", maxValue2);

        args.putInt("minValue1", minValue1);
        args.putInt("minValue2", minValue2);

        f.setArguments(args);
        return f;
    }

    /**
     * Minutes comes before hours in this parameter list, and each is stored under its own
     * previousMinutes or previousHours key.
     */
    public static CustomNumberPickerDialog newInstance(int maxValue1, int maxValue2, int minValue1, int minValue2, int minutes, int hours) {
        CustomNumberPickerDialog f = new CustomNumberPickerDialog();

        // Supply num input as an argument.
        Bundle args = new Bundle();
        args.putInt("maxValue1", maxValue1);
        args.putInt("maxValue2", maxValue2);

        args.putInt("minValue1", minValue1);
        args.putInt("minValue2", minValue2);

        args.putInt("previousHours", hours);
        args.putInt("previousMinutes", minutes);

        f.setArguments(args);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The application context is kept so the Toast in the button handler does not depend on
        // the Activity reference.
        context = getActivity().getApplicationContext();
        if (getArguments() != null) {
            maxValue1 = getArguments().getInt("maxValue1");
            maxValue2 = getArguments().getInt("maxValue2");

            minValue1 = getArguments().getInt("minValue1");
            minValue2 = getArguments().getInt("minValue2");

            prevHours = getArguments().getInt("previousHours");
            prevMinutes = getArguments().getInt("previousMinutes");
        }

        View numberPickerDialog = getActivity().getLayoutInflater().inflate(R.layout.custom_number_picker, null);

        pickerHour = numberPickerDialog.findViewById(R.id.picker_hours);
        pickerMinutes = numberPickerDialog.findViewById(R.id.picker_minutes);

        hours = prevHours;
        minutes = prevMinutes;

        pickerHour.setMaxValue(maxValue1);
        pickerHour.setMinValue(minValue1);

        pickerMinutes.setMinValue(minValue2);
        pickerMinutes.setMaxValue(maxValue2);

        // After the ranges are set, the starting values are applied and then read back, so hours
        // and minutes match what the pickers actually display.
        pickerHour.setValue(hours);
        pickerMinutes.setValue(minutes);
        hours = pickerHour.getValue();
        minutes = pickerMinutes.getValue();

        // With hours already at the maximum, the minute picker is locked, for example at 2 when
        // maxValue1 is 2. Unlike the listener below, this path does not reset minutes.
        if (hours == maxValue1) {
            pickerMinutes.setEnabled(false);
        }

        pickerHour.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                hours = picker.getValue();
                // Reaching the top hour forces minutes to minValue2 and disables that picker.
                // Moving away from the top hour re-enables it and keeps the reset value.
                if (hours == maxValue1) {
                    minutes = minValue2;
                    pickerMinutes.setValue(minutes);
                    pickerMinutes.setEnabled(false);
                } else {
                    pickerMinutes.setEnabled(true);
                }
            }
        });

        pickerMinutes.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                minutes = picker.getValue();
            }
        });

        return new AlertDialog.Builder(getActivity())
                .setView(numberPickerDialog)
                .setPositiveButton("Set", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //1 minute minimum test
                        if (hours == minValue1 && minutes == minValue2) {
                            Toast.makeText(context, R.string.minimumTimeoutValue, Toast.LENGTH_SHORT).show();
                            // If both pickers sit at their minimums, a Toast is shown and a fixed
                            // value built from convertToMinutes(0, 1, 0) is sent instead. Either
                            // branch passes through Helpers clamp with the bounds 1 and 120.
                            customNumberPickerDelegate.sendData(Helpers.INSTANCE.clamp(Helpers.INSTANCE.convertToMinutes(0, 1, 0), 1, 120));
                        } else {
                            customNumberPickerDelegate.sendData(Helpers.INSTANCE.clamp(Helpers.INSTANCE.convertToMinutes(hours, minutes, 0), 1, 120));
                        }
                    }
                })
                .create();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // If the Activity does not implement the delegate interface, the cast fails, the trace
            // is printed, and customNumberPickerDelegate stays null.
            customNumberPickerDelegate = (CustomNumberPickerDelegate) activity;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }
}
