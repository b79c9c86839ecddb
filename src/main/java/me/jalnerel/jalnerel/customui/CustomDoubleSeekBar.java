/*
 * Restyles the CrystalRangeSeekbar two-thumb range bar with fixed dp sizes for the bar and thumbs,
 * a fixed corner radius, and a 1 dp border in borderColor around the highlighted bar and each
 * thumb. Each border is drawn by filling the shape in the border colour, shrinking the given rect
 * by 1 dp and filling it again in the paint's own colour, which is restored afterwards.
 */
package me.jalnerel.jalnerel.customui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.crystal.crystalrangeseekbar.widgets.CrystalRangeSeekbar;

import me.jalnerel.jalnerel.Helpers;
import me.jalnerel.jalnerel.R;

public class CustomDoubleSeekBar extends CrystalRangeSeekbar {

    private Context context;

    private int borderColor;

    /**
     * Sizes are in dp and are converted to pixels on each call through Helpers.dpToPx.
     */
    private static int BAR_HEIGHT = 12;
    private static int THUMB_SIZE = 22;
    private static int THUMB_BORDER = 1;

    public CustomDoubleSeekBar(Context context) {
        this(context, null, 0);
        this.context = context;
    }

    public CustomDoubleSeekBar(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
        this.context = context;
    }

    public CustomDoubleSeekBar(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        this.context = context;
        TypedArray a = context.obtainStyledAttributes(attributeSet, R.styleable.CustomDoubleSeekBar);
        try {
            // The border colour comes from the first CustomDoubleSeekBar attribute, or
            // jalnerelLightGrey if none is given.
            borderColor = a.getColor(0, context.getResources().getColor(R.color.jalnerelLightGrey));
        } finally {
            a.recycle();
        }
    }

    @Override
    protected float getThumbWidth() {
        return Helpers.INSTANCE.dpToPx(THUMB_SIZE);
    }

    @Override
    protected float getThumbHeight() {
        return Helpers.INSTANCE.dpToPx(THUMB_SIZE);
    }

    @Override
    protected float getBarHeight() {
        return Helpers.INSTANCE.dpToPx(BAR_HEIGHT);
    }

    @Override
    protected float getCornerRadius(TypedArray typedArray) {
        // Returns 20 whatever attributes are passed in.
        return 20.0f;
    }

    @Override
    protected void drawHighlightBar(Canvas canvas, Paint paint, RectF rectF) {
        // The paint's own colour is saved first because the inner fill must use it after the
        // border pass.
        int savedColor = paint.getColor();
        paint.setColor(borderColor);

        canvas.drawRect(rectF, paint);

        int BORDER = Helpers.INSTANCE.dpToPx(THUMB_BORDER);

        // The rect is shrunk in place, so the caller's RectF stays inset afterwards; a bar rect 30
        // px tall with a 3 px border gets an inner fill 24 px tall.
        rectF.set(rectF.left + BORDER, rectF.top + BORDER, rectF.right - BORDER, rectF.bottom - BORDER);
        paint.setColor(savedColor);
        canvas.drawRect(rectF, paint);
    }

    @Override
    protected void drawRightThumbWithColor(Canvas canvas, Paint paint, RectF rectF) {
        drawBorderedThumb(canvas, paint, rectF);
    }

    @Override
    protected void drawLeftThumbWithColor(Canvas canvas, Paint paint, RectF rect) {
        drawBorderedThumb(canvas, paint, rect);
    }

    /**
     * Shared by both thumbs so they get the same border.
     */
    private void drawBorderedThumb(Canvas canvas, Paint paint, RectF rect) {
        int savedColour = paint.getColor();
        paint.setColor(borderColor);

        canvas.drawOval(rect, paint);

        int BORDER = Helpers.INSTANCE.dpToPx(THUMB_BORDER);

        rect.set(rect.left + BORDER, rect.top + BORDER, rect.right - BORDER, rect.bottom - BORDER);
        paint.setColor(savedColour);
        canvas.drawOval(rect, paint);
    }

    /**
     * The start value is set before init(), inherited from CrystalRangeSeekbar, is called again;
     * setMaxValue follows the same order.
     */
    public void setMinValue(int minValue) {
        this.setMinStartValue(minValue);
        init();
    }

    public void setMaxValue(int maxValue) {
        this.setMaxStartValue(maxValue);
        init();
    }
}
