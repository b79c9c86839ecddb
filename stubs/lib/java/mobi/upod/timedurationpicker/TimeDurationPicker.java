// Stand-in for mobi.upod:time-duration-picker TimeDurationPicker (not served by any registry): a duration display over a
// number pad. Digits are typed in from the right as on a microwave ("1","3","0" gives 1m 30s); backspace removes the
// last digit, a long press on it clears.
package mobi.upod.timedurationpicker;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TimeDurationPicker extends LinearLayout {
    public static final int HH_MM_SS = 0;
    public static final int HH_MM = 1;
    public static final int MM_SS = 2;

    private final TextView display;
    private final StringBuilder digits = new StringBuilder();
    private int timeUnits = HH_MM_SS;

    public TimeDurationPicker(Context context) {
        this(context, null);
    }

    public TimeDurationPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        display = new TextView(context);
        display.setGravity(Gravity.CENTER);
        display.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
        addView(display, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        GridLayout pad = new GridLayout(context);
        pad.setColumnCount(3);
        String[] keys = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "00", "0", "\u232B"};
        for (String key : keys) {
            Button button = new Button(context);
            button.setText(key);
            if (key.equals("\u232B")) {
                button.setOnClickListener(v -> { if (digits.length() > 0) digits.setLength(digits.length() - 1); updateDisplay(); });
                button.setOnLongClickListener(v -> { digits.setLength(0); updateDisplay(); return true; });
            } else {
                button.setOnClickListener(v -> { for (char c : key.toCharArray()) typeDigit(c); updateDisplay(); });
            }
            GridLayout.LayoutParams params = new GridLayout.LayoutParams(GridLayout.spec(GridLayout.UNDEFINED, 1f), GridLayout.spec(GridLayout.UNDEFINED, 1f));
            params.width = 0;
            pad.addView(button, params);
        }
        addView(pad, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        updateDisplay();
    }

    public void setTimeUnits(int timeUnits) {
        this.timeUnits = timeUnits;
        if (digits.length() > maxDigits()) digits.delete(0, digits.length() - maxDigits());
        updateDisplay();
    }

    public void setDuration(long millis) {
        long h = Math.min(99, TimeDurationUtil.hoursOf(millis)), m = TimeDurationUtil.minutesInHourOf(millis), s = TimeDurationUtil.secondsInMinuteOf(millis);
        if (timeUnits == MM_SS) { m = Math.min(99, millis / 60_000L); }
        String text = timeUnits == HH_MM ? String.format("%02d%02d", h, m)
                : timeUnits == MM_SS ? String.format("%02d%02d", m, s) : String.format("%02d%02d%02d", h, m, s);
        digits.setLength(0);
        digits.append(text.replaceFirst("^0+", ""));
        updateDisplay();
    }

    /** The entered duration in milliseconds; fields over 59 carry over (90 s = 1 m 30 s). */
    public long getDuration() {
        int[] f = fields();
        long seconds = timeUnits == HH_MM ? (f[0] * 60L + f[1]) * 60 : timeUnits == MM_SS ? f[0] * 60L + f[1] : (f[0] * 60L + f[1]) * 60 + f[2];
        return seconds * 1000;
    }

    private void typeDigit(char c) {
        if (digits.length() == 0 && c == '0') return;
        if (digits.length() < maxDigits()) digits.append(c);
    }

    private int maxDigits() {
        return timeUnits == HH_MM_SS ? 6 : 4;
    }

    private int[] fields() {
        int count = timeUnits == HH_MM_SS ? 3 : 2;
        StringBuilder padded = new StringBuilder(digits);
        while (padded.length() < count * 2) padded.insert(0, '0');
        int[] f = new int[count];
        for (int i = 0; i < count; i++) f[i] = Integer.parseInt(padded.substring(i * 2, i * 2 + 2));
        return f;
    }

    private void updateDisplay() {
        int[] f = fields();
        String[] units = timeUnits == HH_MM ? new String[]{"h", "m"} : timeUnits == MM_SS ? new String[]{"m", "s"} : new String[]{"h", "m", "s"};
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < f.length; i++) text.append(i > 0 ? " " : "").append(String.format("%02d", f[i])).append(units[i]);
        display.setText(text);
    }
}
