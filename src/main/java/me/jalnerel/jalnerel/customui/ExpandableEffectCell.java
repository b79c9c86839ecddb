/*
 * Binds one selectable effect row in a RecyclerView: a scene preview of an animation and an inline
 * options panel for brightness and ramp time. Tapping the row flips its selection and shows or
 * hides the panel. On selecting, it reports the row position with the panel's current brightness
 * and duration to the adapter's ExpandableCellDelegate. The holder registers as the panel's
 * delegate on every bind, so later edits reach the adapter through the same effectSelected call,
 * each passing -1 as the random mode.
 */
package me.jalnerel.jalnerel.customui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import me.jalnerel.jalnerel.Constants;
import me.jalnerel.jalnerel.R;
import me.jalnerel.jalnerel.models.Accessory;
import me.jalnerel.jalnerel.models.Animation;

public class ExpandableEffectCell extends RecyclerView.ViewHolder implements InlineEffectOptionsCell.EffectOptionsDelegate {
    private SceneView sceneView;
    private Animation mAnimation;
    private int mBrightness;
    private int mRampTime;
    private boolean mIsSelected;

    private int mPosition;
    private ExpandableCellDelegate mDelegate;
    private InlineEffectOptionsCell mActionOptionView;
    private Constants.SCHEDULE_LIGHT_PANEL_SIMPLE_OPTION mOption;

    public ExpandableEffectCell(View itemView, ExpandableCellDelegate delegate){
        super(itemView);
        mDelegate = delegate;
        sceneView = itemView.findViewById(R.id.sceneView);
        mActionOptionView = itemView.findViewById(R.id.actionOptions);

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Selection is held locally until the next bindSelf replaces it with the adapter's
                // value; deselecting only hides the panel and sends nothing to the delegate.
                mIsSelected = !mIsSelected;
                if(mIsSelected) {
                    mActionOptionView.setVisibility(View.VISIBLE);
                    if(mDelegate != null){
                        mDelegate.effectSelected(mPosition, mActionOptionView.getBrightness(), mActionOptionView.getDuration(), -1);
                    }
                } else {
                    mActionOptionView.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Called by the adapter for each row; mPosition set here is the position every later delegate
     * call reports, so a recycled holder speaks for its new row.
     */
    public void bindSelf(int adapterPosition, Animation animation, int brightness, int rampTime, boolean isSelected, Accessory accessory) {
        mPosition = adapterPosition;
        mAnimation = animation;
        mIsSelected = isSelected;
        mBrightness = brightness;
        mRampTime = rampTime;
        sceneView.setAnimation(animation, accessory);

        if(mIsSelected){
            mActionOptionView.setVisibility(View.VISIBLE);
        } else {
            mActionOptionView.setVisibility(View.GONE);
        }
        // Re-registering on each bind keeps the panel's callbacks tied to this holder and its
        // current position.
        mActionOptionView.setDelegate(this);
        mActionOptionView.bindView(mBrightness, mRampTime);
    }

    @Override
    public void brightnessUpdated(int newBrightness) {
        mBrightness = newBrightness;
        mDelegate.effectSelected(mPosition, newBrightness, mActionOptionView.getDuration(),  -1);
    }

    @Override
    public void brightnessDurationUpdated(int newDuration) {
        mRampTime = newDuration;
        mDelegate.effectSelected(mPosition, mActionOptionView.getBrightness(), newDuration, -1);
    }

    @Override
    public void randomOptionUpdated(int newRandomDuration){

    }

    public interface ExpandableCellDelegate {
        void effectSelected(int adapterPosition, int brightness, int brightnessDuration, int randomMode);
    }
}
