/*
 * Binds one time-of-day row (morning, daylight or evening) of the circadian settings list and
 * passes taps on to a delegate. The constructor looks up the row's views once and wires their
 * click listeners. bindSelf stores the row's time of day and mode, then fills values from a
 * ToDSetting: start and end times plus the manual colour in MANUAL mode, or the offset sign,
 * minutes and auto colour otherwise. It then calls switchViews, whose every branch sets the label,
 * the icon and the visibility of the sun-type label, the offset views and both time fields.
 */
package me.jalnerel.jalnerel.customui;

import android.content.res.ColorStateList;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.recyclerview.widget.RecyclerView;

import java.text.DateFormat;

import me.jalnerel.jalnerel.R;
import me.jalnerel.jalnerel.fragments.CircadianSettingsFragment;
import me.jalnerel.jalnerel.viewmodels.CircadianSettingViewModel;

public class CircadianSettingCell extends RecyclerView.ViewHolder {

    /**
     * Callbacks receive the row index from todToi (0 morning, 1 daylight, 2 evening) rather than
     * the enum.
     */
    public interface CircadianSettingCellDelegate {
        void changeTemperature(int tod);

        void toggleOffset(int tod);

        void changeOffset(int tod);

        void changeStartTime(int tod);

        void changeEndTime(int tod);
    }

    private final CircadianSettingCellDelegate delegate;
    private CircadianSettingsFragment.TimeOfDay tod;
    private CircadianSettingsFragment.TYPE type;
    private ImageView colorPicker, offsetButton, timeOfDayIcon;
    private TextView offsetValue, startTime, endTime, timeOfDay, sunType;
    private ConstraintLayout offsetOption;
    private Group offsetGroup;
    /**
     * Text the layout gives the sun-type label, captured before any bind changes it, so a recycled
     * holder can restore it for the morning AUTO row after a daylight or evening bind has
     * overwritten it.
     */
    private final CharSequence morningSunType;

    public CircadianSettingCell(View view, CircadianSettingCellDelegate delegate) {
        super(view);
        this.delegate = delegate;

        colorPicker = view.findViewById(R.id.circadian_temp);
        offsetButton = view.findViewById(R.id.offset_plus_minus);
        offsetValue = view.findViewById(R.id.offset_value);
        startTime = view.findViewById(R.id.startTime);
        endTime = view.findViewById(R.id.endTime);
        timeOfDay = view.findViewById(R.id.timeOfDay);
        timeOfDayIcon = view.findViewById(R.id.timeOfDayIcon);
        sunType = view.findViewById(R.id.sunTypeOption);
        morningSunType = sunType.getText();
        offsetOption = view.findViewById(R.id.offsetTypeOption);
        offsetGroup = view.findViewById(R.id.offsetGroup);

        // Each listener reads the tod field when tapped, not when wired, so it reports whichever
        // row was most recently bound to this holder.
        colorPicker.setOnClickListener((item) -> delegate.changeTemperature(todToi(tod)));
        offsetButton.setOnClickListener((item -> delegate.toggleOffset(todToi(tod))));
        offsetValue.setOnClickListener((item) -> delegate.changeOffset(todToi(tod)));
        startTime.setOnClickListener((item) -> delegate.changeStartTime(todToi(tod)));
        endTime.setOnClickListener((item) -> delegate.changeEndTime(todToi(tod)));
    }

    /**
     * Maps the time of day to the index passed to the delegate; any value other than the three
     * listed gives -1.
     */
    private int todToi(CircadianSettingsFragment.TimeOfDay tod) {
        switch (tod) {
            case MORNING: {
                return 0;
            }
            case DAYLIGHT: {
                return 1;
            }
            case EVENING: {
                return 2;
            }
            default: {
                return -1;
            }
        }
    }

