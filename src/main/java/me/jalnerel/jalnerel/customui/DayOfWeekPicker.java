/*
 * Shows seven round toggle buttons in a horizontal list and keeps which days are on as a
 * seven-element boolean array. The picker inflates its layout and builds one adapter, and the
 * adapter owns the array. setDaysSelected swaps in a copy and getDaysSelected reads it back. Each
 * tap writes one slot and then reports the whole array to the registered listener. Index 0 is
 * labelled "S" and index 6 "SA", the same order the public presets use.
 */
package me.jalnerel.jalnerel.customui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;

import me.jalnerel.jalnerel.R;

public class DayOfWeekPicker extends ConstraintLayout {

    /**
     * These presets are plain public arrays and can be changed by anyone holding them;
     * setDaysSelected keeps a copy of a passed array.
     */
    public static final boolean[] NO_DAYS_SELECTED = {false, false, false, false, false, false, false};

    public static final boolean[] WEEKDAYS_SELECTED = {false, true, true, true, true, true, false};

    public static final boolean[] WEEKENDS_SELECTED = {true, false, false, false, false, false, true};

    public static final boolean[] EVERYDAY_SELECTED = {true, true, true, true, true, true, true};

    /**
     * Called after each tap with the adapter's live array, so a listener that keeps the reference
     * sees later changes.
     */
    public interface OnDaySelectedListener {

        void daysSelected(boolean[] daysSelected);
    }

    private DateOptionAdapter mAdapter;

    private RecyclerView mDayPickerList;

    private OnDaySelectedListener mListener;

    public DayOfWeekPicker(Context context) {
        this(context, null);
    }

    public DayOfWeekPicker(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DayOfWeekPicker(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initialize();
    }

    /**
     * The other two constructors chain into the three-argument one, which calls this, so every
     * picker has its view and adapter before any setter can run. The fixed-size flag holds because
     * the item count is always seven.
     */
    private void initialize() {
        inflate(getContext(), R.layout.component_daypicker, this);
        mDayPickerList = findViewById(R.id.daypicker);
        mDayPickerList.setHasFixedSize(true);
        mDayPickerList.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));
        mAdapter = new DateOptionAdapter();
        mDayPickerList.setAdapter(mAdapter);
    }

    public void setOnDaySelectedListener(OnDaySelectedListener listener) {
        mListener = listener;
    }

    /**
     * Any length other than seven throws before the adapter is touched, so the current selection
     * stays as it was. A null array fails on the length read. notifyDataSetChanged rebinds all
     * seven cells so each toggle shows its new state.
     */
    public void setDaysSelected(boolean[] daysSelected) {
        if (daysSelected.length != 7)
            throw new IllegalStateException("daysSelected array must have a length of 7");

        // A copy of the caller's array is stored: later taps write into the copy, and
        // getDaysSelected and the listener hand out this same copy.
        mAdapter.mItemChecked = daysSelected.clone();
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Before any setDaysSelected call this is the all-false array of seven that the adapter built
     * itself.
     */
    public boolean[] getDaysSelected() {
        return mAdapter.mItemChecked;
    }

    private class DateOptionAdapter extends RecyclerView.Adapter<DateOptionAdapter.DateOptionViewHolder> {

        /**
         * Labels in display order; their count fixes both the item count and the length of the
         * checked array.
         */
        private String[] mDateNotation;

        private boolean[] mItemChecked;

        public DateOptionAdapter() {
            mDateNotation = new String[]{"S", "M", "T", "W", "TH", "F", "SA"};
            mItemChecked = new boolean[mDateNotation.length];
        }

        @NonNull
        @Override
        public DateOptionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // The cast only succeeds when the cell layout's root view is a CircleToggleButton.
            CircleToggleButton view = (CircleToggleButton) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.cell_daypicker_option, parent, false);
            return new DateOptionViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull DateOptionViewHolder holderRef, int position) {
            // The click handler looks up the holder's adapter position at tap time instead of
            // capturing position, so a recycled holder writes the slot it now shows. It stores the
            // toggle's checked state as it is when the handler runs. Each bind replaces the
            // previous listener on the reused button.
            final DateOptionViewHolder holder = holderRef;

            holder.mCircleToggle.setText(mDateNotation[position]);
            holder.mCircleToggle.setChecked(mItemChecked[position]);
            holder.mCircleToggle.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mItemChecked[holder.getAdapterPosition()] = holder.mCircleToggle.isChecked();

                    if (mListener != null) mListener.daysSelected(mItemChecked);
                }
            });
        }

        @Override
        public int getItemCount() {
            return mDateNotation.length;
        }

        /**
         * Selected sets slots 1 to 5 and clears 0 and 6, matching WEEKDAYS_SELECTED; not selected
         * clears all seven. The listener is told before the cells are redrawn.
         */
        public void setWeekdaysSelected(boolean selected) {
            if (selected) {
                Arrays.fill(mItemChecked, true);
                mItemChecked[0] = false;
                mItemChecked[6] = false;
            } else {
                Arrays.fill(mItemChecked, false);
            }

            if (mListener != null) mListener.daysSelected(mItemChecked);

            notifyDataSetChanged();
        }

        /**
         * Selected leaves only slots 0 and 6 set, matching WEEKENDS_SELECTED. Both branches clear
         * every slot first, so false gives an empty selection.
         */
        public void setWeekendSelected(boolean selected) {
            if (selected) {
                Arrays.fill(mItemChecked, false);
                mItemChecked[0] = true;
                mItemChecked[6] = true;
            } else {
                Arrays.fill(mItemChecked, false);
            }

            if (mListener != null) mListener.daysSelected(mItemChecked);

            notifyDataSetChanged();
        }

        public class DateOptionViewHolder extends RecyclerView.ViewHolder {

            private CircleToggleButton mCircleToggle;

            public DateOptionViewHolder(CircleToggleButton itemView) {
                super(itemView);

                mCircleToggle = itemView;
            }
        }
    }
}
