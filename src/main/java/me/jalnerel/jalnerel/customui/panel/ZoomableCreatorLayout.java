/*
 * A ViewGroup that owns one inner layout and pans and pinch-zooms it through a single Matrix.
 * Incoming touches are mapped through the inverse matrix in dispatchTouchEvent so children receive
 * content coordinates, and onTouchEvent maps them back to screen space to drive dragging and
 * zooming. dispatchDraw applies the matrix's translation and scale to the canvas before the child
 * draws. setOrigin and setScaleFactor let callers position and scale the content directly, while
 * setProduct picks the zoom limits a pinch is clamped to. Every change to matrix is followed by
 * inverting it into matrixInverse, which touch mapping depends on.
 */
package me.jalnerel.jalnerel.customui.panel;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import me.jalnerel.jalnerel.Constants;
import me.jalnerel.jalnerel.Helpers;

/**
 * A ViewGroup wrapper around ZoomableCreatorLayoutInner which can be scaled and moved
 */
public class ZoomableCreatorLayout extends ViewGroup {

    private static final String TAG = "ZoomableCreatorLayout";

    public static final float CANVAS_MAX_ZOOM = 6.0f;
    public static final float CANVAS_MIN_ZOOM = 0.1f;

    public static final float ULP_MAX_ZOOM = 6.0f;
    public static final float ULP_MIN_ZOOM = 0.1f;

    public static final float LINES_MAX_ZOOM = 6.0f;
    public static final float LINES_MIN_ZOOM = 0.1f;

    public static final float LIGHT_PANELS_MAX_ZOOM = 1.0f;
    public static final float LIGHT_PANELS_MIN_ZOOM = 0.3f;

    /**
     * Light-panel limits apply until setProduct is called; only pinch zooming clamps to these,
     * setScaleFactor does not.
     */
    private float MAX_ZOOM = LIGHT_PANELS_MAX_ZOOM;
    private float MIN_ZOOM = LIGHT_PANELS_MIN_ZOOM;

    /**
     * Kept equal to the matrix's X scale by pinch zooming and setScaleFactor; dragging leaves it
     * unchanged.
     */
    private float scaleFactor = 1.0f;
    private float scrollY;

    private float scrollX;

    // Transformation applied to the child, its inverse for mapping touches,
    // and a copy saved at the start of a gesture
    private Matrix matrix = new Matrix();
    private final Matrix matrixInverse = new Matrix();
    /**
     * Copied at the start of a drag or pinch; each move restarts from this copy, so the applied
     * transform is measured from the gesture's start instead of accumulating per event.
     */
    private final Matrix savedMatrix = new Matrix();

    private int mode = NONE;

    // Remember some things for zooming
    private PointF start = new PointF();
    private PointF mid = new PointF();
    private float oldDist = 1f;
    private float[] lastEvent = null;

    private boolean isRotating = false;
    private boolean isZooming = false;

    /**
     * Set on every move and cleared on finger up; a delayed recenter is skipped while it is true.
     */
    private boolean useUserScaleAndPosition = false;

    /**
     * Filled in by onLayout, so both stay zero until the first layout pass, and recentering does
     * nothing until then.
     */
    private float childWidth, childHeight;

    private float[] mDispatchTouchEventWorkingArray = new float[2];
    private float[] mOnTouchEventWorkingArray = new float[2];
    private final float[] mMatrixValues = new float[9];

    private ZoomableCreatorLayoutInner zoomableCreatorLayoutInner;

    // touch modes
    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;

    public interface ZoomableCreatorLayoutListener {
        void zoomableCreatorLayoutStartedZooming();
        void zoomableCreatorLayoutFinishedZooming();
    }

    private ZoomableCreatorLayoutListener listener;

    public ZoomableCreatorLayout(Context context) {
        super(context);
        init(context);
    }

    public ZoomableCreatorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ZoomableCreatorLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * The event is changed in place: with a matrix mapping content x to 2x+100 and y to 2y+50, a
     * touch at (300,250) reaches the children as (100,100).
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {


        // gets the point in screen space
        mDispatchTouchEventWorkingArray[0] = ev.getX();
        mDispatchTouchEventWorkingArray[1] = ev.getY();

        // puts the point into scaled space
        mDispatchTouchEventWorkingArray = screenPointsToScaledPoints(mDispatchTouchEventWorkingArray);

        // sets the point in scaled space
        ev.setLocation(mDispatchTouchEventWorkingArray[0], mDispatchTouchEventWorkingArray[1]);

        return super.dispatchTouchEvent(ev);

    }

    public boolean isRotating() {
        return isRotating;
    }
    public void setRotating(boolean rotating) { isRotating = rotating; }

    public void setListener(ZoomableCreatorLayoutListener listener) { this.listener = listener; }

    /**
     * mapPoints overwrites the given array, and the same array is returned.
     */
    private float[] scaledPointsToScreenPoints(float[] a) {
        matrix.mapPoints(a);
        return a;
    }

