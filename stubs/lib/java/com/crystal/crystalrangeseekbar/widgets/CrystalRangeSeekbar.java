// Stand-in for com.crystal:crystalrangeseekbar CrystalRangeSeekbar (not served by any registry): a horizontal bar with
// two draggable thumbs selecting a sub-range of [min value, max value]; the listener gets the range when a thumb is let go.
package com.crystal.crystalrangeseekbar.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarFinalValueListener;

public class CrystalRangeSeekbar extends View {
    private static final int NONE = 0, LEFT = 1, RIGHT = 2;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final float density;
    private final float cornerRadius;
    private final int barColor = Color.LTGRAY, thumbColor = Color.WHITE;
    private int highlightColor = Color.DKGRAY;
    private float minValue = 0f, maxValue = 100f, minStartValue = 0f, maxStartValue = 100f;
    private float normalizedMin, normalizedMax = 1f;
    private int pressedThumb = NONE;
    private OnRangeSeekbarFinalValueListener onRangeSeekbarFinalValueListener;

    public CrystalRangeSeekbar(Context context) {
        this(context, null);
    }

    public CrystalRangeSeekbar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CrystalRangeSeekbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        density = context.getResources().getDisplayMetrics().density;
        TypedValue accent = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.colorAccent, accent, true) && accent.type >= TypedValue.TYPE_FIRST_COLOR_INT
                && accent.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            highlightColor = accent.data;
        }
        // Passes an empty attribute list, so no XML attribute set on the view is read. The library
        // reads its own styleable attributes here, such as the values, colours and corner radius.
        // Layouts that set those attributes therefore get only this stub's fixed defaults.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, new int[0], defStyleAttr, 0);
        try {
            cornerRadius = getCornerRadius(typedArray);
        } finally {
            typedArray.recycle();
        }
        init();
    }

    public CrystalRangeSeekbar setMinValue(float minValue) {
        this.minValue = minValue;
        invalidate();
        return this;
    }

    public CrystalRangeSeekbar setMaxValue(float maxValue) {
        this.maxValue = maxValue;
        invalidate();
        return this;
    }

    public CrystalRangeSeekbar setMinStartValue(float minStartValue) {
        this.minStartValue = minStartValue;
        return this;
    }

    public CrystalRangeSeekbar setMaxStartValue(float maxStartValue) {
        this.maxStartValue = maxStartValue;
        return this;
    }

    /** Moves the thumbs to the start values. */
    public void apply() {
        init();
    }

    public void setOnRangeSeekbarFinalValueListener(OnRangeSeekbarFinalValueListener listener) {
        this.onRangeSeekbarFinalValueListener = listener;
    }

    protected void init() {
        normalizedMin = normalize(minStartValue);
        normalizedMax = Math.max(normalizedMin, normalize(maxStartValue));
        invalidate();
    }

    protected float getThumbWidth() { return 24 * density; }

    protected float getThumbHeight() { return 24 * density; }

    protected float getBarHeight() { return 4 * density; }

    /**
     * Ignores the typed array and always returns a fixed 2 dp. The library instead takes the
     * radius from the view's corner radius attribute in that array.
     */
    protected float getCornerRadius(TypedArray typedArray) { return 2 * density; }

    protected void drawBar(Canvas canvas, Paint paint, RectF rect) {
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
    }

    protected void drawHighlightBar(Canvas canvas, Paint paint, RectF rect) {
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
    }

    protected void drawLeftThumbWithColor(Canvas canvas, Paint paint, RectF rect) {
        canvas.drawOval(rect, paint);
    }

    protected void drawRightThumbWithColor(Canvas canvas, Paint paint, RectF rect) {
        canvas.drawOval(rect, paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) Math.ceil(Math.max(getThumbHeight(), getBarHeight())) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float thumbWidth = getThumbWidth(), thumbHeight = getThumbHeight(), barHeight = getBarHeight();
        float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float leftX = toX(normalizedMin), rightX = toX(normalizedMax);

        paint.setColor(barColor);
        rect.set(getPaddingLeft(), centerY - barHeight / 2, getWidth() - getPaddingRight(), centerY + barHeight / 2);
        drawBar(canvas, paint, rect);

        paint.setColor(highlightColor);
        rect.set(leftX, centerY - barHeight / 2, rightX, centerY + barHeight / 2);
        drawHighlightBar(canvas, paint, rect);

        paint.setColor(thumbColor);
        rect.set(leftX - thumbWidth / 2, centerY - thumbHeight / 2, leftX + thumbWidth / 2, centerY + thumbHeight / 2);
        drawLeftThumbWithColor(canvas, paint, rect);
        paint.setColor(thumbColor);
        rect.set(rightX - thumbWidth / 2, centerY - thumbHeight / 2, rightX + thumbWidth / 2, centerY + thumbHeight / 2);
        drawRightThumbWithColor(canvas, paint, rect);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                float toLeft = Math.abs(x - toX(normalizedMin)), toRight = Math.abs(x - toX(normalizedMax));
                if (Math.min(toLeft, toRight) > getThumbWidth()) return false;
                pressedThumb = toLeft < toRight || (toLeft == toRight && x < toX(normalizedMin)) ? LEFT : RIGHT;
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                setPressed(true);
                moveThumb(x);
                return true;
            case MotionEvent.ACTION_MOVE:
                moveThumb(x);
                return pressedThumb != NONE;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (pressedThumb == NONE) return false;
                moveThumb(x);
                pressedThumb = NONE;
                setPressed(false);
                if (onRangeSeekbarFinalValueListener != null) {
                    onRangeSeekbarFinalValueListener.finalValue(toValue(normalizedMin), toValue(normalizedMax));
                }
                return true;
            default:
                return false;
        }
    }

    private void moveThumb(float x) {
        float usable = getWidth() - getPaddingLeft() - getPaddingRight() - getThumbWidth();
        float n = usable <= 0 ? 0f : Math.max(0f, Math.min(1f, (x - getPaddingLeft() - getThumbWidth() / 2) / usable));
        if (pressedThumb == LEFT) normalizedMin = Math.min(n, normalizedMax);
        else if (pressedThumb == RIGHT) normalizedMax = Math.max(n, normalizedMin);
        invalidate();
    }

    private float toX(float normalized) {
        float usable = getWidth() - getPaddingLeft() - getPaddingRight() - getThumbWidth();
        return getPaddingLeft() + getThumbWidth() / 2 + normalized * Math.max(0f, usable);
    }

    private float normalize(float value) {
        float range = maxValue - minValue;
        return range <= 0 ? 0f : Math.max(0f, Math.min(1f, (value - minValue) / range));
    }

    private Float toValue(float normalized) {
        return minValue + normalized * (maxValue - minValue);
    }
}
