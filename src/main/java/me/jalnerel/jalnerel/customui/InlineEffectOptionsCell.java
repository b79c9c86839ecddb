/*
 * Provides an inline options panel for an effect: a seek bar and text field editing brightness
 * from 0 to 100, an info button explaining the brightness ramp, and a button opening a time picker
 * for the ramp duration in seconds. An owner calls bindView to load stored values and setDelegate
 * to receive EffectOptionsDelegate callbacks when the user releases the bar or confirms a new
 * duration. getBrightness and getDuration return the current values at any time. Subclasses swap
 * the layout through inflateView and extend initialize, both run from the constructor.
 */
package me.jalnerel.jalnerel.customui;

import android.app.Dialog;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import me.jalnerel.jalnerel.Helpers;
import me.jalnerel.jalnerel.R;

public class InlineEffectOptionsCell extends RelativeLayout implements TimePickerBuilder.TimePickerDelegate {
    private static final String TAG = "EffectOptionsCell";
    protected EffectOptionsDelegate mDelegate;
    /**
     * Static, so every panel shares one builder capped at two hours; each panel calls newInstance
     * on it with itself as the time picker delegate.
     */
    private static TimePickerBuilder timePicker = new TimePickerBuilder(2 * TimePickerBuilder.SECONDS_IN_HOUR); // 2 hours maximum

    private SeekBar mBrightnessBar;
    private EditText mBrightnessEditText;
    private View mDelayInfoButton;
    private PillButton mRampTimeButton;
    protected int mDuration;
    /**
     * Both stay 0 after construction: the bar is set to 100 before its listener is attached, so
     * only a later bar change or bindView fills them.
     */
    protected int mBrightness;


    public InlineEffectOptionsCell(Context context) {
        this(context, null);
    }

    public InlineEffectOptionsCell(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public InlineEffectOptionsCell(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public InlineEffectOptionsCell(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        initialize();
    }

    /**
     * Runs from the constructor, so subclass overrides execute before the subclass's own field
     * initializers; inflateView must come first because every lookup below searches the inflated
     * layout.
     */
    protected void initialize() {
        inflateView();

        mBrightnessBar = findViewById(R.id.brightnessSeekBar);
        mBrightnessEditText = findViewById(R.id.brightnessEditText);
        mDelayInfoButton = findViewById(R.id.delayInfoButton);
        mRampTimeButton = findViewById(R.id.rampTimeButton);

        final String formatBrightness = getContext().getString(R.string.brightnessPercentage);
        final Dialog dialog = timePicker.newInstance(getContext(), this);

        // Set Listeners here
        mBrightnessBar.setProgress(100); // brightness
        // Each change, including programmatic setProgress calls, updates the text and mBrightness,
        // but the delegate hears only once, when the touch is released.
        mBrightnessBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                mBrightnessEditText.setText(String.format(getContext().getString(R.string.brightnessPercentage), i));
                mBrightness = seekBar.getProgress();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if(mDelegate != null){
                    mDelegate.brightnessUpdated(mBrightness);
                }
            }
        });

        // Brightness EditText Listener
        mBrightnessEditText.setText(String.format(getContext().getString(R.string.brightnessPercentage), 100));
        mBrightnessEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // Only the done action is handled; returning false leaves the event unconsumed so
                // the default behaviour still runs. Unparseable text is logged and leaves
                // brightness and the field unchanged; a value above 100, such as 150, becomes 100,
                // is rewritten in the percentage format and pushed to the bar. This path calls no
                // delegate method.
                if (i == EditorInfo.IME_ACTION_DONE) {
                    try {
                        mBrightness = Helpers.INSTANCE.clamp(Helpers.INSTANCE.removePercentageSignfromBrightness(mBrightnessEditText.getText().toString()), 0, 100);
                        mBrightnessEditText.setText(String.format(formatBrightness, mBrightness));
                        mBrightnessBar.setProgress(mBrightness);
                    } catch (NumberFormatException e) {
                        Log.e(TAG, "onEditorActionListener number parse error", e);
                    }
                }
                return false;
            }
        });

        // Brightness Delay Information Listener
        mDelayInfoButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                AlertDialog dialog = builder.setMessage(R.string.brightnessRampInfoText)
                        .setPositiveButton(R.string.ok, null)
                        .create();
                dialog.show();
            }
        });

        // Ramp Time Listener
        mRampTimeButton.setText(String.format(getContext().getString(R.string.formatSeconds), mDuration));
        // Until bindView or the time picker replaces it, this label shows mDuration, still 0,
        // through the seconds format.
        mRampTimeButton.setTextColor(getContext().getResources().getColor(R.color.textColor));

        mRampTimeButton.setOnClickListener( (View view) -> dialog.show());

    }

    protected void inflateView() {
        inflate(getContext(), R.layout.component_effect_options, this);
    }

    /**
     * Get the duration of the option in seconds
     */
    public int getDuration() {
        return mDuration;
    }

    public int getBrightness(){
        return mBrightness;
    }

    /**
     * setProgress triggers the seek bar listener when the value differs from the bar's current
     * one, refreshing the percentage text, but no delegate call, since that happens only when a
     * touch stops.
     */
    public void bindView(int brightness, int rampTime) {
        mBrightness = brightness;
        mDuration = rampTime;
        mBrightnessBar.setProgress(brightness);
        mRampTimeButton.setText(Helpers.INSTANCE.formatTimeToString(mDuration));
        mRampTimeButton.setTextColor(getContext().getResources().getColor(R.color.textColor));
    }

    /**
     * Stores the picked time as seconds for getDuration, shows it on the button, then informs the
     * delegate with the new duration.
     */
    @Override
    public void timePickerSetButtonPressed(int hour, int minute, int second){
        mDuration = Helpers.INSTANCE.convertToSeconds(hour, minute, second);
        mRampTimeButton.setText(Helpers.INSTANCE.formatTimeToString(hour, minute, second));
        mRampTimeButton.setTextColor( getContext().getResources().getColor(R.color.textColor));
        if(mDelegate != null){
            mDelegate.brightnessDurationUpdated(mDuration);
        }
    }

    public void setDelegate(EffectOptionsDelegate delegate){
        mDelegate = delegate;
    }

    public interface EffectOptionsDelegate {
        void brightnessUpdated(int newBrightness);
        void brightnessDurationUpdated(int newDuration);
        void randomOptionUpdated(int newRandomDuration);
    }
}