    private float[] screenPointsToScaledPoints(float[] a) {
        matrixInverse.mapPoints(a);
        return a;
    }

    public void setProduct(Constants.PRODUCT_TYPE product) {
        switch (product) {
            case CANVAS:     { MAX_ZOOM = CANVAS_MAX_ZOOM; MIN_ZOOM = CANVAS_MIN_ZOOM; break; }
            case LINES:      { MAX_ZOOM = LINES_MAX_ZOOM;  MIN_ZOOM = LINES_MIN_ZOOM; break; }
            case LIGHT_PANELS: { MAX_ZOOM = LIGHT_PANELS_MAX_ZOOM;  MIN_ZOOM = LIGHT_PANELS_MIN_ZOOM; break; }
            // Unlisted products fall back to the canvas limits.
            default:         { MAX_ZOOM = CANVAS_MAX_ZOOM; MIN_ZOOM = CANVAS_MIN_ZOOM; }

        }
    }

    /**
     * Determine the space between the first two fingers
     */
    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Calculate the mid point of the first two fingers
     */
    private void midPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    private void init(Context context) {

        // The inner layout is created here as the only child, so the layout and measure loops act
        // on it alone.
        this.zoomableCreatorLayoutInner = new ZoomableCreatorLayoutInner(context);
        addView(this.zoomableCreatorLayoutInner);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        final int count = getChildCount();
        // Each visible child is placed at 0,0 at its measured size; its on-screen position comes
        // from the matrix in dispatchDraw instead.
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                childWidth = child.getMeasuredWidth();
                childHeight = child.getMeasuredHeight();
                child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
            }
        }
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        matrix.getValues(mMatrixValues);
        // find out how big everyone wants to be
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                measureChild(child, widthMeasureSpec, heightMeasureSpec);
            }
        }
    }

    /**
     * Picks the scale at which the inner layout fits the view less 20dp horizontally and 200dp
     * vertically, taking the smaller ratio. If 20dp is 60px and 200dp is 600px, a 1080x1800 view
     * with a 2040x600 inner layout gives 1020/2040 = 0.5 and 1200/600 = 2, so 0.5. The result is
     * not clamped to the zoom limits, and only the scale changes.
     */
    public void viewRecenter() {
        if (childWidth != 0.0f) {
            int layoutWidth = zoomableCreatorLayoutInner.getMeasuredWidth();
            int layoutHeight = zoomableCreatorLayoutInner.getMeasuredHeight();
            float scaleX = (float)(getMeasuredWidth() - Helpers.INSTANCE.dpToPx(20.0f)) / (float)layoutWidth;
            float scaleY = (float) (getMeasuredHeight() - Helpers.INSTANCE.dpToPx(200.0f)) / (float)layoutHeight;
            float scaledFactor = Math.min(scaleX,scaleY);
            setScaleFactor(scaledFactor);

            invalidate();
            requestLayout();
        }
    }

    public void recenter() {
        // Both conditions are checked when the post runs 100 ms later, so a gesture in progress at
        // that moment cancels the recenter.
        postDelayed(() -> {
            if (childWidth != 0.0f && !useUserScaleAndPosition) {
                viewRecenter();
            }
        }, 100);
    }

    /**
     * Discards any dragged or pinched transform and leaves a pure translation, then setScaleFactor
     * reapplies the stored scale about the view centre, which moves the origin. With scaleFactor
     * 2, a 1000px-wide view and x = 100, content x maps to 2(x+100) - 500, so content 0 lands at
     * -300.
     */
    public void setOrigin(int x, int y) {
        scrollX = (float) x;
        scrollY = (float) y;
        matrix = new Matrix();
        matrix.setTranslate(scrollX, scrollY);
        matrix.invert(matrixInverse);
        setScaleFactor(scaleFactor);


        invalidate();
        requestLayout();
    }

    @Override
    public Matrix getMatrix() {
        // Returns the live instance, not a copy; ArPanelView reads its values to locate the panels
        // on screen.
        return matrix;
    }

    @Override
    protected void dispatchDraw(android.graphics.Canvas canvas) {

        float[] matrixWorkingSet = new float[9];
        matrix.getValues(matrixWorkingSet);
        // Only translation and scale are applied when drawing; the matrix is only ever built from
        // those in this class.
        final float[] values = matrixWorkingSet;
        float transX = values[Matrix.MTRANS_X];
        float transY = values[Matrix.MTRANS_Y];
        float scaleX = values[Matrix.MSCALE_X];
        float scaleY = values[Matrix.MSCALE_Y];
        // positions the whole view canvas here
        canvas.save();
        // set view position in canvas
        canvas.translate(transX, transY);
        // set view scale
        canvas.scale(scaleX,scaleY);
        super.dispatchDraw(canvas);
        canvas.restore();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        // Any event with two or more pointers is taken from the children, so a pinch always
        // reaches this layout's onTouchEvent.
        if (ev.getPointerCount() >= 2) {
            return true;
        } else if (super.onInterceptTouchEvent(ev)) {
            return true;
        } else {
            return false;
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {


        // gets the point in scaled space
        mOnTouchEventWorkingArray[0] = event.getX();
        mOnTouchEventWorkingArray[1] = event.getY();

        // puts the point into screen space
        mOnTouchEventWorkingArray = scaledPointsToScreenPoints(mOnTouchEventWorkingArray);
        event.setLocation(mOnTouchEventWorkingArray[0], mOnTouchEventWorkingArray[1]);

        switch (event.getAction() & MotionEvent.ACTION_MASK) {

            case MotionEvent.ACTION_DOWN:
                savedMatrix.set(matrix);
                start.set(event.getX(), event.getY());
                mode = DRAG;
                lastEvent = null;
                invalidate();
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                // a second finger starts a pinch
                actionPointerDown(event);
                invalidate();
                break;

            case MotionEvent.ACTION_MOVE:

                // A drag applies the total offset from the down point to the saved matrix. mode
                // stays DRAG unless actionPointerDown switched it to ZOOM, and in DRAG the pinch
                // branch below is skipped.
                if (mode == DRAG) {
                    matrix.set(savedMatrix);
                    float moveX = event.getX() - start.x;
                    float moveY = event.getY() - start.y;
                    matrix.postTranslate(moveX, moveY);
                    matrix.invert(matrixInverse);
                } else if (event.getPointerCount() >= 2 && !isRotating) {

                    // The first pinch move re-seeds the distance, midpoint and saved matrix when
                    // no zoom is in progress yet.
                    if (!isZooming) {
                        actionPointerDown(event);
                    }

                    // pinch zoom


                    float newDist = spacing(event);
                    if (!isZooming && this.listener != null){
                        this.listener.zoomableCreatorLayoutStartedZooming();
                    }
                    isZooming = true;
                    // Moves with the fingers 10px apart or closer leave the matrix as it is.
                    if (newDist > 10f) {
                        matrix.set(savedMatrix);
                        float scale = (newDist / oldDist); // scale relative to the start of the pinch

                        float[] matrixValues = new float[9];
                        matrix.getValues(matrixValues);
                        float orignalScaleX = matrixValues[Matrix.MSCALE_X];

                        // Clamps the resulting scale: with an original scale of 0.5, MAX_ZOOM 1.0
                        // and a pinch ratio of 3, 1.5 exceeds the limit, so scale becomes 2 and
                        // the result is exactly 1.0.
                        if (scale * orignalScaleX >= MAX_ZOOM) {
                            scale = MAX_ZOOM / orignalScaleX;
                        }

                        if (scale * orignalScaleX <= MIN_ZOOM) {
                            scale = MIN_ZOOM / orignalScaleX;
                        }
                        scaleFactor = scale * orignalScaleX;


                        matrix.postScale(scale, scale, mid.x, mid.y);
                        matrix.invert(matrixInverse);
                    }
                }

                useUserScaleAndPosition = true;
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                // Runs on any up, so the finished callback fires even when no zoom happened.
                // Setting mode to NONE means that after one of two fingers lifts, the remaining
                // finger neither drags nor zooms.
                isZooming = false;
                if (this.listener != null) {
                    this.listener.zoomableCreatorLayoutFinishedZooming();
                }
                mode = NONE;
                lastEvent = null;
                useUserScaleAndPosition = false;
                invalidate();
                break;
            default:
                invalidate();
                break;
        }

        // Returning true keeps this view receiving the rest of the gesture.
        return true;
    }


    /**
     * Only a finger spacing above 10px saves the matrix and midpoint and switches to ZOOM;
     * otherwise the mode stays as it was.
     */
    public void actionPointerDown(MotionEvent event) {
        oldDist = spacing(event);
        if (oldDist > 10f) {
            savedMatrix.set(matrix);
            midPoint(mid, event);
            mode = ZOOM;
        }

        lastEvent = new float[4];
        lastEvent[0] = event.getX(0);
        lastEvent[1] = event.getX(1);
        lastEvent[2] = event.getY(0);
        lastEvent[3] = event.getY(1);
    }


    /**
     * Post-scales by the ratio of the target to the current X scale, about this view's centre:
     * from a current scale of 0.5 to 1.5 the ratio is 3. The current scale must be nonzero, and
     * before the first measure the centre is 0,0.
     */
    public void setScaleFactor(float scaleFactor) {
        this.scaleFactor = scaleFactor;
        // get matrix current scale
        float[] matrixValues = new float[9];
        matrix.getValues(matrixValues);
        float originalScaleX = matrixValues[Matrix.MSCALE_X];

        float scaleRequired = this.scaleFactor / originalScaleX;

        // scale around the centre of this view
        matrix.postScale(scaleRequired, scaleRequired, this.getMeasuredWidth()/2.0f, this.getMeasuredHeight() / 2.0f);
        matrix.invert(matrixInverse);
    }
    public float getScaleFactor() { return scaleFactor; }

    public ZoomableCreatorLayoutInner getZoomableCreatorLayoutInner() {
        return this.zoomableCreatorLayoutInner;
    }
}
