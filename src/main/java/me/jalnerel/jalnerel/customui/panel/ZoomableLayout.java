/*
 * A FrameLayout that draws its children scaled and panned by pinch and drag gestures, and maps
 * touch points and dirty rectangles between screen and child coordinates. Scale lives in
 * scaleFactor and mScaleMatrix, pan in scrollX/scrollY and mTranslateMatrix, each with an inverse
 * kept in step. dispatchDraw applies translate then scale, while dispatchTouchEvent feeds both
 * gesture detectors and then maps the event back through the inverses before children see it.
 * Every pan goes through a clamp that keeps the scaled child covering the view and reports the new
 * position to the listener. Child size comes from onLayout, so the recenter methods do nothing
 * before the first layout.
 */
package me.jalnerel.jalnerel.customui.panel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;

import androidx.core.view.GestureDetectorCompat;

import me.jalnerel.jalnerel.Helpers;
import me.jalnerel.jalnerel.JalnerelLog;

public class ZoomableLayout extends FrameLayout {
    private ScaleGestureDetector mScaleDetector;
    /**
     * Uniform scale applied to every child; onScale keeps it between the cover-fit scale and 3.0.
     */
    float scaleFactor = 1.f;

    /**
     * Scales about the origin; its inverse must be rebuilt after every setScale, as recenter and
     * onScale do, or touch mapping would use the old scale.
     */
    private Matrix mScaleMatrix = new Matrix();
    private Matrix mScaleMatrixInverse = new Matrix();

    /**
     * Mirrors scrollX/scrollY and is only rebuilt, together with its inverse, inside the two clamp
     * methods.
     */
    private Matrix mTranslateMatrix = new Matrix();
    private Matrix mTranslateMatrixInverse = new Matrix();
    private float focusX;
    private float focusY;
    private boolean scaling = false;
    private boolean zoomEnabled = true;
    /**
     * Screen offset at which the child's origin is drawn; clamping keeps it in [viewSize -
     * childSize * scale, 0] when the scaled child is larger than the view.
     */
    private float scrollX;
    private float scrollY;
    private float childX;
    private float childY;
    /**
     * Measured size of the last visible child seen by onLayout, zero until then.
     */
    private float childWidth;
    private float childHeight;
    /**
     * Reused buffers so no array is allocated per event; the invalidate buffer uses its first four
     * slots as two points.
     */
    private float[] mInvalidateWorkingArray = new float[6];
    private float[] mDispatchTouchEventWorkingArray = new float[2];
    private float[] mOnTouchEventWorkingArray = new float[2];
    private GestureDetectorCompat gestureDetector;
    private static final int INVALID_POINTER_ID = 1;
    private int mActivePointerId = INVALID_POINTER_ID;

    /**
     * Blocks only setAndClampScroll, so drags stop while recenter still moves the content.
     */
    private boolean lockLayout;

    public interface ZoomChangeListener {
        void positionChanged(float scrollX, float scrollY);

        void zoomChanged(float zoom);

        void orientationChanged(float degrees);

        void orientationStarted();

        void orientationFinished();
    }

    private ZoomChangeListener listener;

    /**
     * Only one listener is kept; a later call replaces it.
     */
    public void setListener(ZoomChangeListener listener) {
        this.listener = listener;
    }

    public void setZoomEnabled(boolean zoomEnabled) {
        this.zoomEnabled = zoomEnabled;
    }

    private boolean touchEnabled = true;

    public ZoomableLayout(Context context) {
        super(context);
        initialize(context);
    }

    public ZoomableLayout(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        initialize(context);
    }


