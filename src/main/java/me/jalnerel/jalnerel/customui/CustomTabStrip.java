/*
 * Builds a row of tabs, each an inflated view with a text label and an underline, and reports the
 * tab the user taps to a delegate. setTabs must run before the methods that index the per-tab
 * arrays. It clears the containers, inflates one view per title into either a fixed-width row or a
 * horizontally scrolling one, and selects tab 0 without a callback. setCurrentTab restyles every
 * tab and, while the strip is enabled, notifies the delegate. The delegate is held through a
 * WeakReference, so the strip does not keep it alive. setIsEnabled grays the whole strip through a
 * hardware layer, and small badge views can be placed over individual tabs.
 */
package me.jalnerel.jalnerel.customui;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.lang.ref.WeakReference;
import java.util.Locale;

import me.jalnerel.jalnerel.JalnerelApplication;
import me.jalnerel.jalnerel.R;

public class CustomTabStrip extends RelativeLayout {

    /**
     * When this is false, setCurrentTab still restyles the tabs but skips the delegate callback.
     */
    private boolean isEnabled = true;
    /**
     * This chooses which container setTabs fills. It is set only by the four-argument int[]
     * overload and then persists for later setTabs calls.
     */
    private boolean scrollable = false;
    private RelativeLayout staticTabs;
    private HorizontalScrollView scrollableTabs;
    private LinearLayout tabButtonsLayoutScrollable;
    private LinearLayout tabButtonsLayout;
    private LinearLayout underlineLayout;

    /**
     * These three arrays are reallocated by every setTabs call, with one slot per tab. Badge slots
     * start null and are filled lazily by setNotificationBadge.
     */
    private TextView[] tabTextViewArray;
    private View[] underlinesArray;
    private View[] notificationBadgeArray;
    private Paint grayscalePaint;
    private int currentTab;
    private int numberOfTabs;
    private int tabViewLayoutId;
    private int underlineColorInt;

    private WeakReference<CustomTabStripDelegate> delegate;

    public CustomTabStrip(Context context) {
        this(context, null);
    }

    public CustomTabStrip(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomTabStrip(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context, attrs, defStyle);
    }

    private void initialize(Context context, AttributeSet attrs, int defStyle) {
        inflate(getContext(), R.layout.component_custom_tab_strip, this);
        staticTabs = findViewById(R.id.staticTabs);
        scrollableTabs = findViewById(R.id.scrollableTabs);
        tabButtonsLayoutScrollable = findViewById(R.id.tabButtonsLayoutScrollable);
        tabButtonsLayout = findViewById(R.id.tabButtonsLayout);
        underlineLayout = findViewById(R.id.underlineLayout);
        // Attribute index 0 selects the per-tab layout and index 1 the underline color. Each falls
        // back to a default resource when absent. The TypedArray is recycled in finally, even if a
        // lookup throws.
        TypedArray attr = context.obtainStyledAttributes(attrs, R.styleable.CustomTabStrip, 0, 0);
        try {
            tabViewLayoutId = attr.getResourceId(0, R.layout.component_custom_tab_normal);
            underlineColorInt = ContextCompat.getColor(context, attr.getResourceId(1, R.color.jalnerelGreen));
        } finally {
            attr.recycle();
        }
    }

    public void setTabs(String[] titleStrings, final String[] firebaseEventTabNameArray, final String firebaseEventLabel, CustomTabStripDelegate strongDelegate) {
        numberOfTabs = titleStrings.length;
        // Only a weak reference is kept. Once the caller's delegate is garbage collected, tab taps
        // still restyle the tabs but notify nobody.
        delegate = new WeakReference<>(strongDelegate);

        // Clearing both containers lets setTabs be called again, for example after switching
        // between scrollable and static mode, without leaving stale tabs behind.
        tabButtonsLayout.removeAllViews();
        tabButtonsLayoutScrollable.removeAllViews();
        underlineLayout.removeAllViews();

        tabTextViewArray = new TextView[numberOfTabs];
        underlinesArray = new View[numberOfTabs];
        notificationBadgeArray = new View[numberOfTabs];

        for (int i = 0; i < numberOfTabs; i++) {
            final int finalIndex = i;
            View inflatedLayout = inflate(getContext(), tabViewLayoutId, null);

            TextView inflatedTextView = inflatedLayout.findViewById(R.id.tabText);
            inflatedTextView.setText(titleStrings[i]);

            // In the static row, zero width with weight 1 gives every tab an equal share; three
            // tabs on a 900px strip get 300px each. In scrollable mode, each tab wraps its padded
            // text, and the container's weight sum is set to the tab count below.
            if (!scrollable) {
                inflatedLayout.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
            } else {
                int paddingPx = getResources().getDimensionPixelOffset(R.dimen.dashboardTabSpacePadding);
                inflatedTextView.setPadding(paddingPx, 0, paddingPx, 0);
                inflatedLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1));
            }
            tabTextViewArray[i] = inflatedTextView;

            View inflatedUnderline = inflatedLayout.findViewById(R.id.tabUnderline);
            inflatedUnderline.setBackgroundColor(underlineColorInt);
            underlinesArray[finalIndex] = inflatedUnderline;

            inflatedLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The analytics event is sent only when a label was given, and its action is
                    // the tab's name plus "_tab_selected".
                    if (firebaseEventLabel != null) {
                        JalnerelApplication.mLoggingInstance.sendFirebaseEvent(firebaseEventLabel, String.format("%s_tab_selected", firebaseEventTabNameArray[finalIndex]));
                    }
                    setCurrentTab(finalIndex, true);
                }
            });
            LinearLayout targetLayout = scrollable ? tabButtonsLayoutScrollable : tabButtonsLayout;
            targetLayout.addView(inflatedLayout);
        }

        if (scrollable) {
            tabButtonsLayoutScrollable.setWeightSum(numberOfTabs);
            scrollableTabs.setVisibility(VISIBLE);
            staticTabs.setVisibility(INVISIBLE);
        } else {
            scrollableTabs.setVisibility(INVISIBLE);
            staticTabs.setVisibility(VISIBLE);
        }

        //initial state
        setCurrentTab(0, false);

        //standardize grayscale state
        grayscalePaint = new Paint();
        // A saturation of 0 removes all color. setIsEnabled(false) applies this paint, so it uses
        // whichever paint the latest setTabs call created.
        ColorMatrix colorMatrix = new ColorMatrix();
        colorMatrix.setSaturation(0);
        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(colorMatrix);
        grayscalePaint.setColorFilter(filter);
    }

    public void setTabs(int[] stringId, final String firebaseEventLabel, CustomTabStripDelegate delegate) {
        numberOfTabs = stringId.length;
        String[] titleStrings = new String[numberOfTabs];
        String[] firebaseEventTabNameArray = new String[numberOfTabs];
        // Titles come from the string resources, and event names come from the resource entry
        // names uppercased with Locale.CANADA. An entry named tab_home becomes TAB_HOME, which
        // logs TAB_HOME_tab_selected.
        Context context = JalnerelApplication.getContext().get();
        Resources resources = context.getResources();
        for (int i = 0; i < numberOfTabs; i++) {
            titleStrings[i] = context.getString(stringId[i]);
            firebaseEventTabNameArray[i] = resources.getResourceEntryName(stringId[i]).toUpperCase(Locale.CANADA);
        }
        setTabs(titleStrings, firebaseEventTabNameArray, firebaseEventLabel, delegate);
    }

    public void setTabs(int[] stringId, final String firebaseEventLabel, CustomTabStripDelegate delegate, boolean scrollable) {
        // The flag is stored before delegating, so the setTabs chain builds the tabs in the
        // requested mode.
        this.scrollable = scrollable;
        setTabs(stringId, firebaseEventLabel, delegate);
    }

    public void setCurrentTab(int position, boolean withDelegate) {
        // Every tab is restyled on each call. The selected tab gets a visible underline, the
        // active color and bold text, and the rest go back to normal weight with a hidden
        // underline.
        currentTab = position;
        for (int i = 0; i < numberOfTabs; i++) {
            if (i == position) {
                underlinesArray[i].setVisibility(VISIBLE);
                tabTextViewArray[i].setTextColor(getResources().getColor(R.color.activeTabColor));
                tabTextViewArray[i].setTypeface(tabTextViewArray[i].getTypeface(), Typeface.BOLD);
            } else {
                underlinesArray[i].setVisibility(INVISIBLE);
                tabTextViewArray[i].setTextColor(getResources().getColor(R.color.inactiveTabColor));
                tabTextViewArray[i].setTypeface(Typeface.create(tabTextViewArray[i].getTypeface(), Typeface.NORMAL));
            }
        }

        if (!isEnabled) {
            return;
        }

        // A callback needs withDelegate true, an enabled strip and a delegate that has not been
        // collected.
        if (withDelegate && delegate.get() != null) {
            delegate.get().tabSelectedAtIndex(position);
        }
    }

    public void setIsEnabled(boolean isEnabled) {
        if (this.isEnabled != isEnabled) {
            this.isEnabled = isEnabled;
        }

        // The layer type is updated on every call, even when the flag is unchanged. Enabling
        // removes the layer, and disabling renders the strip through the grayscale paint.
        if (isEnabled) {
            this.setLayerType(View.LAYER_TYPE_NONE, null);
        } else {
            this.setLayerType(View.LAYER_TYPE_HARDWARE, grayscalePaint);
        }
    }

    public void setTabText(String tabText, int tabIndex) {
        // The call is ignored before setTabs has run or when the index is past the last tab.
        if ((tabTextViewArray != null) && (tabIndex < tabTextViewArray.length)) {
            tabTextViewArray[tabIndex].setText(tabText);
        }
    }

    public int getCurrentTab() {
        return currentTab;
    }

    public void setNotificationBadge(int tabIndex) {

        // The first call for a tab creates a 30x30 badge view and adds it to this layout. Later
        // calls only make it visible again, so its position is fixed from the width at creation.
        if (notificationBadgeArray[tabIndex] == null) {
            int width = getWidth();
            // For example, with a width of 1080 and 3 tabs, the badge for index 1 gets a left
            // margin of (360 * 2) - 220 = 500.
            int margin =((width / numberOfTabs) * (tabIndex + 1)) - 220;
            notificationBadgeArray[tabIndex] = new View(getContext());
            notificationBadgeArray[tabIndex].setBackground(getContext().getDrawable(R.drawable.tab_indicator_selected_green));

            addView(notificationBadgeArray[tabIndex]);

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(30, 30);
            layoutParams.setMargins(margin, 20, 0, 0);
            notificationBadgeArray[tabIndex].setLayoutParams(layoutParams);

        } else {
            if (notificationBadgeArray[tabIndex].getVisibility() != VISIBLE) {
                notificationBadgeArray[tabIndex].setVisibility(VISIBLE);
            }
        }
    }

    public void removeNotificationBadge(int tabIndex) {
        // GONE hides the badge but keeps it in the array, so the next setNotificationBadge call
        // can reuse it.
        if (notificationBadgeArray[tabIndex] != null) {
            notificationBadgeArray[tabIndex].setVisibility(GONE);
        }
    }

    public interface CustomTabStripDelegate {
        void tabSelectedAtIndex(int index);
    }
}
