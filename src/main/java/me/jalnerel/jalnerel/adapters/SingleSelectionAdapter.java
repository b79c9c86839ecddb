/*
 * Shows a list of PillButton cells whose labels are string resources resolved once at
 * construction, with one selected position tracked in mSelectedPos (index 0 at start). A click
 * moves the selection, tells the delegate and rebinds every cell, so only the new position draws
 * checked. setSelectedPosition moves the selection without calling the delegate. A separate
 * enabled array, replaceable through setItemEnabled, decides which cells are enabled.
 */
package me.jalnerel.jalnerel.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;

import javax.annotation.Nonnegative;

import me.jalnerel.jalnerel.JalnerelApplication;
import me.jalnerel.jalnerel.R;
import me.jalnerel.jalnerel.customui.PillButton;

/**
 * Single-selection recycler view adapter using PillButtons.
 */
public class SingleSelectionAdapter extends RecyclerView.Adapter<SingleSelectionAdapter.SingleSelectionViewHolder> {
    private String[] mButtonLabels;
    private SingleSelectionDelegate mDelegate;
    private boolean[] mItemChecked;
    private boolean[] mItemEnabled;
    /**
     * Source of truth for which cell binds as checked; onBindViewHolder compares each position
     * against it.
     */
    private int mSelectedPos = 0;

    public SingleSelectionAdapter(int[] buttonLabels,
                                  SingleSelectionDelegate delegate) {
        mDelegate = delegate;

        // Label ids are turned into strings here once, so the adapter holds plain text from then
        // on.
        Resources resources = JalnerelApplication.getContext().get().getResources();
        mButtonLabels = new String[buttonLabels.length];
        for (int i = 0; i < buttonLabels.length; i++) {
            mButtonLabels[i] = resources.getString(buttonLabels[i]);
        }

        // init arrays
        mItemChecked = new boolean[mButtonLabels.length];
        mItemEnabled = new boolean[mButtonLabels.length];

        Arrays.fill(mItemEnabled, true);

        // Marks the first item as the starting choice to match mSelectedPos = 0; this needs at
        // least one label, or the index throws.
        mItemChecked[0] = true;
    }

    public void setSingleSelectionDelegate(SingleSelectionDelegate delegate) {
        mDelegate = delegate;
    }

    @Override
    public SingleSelectionAdapter.SingleSelectionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        PillButton itemView = (PillButton) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.cell_repeat_option, parent, false);

        return new SingleSelectionAdapter.SingleSelectionViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final SingleSelectionAdapter.SingleSelectionViewHolder holder, int position) {
        holder.mPillButton.setText(mButtonLabels[position]);
        // The text colour is reset on every bind because recycled buttons may carry another
        // state's styling.
        holder.mPillButton.setTextColor(JalnerelApplication.getContext().get().getResources().getColor(R.color.textColor));
        holder.mPillButton.setChecked(position == mSelectedPos);
        holder.mPillButton.setEnabled(mItemEnabled[position]);

        holder.mPillButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at click time rather than captured at bind, because the
                // holder may have moved since it was bound; NO_POSITION means it is being removed
                // or laid out, so the click is ignored.
                int clickedPos = holder.getAdapterPosition();
                if (clickedPos == RecyclerView.NO_POSITION) {
                    return;
                }
                Arrays.fill(mItemChecked, false);
                mSelectedPos = clickedPos;
                mItemChecked[mSelectedPos] = true;
                if (mDelegate != null) {
                    mDelegate.singleSelectionPressed(mSelectedPos);
                }
                // Rebinds all cells so the previously checked button is redrawn unchecked.
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getItemCount() {
        return mButtonLabels.length;
    }

    /**
     * Set the checked position
     */
    @Nonnegative
    public void setSelectedPosition(int selectedPosition) {
        // Only the upper bound is checked: with 3 items, 2 is accepted and 3 throws.
        if (selectedPosition > mItemChecked.length - 1) {
            throw new ArrayIndexOutOfBoundsException("selectedPosition is out of bounds of available items");
        }

        mSelectedPos = selectedPosition;
        notifyDataSetChanged();
    }

    public int getSelectedPosition() {
        return mSelectedPos;
    }

    /**
     * Manage item-enabled state e.g. you may want an option like "custom" disabled by default.
     */
    public void setItemEnabled(boolean[] itemEnabled) {
        // onBindViewHolder indexes this by adapter position, so it needs at least getItemCount()
        // entries.
        mItemEnabled = itemEnabled;

        notifyDataSetChanged();
    }

    public interface SingleSelectionDelegate {
        void singleSelectionPressed(int position);
    }

    public class SingleSelectionViewHolder extends RecyclerView.ViewHolder {
        private PillButton mPillButton;

        public SingleSelectionViewHolder(PillButton itemView) {
            super(itemView);

            mPillButton = itemView;
        }
    }
}