    public ZoomableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public ZoomableLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context);
    }

    /**
     * Both detectors get inner listeners that change this layout's fields; the matrices start as
     * identity.
     */
    private void initialize(Context context) {
        this.mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        mTranslateMatrix.setTranslate(0, 0);
        mScaleMatrix.setScale(1, 1);

        this.gestureDetector = new GestureDetectorCompat(context, new GestureRecognizer());

    }


    /**
     * Computes a cover-fit scale and centers the child. View 1080x1920 with child 540x1200 gives
     * max(2.0, 1.6) = 2.0, scaled child 1080x2400, scrollX 0 and scrollY -(2400 - 1920) / 2 =
     * -240, which stays within the clamp range [-480, 0].
     */
    public void recenter() {
        if (childWidth == 0) return;
        float scale = Math.max(((float) this.getWidth()) / (float) childWidth, (float) this.getHeight() / (float) childHeight);

        scaleFactor = scale;
        mScaleMatrix.setScale(scaleFactor, scaleFactor, 0, 0);
        mScaleMatrix.invert(mScaleMatrixInverse);
        scrollX = -(float) ((float) childWidth * (float) scaleFactor - (float) this.getWidth()) / 2f;
        scrollY = -(float) ((float) childHeight * (float) scaleFactor - (float) this.getHeight()) / 2f;
        // Must follow the scale update, because the clamp bounds and the rebuilt translate matrix
        // depend on the new scaleFactor.
        setAndClampScrollPaint(scrollX, scrollY);
        this.invalidate();
        this.requestLayout();
    }

    /**
     * Same cover fit, then expand doubles it and condense divides by 1.3; with both set the result
     * is base * 2 / 1.3. Base 2.0 condensed gives about 1.538, a child 540 wide becomes about 831
     * on a 1080 view, the centering offset is about +125, and the x > 0 branch of the clamp pins
     * it to 0.
     */
    public void recenterDashboard(boolean expand, boolean condense) {
        if (childWidth == 0) return;

        JalnerelLog.d("psps", "w :" + this.getWidth() + " child w " + childWidth + "h :" + this.getHeight() + " child h " + childHeight);
        scaleFactor = Math.max(((float) this.getWidth()) / (float) childWidth, (float) this.getHeight() / (float) childHeight);
        JalnerelLog.d("psps", "scale factor " + scaleFactor);
        if (expand) scaleFactor = scaleFactor * 2f;
        if (condense) scaleFactor = scaleFactor / 1.3f;
        mScaleMatrix.setScale(scaleFactor, scaleFactor, 0, 0);
        mScaleMatrix.invert(mScaleMatrixInverse);
        scrollX = -(float) ((float) childWidth * (float) scaleFactor - (float) this.getWidth()) / 2f;
        scrollY = -(float) ((float) childHeight * (float) scaleFactor - (float) this.getHeight()) / 2f;
        setAndClampScrollPaint(scrollX, scrollY);
        this.invalidate();
        this.requestLayout();
    }


    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int index = 0, N = this.getChildCount(); index < N; index++) {
            View child = getChildAt(index);

            if (child.getVisibility() != GONE) {
                childX = 0;
                childY = 0;
                childWidth = child.getMeasuredWidth();
                childHeight = child.getMeasuredHeight();
                child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // After FrameLayout's own pass, each visible child is measured again with the parent's
        // specs; onLayout then reads these sizes.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        for (int index = 0, N = this.getChildCount(); index < N; index++) {
            View child = getChildAt(index);
            if (child.getVisibility() != GONE) {
                measureChild(child, widthMeasureSpec, heightMeasureSpec);
            }
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Translate before scale draws child point p at p * scale + scroll, the same mapping
        // scaledPointsToScreenPoints uses; save/restore keeps the transform from leaking past the
        // children.
        canvas.save();
        canvas.translate(scrollX, scrollY);
        canvas.scale(scaleFactor, scaleFactor, 0, 0);
        super.dispatchDraw(canvas);
        canvas.restore();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        if (touchEnabled) {
            mScaleDetector.onTouchEvent(ev);
            gestureDetector.onTouchEvent(ev);

            mDispatchTouchEventWorkingArray[0] = ev.getX();
            mDispatchTouchEventWorkingArray[1] = ev.getY();

            mDispatchTouchEventWorkingArray = screenPointsToScaledPoints(mDispatchTouchEventWorkingArray);
            ev.setLocation(mDispatchTouchEventWorkingArray[0], mDispatchTouchEventWorkingArray[1]);
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public ViewParent invalidateChildInParent(final int[] location, final Rect dirty) {
        mInvalidateWorkingArray[0] = dirty.left;
        mInvalidateWorkingArray[1] = dirty.top;
        mInvalidateWorkingArray[2] = dirty.right;
        mInvalidateWorkingArray[3] = dirty.bottom;

        mInvalidateWorkingArray = scaledPointsToScreenPoints(mInvalidateWorkingArray);
        dirty.set(
                Math.round(mInvalidateWorkingArray[0]),
                Math.round(mInvalidateWorkingArray[1]),
                Math.round(mInvalidateWorkingArray[2]),
                Math.round(mInvalidateWorkingArray[3])
        );

        // Compound assignment into an int truncates the scaled offset.
        location[0] *= scaleFactor;
        location[1] *= scaleFactor;
        return super.invalidateChildInParent(location, dirty);
    }


    /**
     * mapPoints rewrites the array in place, so callers that assign the result back keep the same
     * buffer.
     */
    protected float[] scaledPointsToScreenPoints(float[] a) {
        mScaleMatrix.mapPoints(a);
        mTranslateMatrix.mapPoints(a);
        return a;
    }

    /**
     * Undoes the draw transform in reverse order: the translation is removed first, then the
     * scale.
     */
    protected float[] screenPointsToScaledPoints(float[] a) {
        mTranslateMatrixInverse.mapPoints(a);
        mScaleMatrixInverse.mapPoints(a);
        return a;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return super.onTouchEvent(ev);
    }

    /**
     * Drag path, which does nothing while locked. With width 1080 and scaled child 2160, x is
     * limited to [-1080, 0], so a request of -1500 becomes -1080. If the scaled child is narrower
     * than the view, x > 0 wins and pins it to 0.
     */
    private void setAndClampScroll(float x, float y) {
        if (!lockLayout) {
            // Don't let the object move off the screen horizontally
            scrollX = x;
            scrollY = y;
            if (x > 0) {
                scrollX = 0;
            } else if (x < (this.getWidth() - childWidth * scaleFactor)) {
                scrollX = this.getWidth() - childWidth * scaleFactor;
            }

            // Don't let the object move off the screen vertically
            if (scrollY > 0) {
                scrollY = 0;
            } else if (scrollY < (this.getHeight() - childHeight * scaleFactor)) {
                scrollY = this.getHeight() - childHeight * scaleFactor;
            }
            JalnerelLog.d("PAN", " ================== ");
            JalnerelLog.d("PAN", "Pos: " + scrollX + ", " + scrollY);
            JalnerelLog.d("PAN", "viewPort: " + this.getWidth() + ", " + this.getHeight());
            JalnerelLog.d("PAN", "auroraView: " + childX + ", " + childY + "-" + childWidth + ", " + childHeight);
            JalnerelLog.d("PAN", "Scale: " + scaleFactor);
            JalnerelLog.d("PAN", "scaled auroraView: " + childX + ", " + childY + "-" + childWidth * scaleFactor + ", " + childHeight * scaleFactor);
            JalnerelLog.d("PAN", "Focus: " + focusX + ", " + focusY);
            JalnerelLog.d("PAN", "Arora origin" + this.getChildAt(0).getX() + ", " + this.getChildAt(0).getY() + ",  " + this.getChildAt(0).getTop() + ", " + this.getChildAt(0).getLeft());
            // Rebuilt after clamping so touch mapping and dirty mapping use the clamped offset.
            mTranslateMatrix.setTranslate(scrollX, scrollY);
            mTranslateMatrix.invert(mTranslateMatrixInverse);
            if (listener != null) {
                listener.positionChanged(scrollX, scrollY);
            }
        }
    }

    /**
     * The same clamp without the lockLayout check, used by recenter and pinch so that programmatic
     * and zoom-driven moves still apply while locked.
     */
    private void setAndClampScrollPaint(float x, float y) {
        // Don't let the object move off the screen horizontally
        scrollX = x;
        scrollY = y;
        if (x > 0) {
            scrollX = 0;
        } else if (x < (this.getWidth() - childWidth * scaleFactor)) {
            scrollX = this.getWidth() - childWidth * scaleFactor;
        }

        // Don't let the object move off the screen vertically
        if (scrollY > 0) {
            scrollY = 0;
        } else if (scrollY < (this.getHeight() - childHeight * scaleFactor)) {
            scrollY = this.getHeight() - childHeight * scaleFactor;
        }
        JalnerelLog.d("PAN", " ================== ");
        JalnerelLog.d("PAN", "Pos: " + scrollX + ", " + scrollY);
        JalnerelLog.d("PAN", "viewPort: " + this.getWidth() + ", " + this.getHeight());
        JalnerelLog.d("PAN", "auroraView: " + childX + ", " + childY + "-" + childWidth + ", " + childHeight);
        JalnerelLog.d("PAN", "Scale: " + scaleFactor);
        JalnerelLog.d("PAN", "scaled auroraView: " + childX + ", " + childY + "-" + childWidth * scaleFactor + ", " + childHeight * scaleFactor);
        JalnerelLog.d("PAN", "Focus: " + focusX + ", " + focusY);
        JalnerelLog.d("PAN", "Arora origin" + this.getChildAt(0).getX() + ", " + this.getChildAt(0).getY() + ",  " + this.getChildAt(0).getTop() + ", " + this.getChildAt(0).getLeft());
        mTranslateMatrix.setTranslate(scrollX, scrollY);
        mTranslateMatrix.invert(mTranslateMatrixInverse);
        if (listener != null) {
            listener.positionChanged(scrollX, scrollY);
        }
    }

    /**
     * Locking also disables zoom, so both pinch and drag handlers return early; recenter still
     * works.
     */
    public void setLockLayout(boolean lock) {
        lockLayout = lock;
        setZoomEnabled(!lock);
    }

    /**
     * When false, the detectors receive nothing and children get events in screen coordinates.
     */
    public void setTouchEnabled(boolean touch) {
        touchEnabled = touch;
    }

    private class ScaleListener
            extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if (!zoomEnabled) return false;
            float previousScale = scaleFactor;
            scaleFactor *= detector.getScaleFactor();
            scaleFactor = Helpers.INSTANCE.clamp(scaleFactor, Math.max(getWidth() / childWidth, getHeight() / childHeight), 3.0f);
            float appliedFactor = scaleFactor / previousScale;

            // The focus is only recorded for the logs below and is reset to zero after each step.
            if (detector.isInProgress()) {
                focusX = detector.getFocusX();
                focusY = detector.getFocusY();
            }

            JalnerelLog.d("PAN", "offset: " + (scrollX + focusX) + ", " + (scrollY + focusY));

            JalnerelLog.d("PAN", "Focus: " + ((scrollX * scaleFactor) + focusX) / scaleFactor + ", ");
            mScaleMatrix.setScale(scaleFactor, scaleFactor, 0, 0);
            mScaleMatrix.invert(mScaleMatrixInverse);
            // Uses the factor k actually applied this event to keep the view's center fixed: s' = s - (k - 1)(c -
            // s). With scrollX 0, width 1000 and k 1.1, scrollX becomes -50, and child point 500/S
            // still lands at screen x 500.
            setAndClampScrollPaint(scrollX - ((appliedFactor - 1) * (getMeasuredWidth() / 2f - scrollX)), scrollY - ((appliedFactor - 1) * (getMeasuredHeight() / 2f - scrollY)));
            focusX = 0;
            focusY = 0;
            if (listener != null) {
                listener.zoomChanged(scaleFactor);
            }

            // Redraws with the new matrices after the listener has been told the new zoom.
            invalidate();
            requestLayout();
            return true;
        }
    }

    private class GestureRecognizer extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (!zoomEnabled) return false;

            setAndClampScroll(scrollX - distanceX, scrollY - distanceY);

            invalidate();
            return true;
        }
    }

}
