/*
 * A RelativeLayout that reports touch activity to an optional listener before normal dispatch.
 * Down and move events call onTouchDown, and up and cancel events call onTouchUp. Every event then
 * goes to RelativeLayout's own dispatch, so children still receive and handle it.
 */
package me.jalnerel.jalnerel.customui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class TouchableRelativeLayout extends RelativeLayout {

    /**
     * Callbacks fire for touches anywhere in the layout, including ones a child goes on to
     * consume, because they run in dispatchTouchEvent before super.
     */
    public interface OnNonInteractiveTouchListener {
        void onTouchDown();
        void onTouchUp();
    }

    /**
     * May be null; each callback is guarded, so an unset listener just disables the notifications.
     */
    private OnNonInteractiveTouchListener listener;

    public TouchableRelativeLayout(Context context) {
        super(context);
    }

    public TouchableRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TouchableRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public TouchableRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }


    public TouchableRelativeLayout.OnNonInteractiveTouchListener getListener() {
        return listener;
    }

    public void setListener(TouchableRelativeLayout.OnNonInteractiveTouchListener listener) {
        this.listener = listener;
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            // Move shares the down branch, so onTouchDown is called again for every move event of
            // a drag, not only once.
            case MotionEvent.ACTION_MOVE:
                if (listener != null) {
                    listener.onTouchDown();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (listener != null) {
                    listener.onTouchUp();
                }
            default:
                break;
        }
        // The result always comes from RelativeLayout, so this override never consumes or blocks
        // an event itself.
        return super.dispatchTouchEvent(ev);
    }
}
