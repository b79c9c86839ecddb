/*
 * Extends the effect options panel with a simple-option mode: it inflates its own layout and,
 * through setType, shows brightness controls for ON, hides them for OFF, and for RANDOM also shows
 * a single-selection list of random modes. Picking a mode stores its position, readable through
 * getRandomModeSelection, and forwards it to the inherited delegate's randomOptionUpdated.
 */
package me.jalnerel.jalnerel.customui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import me.jalnerel.jalnerel.Constants;
import me.jalnerel.jalnerel.R;
import me.jalnerel.jalnerel.adapters.SingleSelectionAdapter;

public class InlineSimpleEffectOptionsCell extends InlineEffectOptionsCell implements SingleSelectionAdapter.SingleSelectionDelegate {
    private Constants.SCHEDULE_LIGHT_PANEL_SIMPLE_OPTION mType = Constants.SCHEDULE_LIGHT_PANEL_SIMPLE_OPTION.ON; // default to ON
    /**
     * Position reported by the adapter, which was built from the labels all, color, rhythm in that
     * order; it is 0 until the user taps an item.
     */
    private int mRandomSelection;

    private View mRandomLabel;
    private SingleSelectionHorizontalList mRandomOption;

    private SingleSelectionAdapter adapter;

    public InlineSimpleEffectOptionsCell(Context context) {
        super(context);
    }

    public InlineSimpleEffectOptionsCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InlineSimpleEffectOptionsCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public InlineSimpleEffectOptionsCell(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void inflateView() {
        inflate(getContext(), R.layout.component_simple_effect_options, this);
    }

    /**
     * Called from the superclass constructor before this class's field initializers run;
     * mRandomLabel and mRandomOption have no initializers, so the views found here survive, and
     * giving them one would overwrite these lookups.
     */
    @Override
    protected void initialize() {
        super.initialize();

        mRandomLabel = findViewById(R.id.randomSceneLabel);
        mRandomOption = findViewById(R.id.randomOptionList);
    }

    /**
     * Set the type of option to show
     *
     * @param type the type of option to show
     */
    public void setType(Constants.SCHEDULE_LIGHT_PANEL_SIMPLE_OPTION type, boolean rhythmConnected) {
        mType = type;
        switch (mType) {
            case ON:
                findViewById(R.id.brightnessOptionLayout).setVisibility(VISIBLE);
                mRandomLabel.setVisibility(GONE);
                mRandomOption.setVisibility(GONE);
                break;
            case OFF:
                findViewById(R.id.brightnessOptionLayout).setVisibility(GONE);
                mRandomLabel.setVisibility(GONE);
                mRandomOption.setVisibility(GONE);
                break;
            case RANDOM:
                findViewById(R.id.brightnessOptionLayout).setVisibility(VISIBLE);
                mRandomLabel.setVisibility(VISIBLE);
                mRandomOption.setVisibility(VISIBLE);
                // The adapter is built once and reused on later RANDOM calls, so its enabled
                // flags, with rhythm enabled only when rhythmConnected is true, keep the value
                // from the first such call.
                if(this.adapter == null) {
                    int[] random_mode_options = {R.string.all, R.string.color, R.string.rhythm};
                    this.adapter = new SingleSelectionAdapter(random_mode_options, this);
                    this.adapter.setItemEnabled(new boolean[] {true, true, rhythmConnected});
                }
                mRandomOption.setAdapter(this.adapter);
                break;
        }
    }

    @Override
    public void singleSelectionPressed(int position) {
        mRandomSelection = position;
        if(this.mDelegate != null){
            this.mDelegate.randomOptionUpdated(mRandomSelection);
        }
    }

    public int getRandomModeSelection(){
         return mRandomSelection;
    }
}
