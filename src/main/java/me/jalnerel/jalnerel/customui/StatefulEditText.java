/*
 * An EditText that reports keyboard visibility to a single listener, inferring it from events
 * rather than measuring it. Gaining focus or a touch down reports visible, while Done, Enter, or
 * releasing the back key reports hidden. Done and Enter also close the soft keyboard and pass the
 * key event on to the listener's onEditorAction. The listener is set through
 * setOnKeyboardStateListener; without one, nothing is reported and editor actions are not
 * consumed.
 */
package me.jalnerel.jalnerel.customui;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;

import me.jalnerel.jalnerel.JalnerelApplication;

public class StatefulEditText extends AppCompatEditText {

    /**
     * isVisible is the expected state and may be reported more than once for a single change. For
     * example, tapping an unfocused field reports true once from the touch and again from the
     * focus gain.
     */
    public interface OnKeyboardStateListener {
        void onKeyboardStateChanged(StatefulEditText editText, boolean isVisible);

        boolean onEditorAction(StatefulEditText editText, int actionId, KeyEvent event);
    }

    private OnKeyboardStateListener mListener;
    /**
     * Looked up on the first hide and reused after that.
     */
    private InputMethodManager mImm;

    public StatefulEditText(Context context) {
        super(context);
        initialize();
    }

    public StatefulEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public StatefulEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    private void initialize() {
        setClickable(true);
        setFocusableInTouchMode(true);

        setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Matches Done from the IME or an Enter key event. Other actions such as Next or
                // Search fall through to return false and keep the default handling.
                if (mListener != null && (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
                    mListener.onKeyboardStateChanged(StatefulEditText.this, false);
                    hideKeyboard();

                    // With no key event, as when the IME sends Done, the action is consumed by
                    // returning true; when there is an event, the listener's return value decides.
                    if (event != null) {
                        return mListener.onEditorAction(StatefulEditText.this, actionId, event);
                    } else {
                        return true;
                    }
                }

                return false;
            }
        });
    }

    private void hideKeyboard() {
        if (mImm == null) {
            // The service comes from JalnerelApplication.getContext() rather than from this view's
            // own context.
            mImm = (InputMethodManager) JalnerelApplication.getContext().get().getSystemService(Context.INPUT_METHOD_SERVICE);
        }

        mImm.hideSoftInputFromWindow(getWindowToken(), 0);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);

        // Only gaining focus is reported; losing focus sends no hidden state.
        if (mListener != null && focused) {
            mListener.onKeyboardStateChanged(this, true);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Reported on every ACTION_DOWN before the touch is passed on, even when the field already
        // has focus.
        if (event.getAction() == MotionEvent.ACTION_DOWN && mListener != null) {
            mListener.onKeyboardStateChanged(this, true);
        }

        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Acting only on ACTION_UP reports one back press once. super still runs, so the system
        // closes the keyboard as usual.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                if (mListener != null) {
                    mListener.onKeyboardStateChanged(this, false);
                }
            }
        }

        return super.onKeyPreIme(keyCode, event);
    }

    public void setOnKeyboardStateListener(OnKeyboardStateListener listener) {
        mListener = listener;
    }

}
