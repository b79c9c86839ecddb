/*
 * Provides a horizontal integer stepper: a number field between plus and minus buttons, with
 * labels on either side, keeping the value within a minimum and maximum. The constructor inflates
 * the layout, reads label texts, bounds and the start value from XML attributes, then wires the
 * listeners; callers can change bounds and attach an IntegerStepperListener through chained
 * setters. Button presses and a confirmed text entry clamp the field's number into range, write it
 * back and report it to the listener, while getStepperValue clamps whatever the field holds when
 * called.
 */
package me.jalnerel.jalnerel.customui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import me.jalnerel.jalnerel.Helpers;
import me.jalnerel.jalnerel.JalnerelApplication;
import me.jalnerel.jalnerel.R;

public class IntegerStepperLarge extends ConstraintLayout {
    private static final String TAG = "IntegerStepperLarge";
    private static final int DEFAULT_MAX_VALUE = 99;
    private static final int DEFAULT_MIN_VALUE = 0;

    private IntegerStepperListener mListener;
    private EditText numberEditText;
    private FloatingActionButton plusButton;
    private FloatingActionButton subtractButton;
    private TextView leftSideText;
    private TextView rightSideText;

    private int mStepperValue; // value displayed in the horizontal stepper
    private int mMinValue; // lower boundary of the number that can be set
    private int mMaxValue; // upper boundary of the value number that can be set

    public IntegerStepperLarge(Context context) {
        this(context, null);
    }

    public IntegerStepperLarge(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The views must be inflated before the attributes are applied to them, and initialize runs
     * after the bounds are read because it writes the start value to the field.
     */
    public IntegerStepperLarge(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);


        inflateViews();
        TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.IntegerStepper, 0, 0);

        try {
            leftSideText.setText(a.getText(1));
            leftSideText.setMaxLines(1);
            rightSideText.setText(a.getText(2));
            rightSideText.setMaxLines(1);

            // Without the attributes the range is 0 to 99 and the start value defaults to the
            // minimum; the start value is not clamped here.
            mMinValue = a.getInteger(4, DEFAULT_MIN_VALUE);
            mMaxValue = a.getInteger(3, DEFAULT_MAX_VALUE);

            mStepperValue = a.getInteger(0, mMinValue);
        } finally {
            a.recycle();
        }

        // must be called last
        initialize();
    }

    private void inflateViews() {
        inflate(getContext(), R.layout.component_int_stepper, this);

        leftSideText = findViewById(R.id.stepperLeftText);
        rightSideText = findViewById(R.id.stepperRightText);
        plusButton = findViewById(R.id.plusButton);
        subtractButton = findViewById(R.id.subtractButton);
        numberEditText = findViewById(R.id.numberEditText);
    }

    private void initialize() {
        /*
         * On action listeners
         */
        numberEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the done action is acted on, but returning true consumes every editor
                // action. Text that does not parse, including an empty field, is logged and leaves
                // the value, the field and the listener untouched.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    try {
                        // Clamp the input values
                        mStepperValue = Helpers.INSTANCE.clamp(Integer.valueOf(numberEditText.getText().toString()), mMinValue, mMaxValue);
                        numberEditText.setText(Integer.toString(mStepperValue));

                        // Fire edit text callback
                        hideKeyboard();
                        if (mListener != null) {
                            mListener.onNumberTextInput(mStepperValue);
                        }
                    } catch (NumberFormatException e) {
                        Log.e(TAG, e.toString());
                    }
                }
                return true;
            }
        });

        /*
         * On click listeners
         */
        plusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Increment then clamp the value
                mStepperValue = Helpers.INSTANCE.clamp(readFieldValue() + 1, mMinValue, mMaxValue);
                setStepperValue(mStepperValue);

                // Fire plus button callback
                if (mListener != null) {
                    mListener.onPlusButtonPressed(mStepperValue);
                }
            }
        });

        subtractButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Decrement then clamp the value
                mStepperValue = Helpers.INSTANCE.clamp(readFieldValue() - 1, mMinValue, mMaxValue);
                setStepperValue(mStepperValue);

                // Fire subtract button callback
                if (mListener != null) {
                    mListener.onSubtractButtonPressed(mStepperValue);
                }
            }
        });

        setStepperValue(mStepperValue);
    }

    private void hideKeyboard() {
        Context appContext = JalnerelApplication.getContext().get();
        InputMethodManager imm = (InputMethodManager) appContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        // only hide when the keyboard is showing
        if (imm != null && imm.isAcceptingText()) {
            imm.hideSoftInputFromWindow(numberEditText.getWindowToken(), 0);
        }
    }

    // Parses the field; empty or non-numeric text falls back to the current stepper value.
    private int readFieldValue() {
        try {
            return Integer.valueOf(numberEditText.getText().toString());
        } catch (NumberFormatException e) {
            return mStepperValue;
        }
    }

    /**
     * Changing a bound does not re-clamp the current value; the new range applies at the next
     * button press, done action or getStepperValue call.
     */
    public IntegerStepperLarge setMinValue(int minValue) {
        mMinValue = minValue;
        return this;
    }

    public IntegerStepperLarge setMaxValue(int maxValue) {
        mMaxValue = maxValue;
        return this;
    }

    public IntegerStepperLarge setListener(IntegerStepperListener listener) {
        mListener = listener;
        return this;
    }

    /**
     * Writes the value without clamping, so a caller can display a number outside the bounds until
     * the next clamped read.
     */
    public void setStepperValue(int newValue) {
        mStepperValue = newValue;
        numberEditText.setText(Integer.toString(newValue));
    }

    /**
     * The argument is a string resource id, not a number to display.
     */
    public void setLeftText(int leftText) {
        leftSideText.setText(leftText);
    }

    public void setRightText(int rightText) {
        rightSideText.setText(rightText);
    }

    /**
     * Falls back to the last stored value when the field does not parse, then clamps: with bounds
     * 0 to 10, a field showing 15 returns 10 while the field keeps 15.
     */
    public int getStepperValue() {
        return Helpers.INSTANCE.clamp(readFieldValue(), mMinValue, mMaxValue);
    }

    /*
     * Listener Callback interface
     */
    public interface IntegerStepperListener {
        void onNumberTextInput(int inputCount);
        void onPlusButtonPressed(int count);
        void onSubtractButtonPressed(int count);
    }
}