    /**
     * tod and type are stored first so taps on this holder report the new row; any type other than
     * MANUAL takes the offset branch.
     */
    public void bindSelf(CircadianSettingsFragment.TimeOfDay tod, CircadianSettingsFragment.TYPE type, CircadianSettingViewModel.ToDSetting todSetting) {
        this.type = type;
        this.tod = tod;

        if (type == CircadianSettingsFragment.TYPE.MANUAL) {
            startTime.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(todSetting.getStartTime().getTime()));
            endTime.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(todSetting.getEndTime().getTime()));
            colorPicker.setBackgroundTintList(ColorStateList.valueOf(todSetting.getManualColor()));
        } else {
            if (todSetting.getOffsetType() == CircadianSettingViewModel.ToDSetting.OffsetType.POSITIVE) {
                offsetButton.setImageResource(R.drawable.plus_icon);
            } else {
                offsetButton.setImageResource(R.drawable.minus_icon);
            }
            // For example, an offset duration of 15 gives the label "15 mins".
            String offsetDurationText = todSetting.getOffsetDuration() + " mins";
            offsetValue.setText(offsetDurationText);
            colorPicker.setBackgroundTintList(ColorStateList.valueOf(todSetting.getAutoColor()));
        }
        // Runs after the values are filled, so this row and mode settle visibility on top of
        // whatever the previous bind of this holder left.
        switchViews(tod, type);
    }

    /**
     * Nested switch on row, then mode. In AUTO, morning and evening show the offset controls and
     * hide the times with INVISIBLE, which keeps their layout space, while daylight hides all of
     * them with GONE.
     */
    private void switchViews(CircadianSettingsFragment.TimeOfDay tod, CircadianSettingsFragment.TYPE type) {
        switch (tod) {
            case MORNING: {
                switch (type) {
                    case AUTO: {
                        timeOfDay.setText(R.string.morning);
                        timeOfDayIcon.setImageResource(R.drawable.sun);
                        sunType.setVisibility(View.VISIBLE);
                        sunType.setText(morningSunType);
                        offsetOption.setVisibility(View.VISIBLE);
                        offsetGroup.setVisibility(View.VISIBLE);
                        startTime.setVisibility(View.INVISIBLE);
                        endTime.setVisibility(View.INVISIBLE);
                        colorPicker.setImageResource(R.drawable.ic_pencil);
                        break;
                    }
                    // Manual morning shows only the end time, manual daylight shows both times and
                    // manual evening only the start time.
                    case MANUAL: {
                        timeOfDay.setText(R.string.morning);
                        timeOfDayIcon.setImageResource(R.drawable.sun);
                        sunType.setVisibility(View.GONE);
                        offsetOption.setVisibility(View.GONE);
                        offsetGroup.setVisibility(View.GONE);
                        startTime.setVisibility(View.GONE);
                        endTime.setVisibility(View.VISIBLE);
                        colorPicker.setImageResource(R.drawable.ic_pencil);
                        break;
                    }
                }
                break;
            }
            case DAYLIGHT: {
                switch (type) {
                    case AUTO: {
                        timeOfDay.setText(R.string.daylight);
                        timeOfDayIcon.setImageResource(R.drawable.sun_fog);
                        sunType.setVisibility(View.VISIBLE);
                        // sunType text is set for every row in AUTO mode; morning uses the layout's text.
                        sunType.setText(R.string.Auto);
                        offsetOption.setVisibility(View.GONE);
                        offsetGroup.setVisibility(View.GONE);
                        startTime.setVisibility(View.GONE);
                        endTime.setVisibility(View.GONE);
                        colorPicker.setImageResource(R.drawable.ic_pencil);
                        break;
                    }
                    case MANUAL: {
                        timeOfDay.setText(R.string.daylight);
                        timeOfDayIcon.setImageResource(R.drawable.sun_fog);
                        sunType.setVisibility(View.GONE);
                        offsetOption.setVisibility(View.GONE);
                        offsetGroup.setVisibility(View.GONE);
                        startTime.setVisibility(View.VISIBLE);
                        endTime.setVisibility(View.VISIBLE);
                        colorPicker.setImageResource(R.drawable.ic_pencil);
                        break;
                    }
                }
                break;
            }
            case EVENING: {
                switch (type) {
                    case AUTO: {
                        timeOfDay.setText(R.string.evening);
                        timeOfDayIcon.setImageResource(R.drawable.ic_moon);
                        sunType.setVisibility(View.VISIBLE);
                        sunType.setText(R.string.sunset);
                        offsetOption.setVisibility(View.VISIBLE);
                        offsetGroup.setVisibility(View.VISIBLE);
                        startTime.setVisibility(View.INVISIBLE);
                        endTime.setVisibility(View.INVISIBLE);
                        colorPicker.setImageResource(R.drawable.ic_pencil);
                        break;
                    }
                    case MANUAL: {
                        timeOfDay.setText(R.string.evening);
                        timeOfDayIcon.setImageResource(R.drawable.ic_moon);
                        // Unlike the other MANUAL rows, the sun-type label here is INVISIBLE
                        // rather than GONE, so it still takes up space.
                        sunType.setVisibility(View.INVISIBLE);
                        offsetOption.setVisibility(View.GONE);
                        offsetGroup.setVisibility(View.GONE);
                        startTime.setVisibility(View.VISIBLE);
                        endTime.setVisibility(View.GONE);
                        colorPicker.setImageResource(R.drawable.ic_pencil);
                        break;
                    }
                }
                break;
            }
        }
    }
}
