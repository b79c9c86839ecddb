/*
 * An abstract RelativeLayout that turns raw touches into tap, pan and long-press callbacks with
 * begin, move and end phases. A GestureDetector recognises taps, the start of a scroll and long
 * presses. onTouchEvent supplies the move and end phases, using the isPanning and isLongPressing
 * flags to remember which gesture is running. Subclasses override only the empty hooks they need,
 * and setTapEnabled can suppress taps.
 */
package me.jalnerel.jalnerel.customui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/**
 * A parent view where you can overwrite custom gesture methods.
 *
 * To use simply declare the parent view as TouchGesturesView
 * and call your XML include layout.
 *
 * e.g.
 * <me.jalnerel.jalnerel.customui.TouchGesturesView
 *      xmlns:android="http://schemas.android.com/apk/res/android"
 *      android:layout_width="match_parent"
 *      android:layout_height="wrap_content"
 *      android:orientation="vertical">
 *
 *     <include layout="@layout/header_cell"/>
 *
 * </me.jalnerel.jalnerel.customui.TouchGesturesView>
 *
 * Make sure to overwrite each gesture method:
 *
 * @Override
 * protected void onPanGesture(int action, MotionEvent event) {
 *     super.onPanGesture(action, event);
 *
 *     Log.e("Gestures", "onPanGesture " + event.getX() + " " + event.getY());
 * }
 */
public abstract class TouchGesturesView extends RelativeLayout {

    /**
     * Phase codes passed to the hooks; the tap hook only ever receives GESTURE_ACTION_END.
     */
    protected static final int GESTURE_ACTION_BEGIN = 0;
    protected static final int GESTURE_ACTION_END = 1;
    protected static final int GESTURE_ACTION_MOVE = 2;

    private GestureDetector gestureDetector;

    private boolean tapEnabled = true;
    /**
     * Set by the detector callbacks and cleared on up or cancel; they decide whether an END phase
     * is sent.
     */
    private boolean isPanning = false;
    private boolean isLongPressing = false;


    public TouchGesturesView(Context context) {
        super(context);
        initializeGestures();
    }

    public TouchGesturesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeGestures();
    }

    public TouchGesturesView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initializeGestures();
    }


    private void initializeGestures() {
        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true makes the detector's result for ACTION_DOWN true, so this view
                // claims the touch stream and receives the later move and up events.
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (tapEnabled) {
                    onTapGesture(GESTURE_ACTION_END, e);
                }

                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (!isPanning) {
                    // The first scroll starts the pan with e1, the down event, so BEGIN carries
                    // the touch start point; later scrolls send MOVE with the current event.
                    onPanGesture(GESTURE_ACTION_BEGIN, e1);
                    isPanning = true;
                } else {
                    onPanGesture(GESTURE_ACTION_MOVE, e2);
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // The detector reports a long press only once; its move and end phases come from
                // onTouchEvent through the flag.
                onLongPressGesture(GESTURE_ACTION_BEGIN, e);
                isLongPressing = true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        boolean result = false;

        // Masking removes the pointer-index bits. A second finger lifting yields
        // ACTION_POINTER_UP, which goes to default and does not end a gesture.
        switch (e.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_MOVE:
                // After a long press, every move event is forwarded as a MOVE phase carrying the
                // current event.
                if (isLongPressing) {
                    onLongPressGesture(GESTURE_ACTION_MOVE, e);
                }
                result = gestureDetector.onTouchEvent(e);
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // END is sent with the up or cancel event. The flags are reset before the detector
                // sees it, so the next gesture starts clean.
                if (isPanning) {
                    onPanGesture(GESTURE_ACTION_END, e);
                }
                if (isLongPressing) {
                    onLongPressGesture(GESTURE_ACTION_END, e);
                }
                isLongPressing = false;
                isPanning = false;
                // falls through so the detector also sees the end event
            default:
                result = gestureDetector.onTouchEvent(e);
        }

        return result;
    }

    /**
     * Empty defaults, so a subclass overrides only the gestures it handles.
     */
    protected void onTapGesture(int action, MotionEvent event) {};
    protected void onPanGesture(int action, MotionEvent event) {};
    protected void onLongPressGesture(int action, MotionEvent event) {};


    /**
     * Disabling only suppresses the tap callback; the detector still consumes the tap.
     */
    protected void setTapEnabled(boolean enabled) {
        tapEnabled = enabled;
    }

}
