package me.jalnerel.jalnerel.customui;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.SparseArray;

import androidx.core.content.ContextCompat;

import javax.annotation.Nonnegative;

import me.jalnerel.jalnerel.Helpers;
import me.jalnerel.jalnerel.JalnerelApplication;
import me.jalnerel.jalnerel.R;

/**
 * Utility class for creating and caching instances of Jalnerel toggle button drawables.
 */
public class CircleToggleButtonDrawable {
    /**
     * Static caches keyed by pixel height, one for each night mode flag. Entries are never removed
     * and keep the colours resolved when they were first built.
     */
    private static SparseArray<StateListDrawable> cache = new SparseArray<>();
    private static SparseArray<StateListDrawable> cacheNightMode = new SparseArray<>();

    private CircleToggleButtonDrawable() { }

    /**
     * Returns a toggle button drawable for the given height and mode.
     * @param heightInPx Pixels height of button.
     * @param nightMode Whether the night mode cache is used.
     * @return A new copy of the cached drawable, creating and caching it first if none exists for these values.
     */
    public static Drawable getInstance(@Nonnegative int heightInPx, boolean nightMode) {
        // Both states use an 8dp corner radius. Only the unchecked state has the 1dp outline and a
        // fixed size.
        if (((nightMode) && (cacheNightMode.get(heightInPx) == null)) || ((!nightMode) && (cache.get(heightInPx) == null))) {
            GradientDrawable previous = new GradientDrawable();
            previous.setShape(GradientDrawable.RECTANGLE);
            previous.setSize(heightInPx, heightInPx);
            previous.setCornerRadius(Helpers.INSTANCE.dpToPx(8));
            previous.setStroke(Helpers.INSTANCE.dpToPx(1), ContextCompat.getColor(JalnerelApplication.getContext().get(), R.color.toggleButtonColour));
            previous.setColor(ContextCompat.getColor(JalnerelApplication.getContext().get(), R.color.backgroundColorCellLight));

            GradientDrawable current = new GradientDrawable();
            current.setShape(GradientDrawable.RECTANGLE);
            current.setCornerRadius(Helpers.INSTANCE.dpToPx(8));
            current.setColor(ContextCompat.getColor(JalnerelApplication.getContext().get(), R.color.toggleButtonColour));

            StateListDrawable out = new StateListDrawable();
            out.addState(new int[] {android.R.attr.state_checked}, current);
            // The empty state set matches every state, so it must be added after the checked
            // state.
            out.addState(new int[0], previous);
            if (nightMode) {
                cacheNightMode.put(heightInPx, out);
            } else {
                cache.put(heightInPx, out);
            }
        }
        if (nightMode) {
            // newDrawable gives each caller its own drawable that shares the cached constant
            // state, so one button's bounds don't move another's.
            return cacheNightMode.get(heightInPx).getConstantState().newDrawable();
        } else {
            return cache.get(heightInPx).getConstantState().newDrawable();
        }
    }
}
