/*
 * A rounded colour swatch that also keeps the values that produced its colour: either a
 * temperature or a hue and saturation, plus brightness. Constructors assign those fields and then
 * call initialize, which builds the paints from the colour already set and fixes square layout
 * params. updateColour zeroes the fields of the other colour model, and compare checks all five
 * values for exact equality. setSelected swaps the background and, together with
 * setShowDraggableArrow, decides whether onDraw adds a darkened strip with a drag arrow at the
 * right edge.
 */
package me.jalnerel.jalnerel.customui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import me.jalnerel.jalnerel.Helpers;
import me.jalnerel.jalnerel.R;

/**
 * A view that displays the colour given in the constructor or updateColour.
 * <p>
 * Can have draggable ability if setShowDraggableArrow is set to true.
 */
public class ColourView extends View {
    private Paint borderPaint;
    private Paint backgroundPaint;
    private Paint arrowShadowPaint;

    private int padding;
    private int borderWidth;
    private int colour;
    private int temperature;
    private float saturation;
    private float hue;
    private float brightness;
    /**
     * Factor on the measured width; initialize sets it to 1, and the increase and decrease methods
     * change it by one without requesting a new layout themselves.
     */
    private int lengthMultiplier;
    private LinearLayout.LayoutParams layoutParams;


    private boolean selected;
    private boolean showDraggableArrow = false;

    public ColourView(Context context) {
        super(context);
        initialize();
    }

    public ColourView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public ColourView(Context context, int colour, int temperature, float brightness) {
        super(context);
        // Fields are assigned before initialize so that backgroundPaint is created with this
        // colour.
        this.colour = colour;
        this.temperature = temperature;
        this.brightness = brightness;
        initialize();
    }

    public ColourView(Context context, int colour, float hue, float saturation, float brightness) {
        super(context);
        this.colour = colour;
        this.hue = hue;
        this.saturation = saturation;
        this.brightness = brightness;
        initialize();
    }

    public void updateColour(int colour, int temperature, float brightness) {
        // Hue and saturation are zeroed, so a temperature-based swatch compares equal only to one
        // with the same temperature, colour and brightness.
        this.hue = 0;
        this.colour = colour;
        this.brightness = brightness;
        this.saturation = 0;
        this.temperature = temperature;
        this.backgroundPaint.setColor(colour);
        invalidate();
    }

    public void updateColour(int colour, float hueValue, float saturationValue, float brightness) {
        this.hue = hueValue;
        this.colour = colour;
        this.brightness = brightness;
        this.saturation = saturationValue;
        // Temperature is zeroed so the swatch keeps no stale temperature from an earlier
        // temperature-based update.
        this.temperature = 0;
        this.backgroundPaint.setColor(colour);
        invalidate();
    }

    public void increaseLengthByOne() {
        lengthMultiplier += 1;
    }

    public void decreaseLengthByOne() {
        lengthMultiplier -= 1;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Nothing is drawn while the paints are missing.
        if (borderPaint == null || backgroundPaint == null) {
            return;
        }
        // The fill is inset by borderWidth (3 dp) on every side so the background drawable shows
        // around it as a frame; the corners use a fixed 25 px radius.
        canvas.drawRoundRect(new RectF(borderWidth, borderWidth, canvas.getWidth() - borderWidth, canvas.getHeight() - borderWidth), 25, 25, backgroundPaint);

        if (selected && showDraggableArrow) {
            // The strip starts a quarter of colorViewSize in from the right: with a measured width
            // of 144 px and a colorViewSize of 48 px it spans x 132 to 144 minus the border, and
            // the arrow covers the middle third of the height.
            canvas.drawRect(new RectF((getMeasuredWidth() - (int) getResources().getDimension(R.dimen.colorViewSize) / 4), borderWidth, getMeasuredWidth() - borderWidth, canvas.getHeight() - borderWidth), arrowShadowPaint);

            Drawable drawable = getResources().getDrawable(R.drawable.colour_view_draggable_arrow);
            drawable.setBounds(getMeasuredWidth() - (int) getResources().getDimension(R.dimen.colorViewSize) / 4, canvas.getHeight() / 3, getMeasuredWidth() - borderWidth, canvas.getHeight() / 3 * 2);
            drawable.draw(canvas);
        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only the width is multiplied: a 48 px width spec with a multiplier of 3 measures 144 px,
        // while the height is taken from its spec unchanged.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec) * lengthMultiplier, MeasureSpec.getSize(heightMeasureSpec));
    }

    public float getHue() {
        return hue;
    }

    public float getBrightness() {
        return brightness;
    }

    public float getSaturation() {
        return saturation;
    }

    public int getTemperature() {
        return temperature;
    }

    public int getColour() {
        return colour;
    }

    public int getLengthMultiplier() {
        return lengthMultiplier;
    }

    public void setShowDraggableArrow(boolean newShowDraggableArrowValue) {
        this.showDraggableArrow = newShowDraggableArrowValue;
    }

    /**
     * Floats are compared with ==, so values must match exactly, and colour alone is not enough:
     * two views with the same colour but different temperatures are unequal.
     */
    public boolean compare(ColourView otherColourView) {
        boolean colourValue = (this.getColour() == otherColourView.getColour());
        boolean temperatureValue = (this.getTemperature() == otherColourView.getTemperature());
        boolean saturationValue = (this.getSaturation() == otherColourView.getSaturation());
        boolean brightnessValue = (this.getBrightness() == otherColourView.getBrightness());
        boolean hueValue = (this.getHue() == otherColourView.getHue());
        return (colourValue && temperatureValue && saturationValue && brightnessValue && hueValue);
    }

    @Override
    public void setSelected(boolean selected) {
        // Stored before invalidate so that onDraw decides on the drag strip using the new state.
        this.selected = selected;
        if (selected) {
            setBackgroundResource(R.drawable.color_rectangle_selected);
        } else {
            setBackgroundResource(R.drawable.color_rectangle);
        }
        super.setSelected(selected);
        invalidate();
    }

    private void initialize() {
        padding = (int) getResources().getDimension(R.dimen.colorViewPadding);
        borderWidth = Helpers.INSTANCE.dpToPx(3);
        borderPaint = new Paint();
        borderPaint.setStyle(Paint.Style.FILL);
        borderPaint.setColor(getResources().getColor(R.color.white));

        backgroundPaint = new Paint();
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setColor(colour);

        arrowShadowPaint = new Paint();
        backgroundPaint.setStyle(Paint.Style.FILL);
        arrowShadowPaint.setColor(getResources().getColor(R.color.blackSemiTransparent));

        lengthMultiplier = 1;
        selected = false;
        showDraggableArrow = false;
        // Each constructor gives the view square colorViewSize layout params with a
        // colorViewPadding top margin.
        layoutParams = new LinearLayout.LayoutParams((int) getResources().getDimension(R.dimen.colorViewSize), (int) getResources().getDimension(R.dimen.colorViewSize));
        layoutParams.setMargins(0, (int) getResources().getDimension(R.dimen.colorViewPadding), 0, 0);
        setLayoutParams(layoutParams);
        setBackgroundResource(R.drawable.color_rectangle);
        // setElevation takes pixels, so this is 8 px rather than 8 dp.
        setElevation(8);

    }
}
