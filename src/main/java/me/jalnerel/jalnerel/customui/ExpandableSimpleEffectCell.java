/*
 * Binds a row for one simple scheduled light-panel option in a RecyclerView, with name and
 * description chosen for ON, OFF or RANDOM, a selected mark and an InlineSimpleEffectOptionsCell
 * panel. Tapping the row toggles selection; selecting reports position, brightness, duration and
 * the panel's random-mode choice to the delegate interface declared by ExpandableEffectCell. The
 * holder is the panel's delegate, so panel edits reach the adapter through the same effectSelected
 * call. Brightness and duration edits pass -1 as the random mode, while a random-mode choice
 * passes the panel's current selection.
 */
package me.jalnerel.jalnerel.customui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import me.jalnerel.jalnerel.Constants;
import me.jalnerel.jalnerel.R;

public class ExpandableSimpleEffectCell extends RecyclerView.ViewHolder implements InlineEffectOptionsCell.EffectOptionsDelegate  {
    private int mPosition;
    private int mBrightness;
    private int mRampTime;
    private boolean mIsSelected;
    private TextView mEffectNameTextView;
    private TextView mEffectDescriptionTextView;
    private ImageView mSelectedImageView;
    private InlineSimpleEffectOptionsCell mActionOptionView;
    private final ExpandableEffectCell.ExpandableCellDelegate mDelegate;
    private Constants.SCHEDULE_LIGHT_PANEL_SIMPLE_OPTION option;

    public ExpandableSimpleEffectCell(View itemView, ExpandableEffectCell.ExpandableCellDelegate delegate) {
        super(itemView);
        mDelegate = delegate;
        mSelectedImageView = itemView.findViewById(R.id.isSelectedImageView);
        mEffectNameTextView = itemView.findViewById(R.id.effectNameTextView);
        mEffectDescriptionTextView = itemView.findViewById(R.id.effectDescriptionTextView);
        mActionOptionView = itemView.findViewById(R.id.actionOptions);

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The selected mark uses INVISIBLE rather than GONE so the row keeps its layout
                // when deselected; deselecting notifies nobody.
                mIsSelected = !mIsSelected;
                if(mIsSelected) {
                    mSelectedImageView.setVisibility(View.VISIBLE);
                    mActionOptionView.setVisibility(View.VISIBLE);
                    if(mDelegate != null){
                        mDelegate.effectSelected(
                                mPosition,
                                mActionOptionView.getBrightness(),
                                mActionOptionView.getDuration(),
                                mActionOptionView.getRandomModeSelection()
                        );
                    }
                } else {
                    mSelectedImageView.setVisibility(View.INVISIBLE);
                    mActionOptionView.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * brightnessTime and brightnessDuration are the stored brightness and ramp time handed to the
     * panel through bindView; rhythmConnected goes to setType, which uses it when the panel first
     * builds its random-mode list.
     */
    public void bindSelf(int adapterPosition,
                         Constants.SCHEDULE_LIGHT_PANEL_SIMPLE_OPTION option,
                         int brightnessTime,
                         int brightnessDuration,
                         boolean isSelected,
                         boolean rhythmConnected) {

        this.option = option;
        mPosition = adapterPosition;
        mBrightness = brightnessTime;
        mRampTime = brightnessDuration;
        mIsSelected = isSelected;

        // The arrow switch runs only the matching case, with no fall-through; a null option throws
        // NullPointerException here, and a constant outside these three leaves the texts and panel
        // type as the previous bind set them.
        switch (option) {
            case ON -> {
                mEffectNameTextView.setText(itemView.getContext().getString(R.string.on));
                mEffectDescriptionTextView.setText(itemView.getContext().getString(R.string.remoteAuroraOnDescription));
                mActionOptionView.setType(this.option, rhythmConnected);
            }
            case OFF -> {
                mEffectNameTextView.setText(itemView.getContext().getString(R.string.off));
                mEffectDescriptionTextView.setText(itemView.getContext().getString(R.string.remoteAuroraOffDescription));
                mActionOptionView.setType(this.option, rhythmConnected);
            }
            case RANDOM -> {
                mEffectNameTextView.setText(itemView.getContext().getString(R.string.random));
                mEffectDescriptionTextView.setText(itemView.getContext().getString(R.string.scheduleRandomDescription));
                mActionOptionView.setType(this.option, rhythmConnected);
            }
        }
        if(isSelected){
            mSelectedImageView.setVisibility(View.VISIBLE);
            mActionOptionView.setVisibility(View.VISIBLE);
        } else {
            mSelectedImageView.setVisibility(View.INVISIBLE);
            mActionOptionView.setVisibility(View.GONE);
        }
        mActionOptionView.setDelegate(this);
        // Binding the panel with the adapter's stored brightness and ramp time overwrites any
        // values left from the row this holder showed before.
        mActionOptionView.bindView(mBrightness, mRampTime);
    }

    @Override
    public void brightnessUpdated(int newBrightness) {
        mBrightness = newBrightness;
        mDelegate.effectSelected(
                mPosition,
                newBrightness,
                mActionOptionView.getDuration(),
                -1
        );
    }

    @Override
    public void brightnessDurationUpdated(int newDuration) {
        mRampTime = newDuration;
        mDelegate.effectSelected(
                mPosition,
                mActionOptionView.getBrightness(),
                newDuration,
                -1
        );
    }

    /**
     * The argument is not used; the panel's getter returns the same position it stored just before
     * calling here, so the delegate gets the new random mode alongside the current brightness and
     * duration.
     */
    @Override
    public void randomOptionUpdated(int newRandomSelection) {
        mDelegate.effectSelected(
                mPosition,
                mActionOptionView.getBrightness(),
                mActionOptionView.getDuration(),
                mActionOptionView.getRandomModeSelection()
        );
    }
}
