package me.jalnerel.jalnerel.customui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.Arrays;

/**
 * I am a custom view pager that disables user scrolling and allows for a bespoke 'tabPressed'
 * callback to be implemented.
 *
 */
public class MainViewTabPager extends ViewPager {

    private boolean isPagingEnabled = true;
    private TabPagerListener tabPagerListener;
    private boolean[] isValidated;
    private boolean canSelectTabs = true;


    public MainViewTabPager(Context context) {
        super(context);
    }

    public MainViewTabPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TabPagerListener getTabPagerListener() {
        return tabPagerListener;
    }

    public void setTabPagerListener(TabPagerListener tabPagerListener) {
        this.tabPagerListener = tabPagerListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // With paging disabled, false is returned, so swipes never change pages and touches go to
        // the children.
        return this.isPagingEnabled && super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return this.isPagingEnabled && super.onInterceptTouchEvent(ev);
    }

    /**
     * With tab selection off, only indices marked validated can be shown. tabPressed fires in
     * every case, even when the page doesn't change.
     */
    @Override
    public void setCurrentItem(int item) {
        if (canSelectTabs) {
            super.setCurrentItem(item);
        } else if (isValidated != null && item < isValidated.length && item > -1) {
            if (isValidated[item]) {
                super.setCurrentItem(item);
            }
        }
        if (this.tabPagerListener != null) {
            this.tabPagerListener.tabPressed(item);
        }
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        super.setAdapter(adapter);
        createValidatedArray(-1);
    }


    public void setPagingEnabled(boolean enabled) {
        this.isPagingEnabled = enabled;
    }

    /**
     * Needs an adapter. Marks positions 0 to position as validated and disables paging. With
     * position 2 and 5 pages, indices 0-2 become true; -1 marks none.
     */
    public void createValidatedArray(int position) {
        int size = getAdapter().getCount();
        boolean[] array = new boolean[size];
        Arrays.fill(array, 0, Math.min(position + 1, size), true);
        isValidated = array;
        setPagingEnabled(false);
    }

    /**
     * Position must lie within the current array, which exists only after setAdapter or
     * createValidatedArray.
     */
    public void setValidated(int position, boolean validate) {
        isValidated[position] = validate;
    }

    public interface TabPagerListener {

        void tabPressed(int position);

    }

    public void setCanSelectTabs(boolean canSelectTabs) {
        this.canSelectTabs = canSelectTabs;
    }
}
