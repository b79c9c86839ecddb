/*
 * A square checkable button: its width is forced to match the height read from layout_height, and
 * its background is a state-list drawable from CircleToggleButtonDrawable, chosen by that height
 * and by whether night mode is active.
 */
package me.jalnerel.jalnerel.customui;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.core.content.ContextCompat;

import me.jalnerel.jalnerel.R;

/**
 * Toggle button whose width matches its height, drawn with a {@link CircleToggleButtonDrawable}.
 */
public class CircleToggleButton extends PillButton {

	public CircleToggleButton(Context context) { this(context, null); }

	public CircleToggleButton(Context context, AttributeSet attrs) {
		super(context, attrs, 0);
	}

	public CircleToggleButton(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr, 0);
	}

	public CircleToggleButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		// Only this four-argument constructor reads layout_height; getDimensionPixelSize returns
		// -1 when the attribute is absent.
		TypedArray a = context.obtainStyledAttributes(attrs, new int []{android.R.attr.layout_height});
		try {
			initialize(a.getDimensionPixelSize(0, -1));
		} finally {
			a.recycle();
		}
	}

	@Override
	protected void initialize(int heightInPx) {
		mButtonType = 0;
		super.initialize(heightInPx);
		setGravity(Gravity.CENTER);
		setTextAlignment(TEXT_ALIGNMENT_GRAVITY);
		setBackground(heightInPx);
		setTextColor(ContextCompat.getColorStateList(getContext(), R.color.button_text_selector));
	}

	@Override
	protected void setBackground(int heightInPx) {
		// Width equals height, so a 120 px height gives a 120 x 120 button; night mode counts as
		// on when the uiMode night bits equal UI_MODE_NIGHT_YES.
		setWidth(heightInPx);
		setBackground(CircleToggleButtonDrawable.getInstance(heightInPx, ((getContext().getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES)));
	}
}
