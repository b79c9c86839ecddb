package me.jalnerel.jalnerel.customui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.CompoundButton;

/**
 * Checkable rounded button. Its text can be swapped for a drawable with setDrawable.
 */
public class PillButton extends CompoundButton {

	/**
	 * 1 is the plain pill; subclasses set 0 before calling initialize.
	 */
	protected int mButtonType = 1;

	public PillButton(Context context) { this(context, null); }

	public PillButton(Context context, AttributeSet attrs) { this(context, attrs, 0); }

	public PillButton(Context context, AttributeSet attrs, int defStyleAttr) { this(context, attrs, defStyleAttr, 0); }

	public PillButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.layout_height});
		try {
			initialize(a.getLayoutDimension(0, -1));
		} finally {
			a.recycle();
		}
	}

	protected void initialize(int heightInPx) {
		setAllCaps(false);
		setGravity(Gravity.CENTER);
		// A background from the layout or the caller wins over the default pill.
		if (mButtonType != 0 && getBackground() == null) {
			setBackground(heightInPx);
		}
	}

	protected void setBackground(int heightInPx) {
		float radius = heightInPx > 0 ? heightInPx / 2.0f : 1000.0f;
		GradientDrawable checked = new GradientDrawable();
		checked.setCornerRadius(radius);
		checked.setStroke(2, getCurrentTextColor());
		// The checked pill is filled with a faint tint of the text colour.
		checked.setColor((getCurrentTextColor() & 0x00FFFFFF) | 0x40000000);
		GradientDrawable unchecked = new GradientDrawable();
		unchecked.setCornerRadius(radius);
		unchecked.setStroke(2, getCurrentTextColor());
		StateListDrawable pill = new StateListDrawable();
		pill.addState(new int[]{android.R.attr.state_checked}, checked);
		pill.addState(new int[0], unchecked);
		setBackground(pill);
	}

	/**
	 * Shows the image instead of the text.
	 */
	public void setDrawable(int resId) {
		setText(null);
		setCompoundDrawablesWithIntrinsicBounds(0, resId, 0, 0);
	}
}
