/*
 * Turns raw touch events into a two-finger rotation for a listener. A second finger going down
 * starts the gesture and records the angle of the line between the first two pointers. Each move
 * reports the change from the last angle, wrapped into -180 to 180, and a pointer lift, final lift
 * or cancel ends it.
 */
package me.jalnerel.jalnerel.customui;

import android.view.MotionEvent;

/**
 * Two-finger rotation. onRotation reports the change in degrees since the previous move,
 * positive when the fingers turn anticlockwise.
 */
public class RotationGestureDetector {

    public interface OnRotationGestureListener {
        void onRotation(RotationGestureDetector rotationDetector, float angle);
        void onRotationStarted(RotationGestureDetector rotationDetector);
        void onRotationFinished(RotationGestureDetector rotationDetector);
    }

    private final OnRotationGestureListener listener;
    /**
     * Angle of the finger line at the previous report, in degrees between -180 and 180 as atan2
     * gives.
     */
    private float lastAngle;
    private boolean rotating = false;

    public RotationGestureDetector(OnRotationGestureListener listener) {
        this.listener = listener;
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
                // Only the second finger starts a rotation; a third finger going down does not
                // reset it.
                if (event.getPointerCount() == 2) {
                    lastAngle = angleBetweenFingers(event);
                    rotating = true;
                    listener.onRotationStarted(this);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (rotating && event.getPointerCount() >= 2) {
                    float angle = angleBetweenFingers(event);
                    float delta = angle - lastAngle;
                    // Crossing the ±180 line is a small turn, not a full one.
                    if (delta > 180) delta -= 360;
                    // From 170 to -175 the raw delta is -345, which becomes 15, a small
                    // anticlockwise turn.
                    if (delta < -180) delta += 360;
                    lastAngle = angle;
                    listener.onRotation(this, delta);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (rotating) {
                    rotating = false;
                    listener.onRotationFinished(this);
                }
                break;
            default:
                break;
        }
        // Every event is consumed, whether or not a rotation is under way.
        return true;
    }

    private static float angleBetweenFingers(MotionEvent event) {
        // Screen y grows downwards, so it is negated to measure angles anticlockwise.
        return (float) Math.toDegrees(Math.atan2(event.getY(0) - event.getY(1), event.getX(1) - event.getX(0)));
    }
}
