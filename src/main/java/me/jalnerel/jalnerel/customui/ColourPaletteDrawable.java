/*
 * Paints a list of colours across the canvas. By default they are equal vertical slices with a
 * black outline; when smarterPartner is set they become one diagonal gradient, or a single colour
 * filled and outlined. The list is held by reference and read on every draw, so setColoursArray,
 * or changes to the caller's list, show up at the next draw, and smarterPartner is likewise read
 * at draw time.
 */
package me.jalnerel.jalnerel.customui;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.util.List;

import me.jalnerel.jalnerel.JalnerelLog;

public class ColourPaletteDrawable extends Drawable {
    private static final String TAG = "ColourPaletteDrawable";

    private Paint paint;
    private List<Integer> coloursArray;
    public boolean smarterPartner;

    public ColourPaletteDrawable(List<Integer> colours) {
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        coloursArray = colours;
        smarterPartner = false;
    }

    @Override
    public void draw(Canvas canvas) {
        if (coloursArray.size() > 0) {
            // Slice width is the canvas width divided by the colour count, rounded down, and half
            // the leftover pixels become the starting offset: with a 103 px canvas and 4 colours,
            // width is 25 and offset is (103 - 100) / 2 = 1.5, truncated to 1.
            int width = (int) (canvas.getWidth() / ((float) coloursArray.size()));
            int offset = (int) ((canvas.getWidth() - ((float) coloursArray.size()) * width) / 2F);
            // More colours than pixels (for example 200 colours on 150 px) gives a width of 0, so
            // only an error is logged and nothing is drawn.
            if (width < 1) {
                Log.e(TAG, "Error: Not enough width");
            } else {
                JalnerelLog.d(TAG, "For smarter partner: " + smarterPartner);
                if (smarterPartner) {
                    if (coloursArray.size() > 1) {
                        // The gradient runs from the top-left to the bottom-right corner with
                        // colours evenly spaced, since positions are null; it is painted by the
                        // full-canvas rect after this branch.
                        LinearGradient gradient = new LinearGradient(0, 0, canvas.getWidth(), canvas.getHeight(),
                                coloursArray.stream().mapToInt(c -> c).toArray(),
                                null, Shader.TileMode.CLAMP);
                        paint.setShader(gradient);
                    } else {
                        paint.setColor(coloursArray.get(0));
                        canvas.drawRect(0, 0, width + offset, canvas.getHeight(), paint);
                        paint.setStrokeWidth(5);
                        paint.setColor(Color.BLACK);
                        paint.setStyle(Paint.Style.STROKE);
                    }
                } else {
                    // Continuing the example, the slices cover 0-26, 26-51 and 51-76, and the last
                    // covers 76-103, so the first slice takes the leading offset and the last
                    // stretches to the right edge to absorb rounding.
                    for (int i = 0; i < coloursArray.size(); i++) {
                        paint.setColor(coloursArray.get(i));
                        if (i == 0) {
                            // Draw first slice.
                            canvas.drawRect(0, 0, (width + offset), canvas.getHeight(), paint);
                        } else if (i == coloursArray.size() - 1) {
                        /*
                        Extends last col.
                         */
                            canvas.drawRect(offset, 0, canvas.getWidth(), canvas.getHeight(), paint);
                        } else {
                        /*
                        For in between slices, b4 the last.
                         */
                            canvas.drawRect(offset, 0, width + offset, canvas.getHeight(), paint);
                        }
                        offset += width;
                    }
                    paint.setStrokeWidth(5);
                    paint.setColor(Color.BLACK);
                    paint.setStyle(Paint.Style.STROKE);
                }
                // After the gradient branch the paint is still FILL with the shader, so this fills
                // the whole canvas; otherwise the paint is a 5 px black STROKE and this draws the
                // outline.
                canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), paint);
                // The paint is reused across draws, so style and shader are reset here; otherwise
                // the next draw would start in STROKE mode or with a stale gradient.
                paint.setStyle(Paint.Style.FILL);
                paint.setShader(null);
            }
        }
    }

    @Override
    public void setAlpha(int i) {

    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {

    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    public List<Integer> getColoursArray() {
        return coloursArray;
    }

    /**
     * Stores the caller's list itself; the new colours appear the next time draw runs, as this
     * method does not request a redraw.
     */
    public void setColoursArray(List<Integer> colours) {
        this.coloursArray = colours;
    }
}
