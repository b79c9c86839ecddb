/*
 * Slides a row's top child sideways with a ViewDragHelper to uncover the child beneath it, and
 * reports the motion to a listener. Calls to open and close go through moveTo, which either
 * animates the cell with the helper or jumps it to its end position. Drags go through the helper
 * callback, which keeps the cell between 0 and the open offset and chooses the end on release. The
 * opened flag is shared by both paths and by onLayout, which puts the actions at the end edge and
 * moves an open cell aside again after each layout.
 */
package me.jalnerel.jalnerel.customui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.core.view.ViewCompat;
import androidx.customview.widget.ViewDragHelper;

/**
 * Row that slides its last child (the cell) sideways to uncover its first child (the action
 * buttons, laid out at the end edge). Open means the cell is moved aside by the width of the
 * actions.
 */
public class SwipeLayout extends FrameLayout {

    public interface SwipeListener {
        void onStartOpen(SwipeLayout layout);
        void onOpen(SwipeLayout layout);
        void onStartClose(SwipeLayout layout);
        void onClose(SwipeLayout layout);
        void onSlide(SwipeLayout layout, float slideOffset);
    }

    private final ViewDragHelper dragHelper;
    private SwipeListener swipeListener;
    private boolean lockDrag = false;
    /**
     * Set as soon as an end is chosen, before any animation finishes; read by layout, drags and
     * the settle callback.
     */
    private boolean opened = false;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        dragHelper = ViewDragHelper.create(this, 1.0f, new DragCallback());
    }

    public void setSwipeListener(SwipeListener swipeListener) {
        this.swipeListener = swipeListener;
    }

    public void setLockDrag(boolean lock) {
        lockDrag = lock;
    }

    public boolean isDragLocked() {
        return lockDrag;
    }

    public boolean isOpened() {
        return opened;
    }

    public boolean isClosed() {
        return !opened;
    }

    public void open(boolean animated) {
        moveTo(true, animated);
    }

    public void close(boolean animated) {
        moveTo(false, animated);
    }

    private View cell() {
        // The cell is the last child only when there are at least two children; with one child
        // nothing slides.
        return getChildCount() > 1 ? getChildAt(getChildCount() - 1) : null;
    }

    /**
     * The cell's left edge when open: to the left by the actions' width, or right for RTL.
     */
    private int openLeft() {
        int width = getChildCount() > 1 ? getChildAt(0).getWidth() : 0;
        // With actions 120 px wide, the open left is -120 in left-to-right layouts and 120 in RTL;
        // with no actions it is 0.
        return ViewCompat.getLayoutDirection(this) == ViewCompat.LAYOUT_DIRECTION_RTL ? width : -width;
    }

    /**
     * The start callback fires only when the state changes, so repeating open or close stays
     * quiet.
     */
    private void setOpened(boolean open) {
        if (open != opened) {
            opened = open;
            if (swipeListener != null) {
                if (open) swipeListener.onStartOpen(this); else swipeListener.onStartClose(this);
            }
        }
    }

    /**
     * An animated move tells the listener; a move without animation (as when a recycled row is
     * bound) is silent.
     */
    private void moveTo(boolean open, boolean animated) {
        View cell = cell();
        int left = open ? openLeft() : 0;
        // Animation needs a cell that has been laid out; otherwise the cell is offset at once.
        if (animated && cell != null && isLaidOut()) {
            setOpened(open);
            if (dragHelper.smoothSlideViewTo(cell, left, cell.getTop())) {
                ViewCompat.postInvalidateOnAnimation(this);
            } else {
                // smoothSlideViewTo returns false when the cell is already there, so the settled
                // callback is sent at once.
                notifySettled();
            }
        } else {
            dragHelper.abort();
            opened = open;
            // Offsetting by the difference puts the left edge on the target: going from 0 to -120
            // moves the cell by -120.
            if (cell != null) cell.offsetLeftAndRight(left - cell.getLeft());
        }
    }

    private void notifySettled() {
        if (swipeListener != null) {
            if (opened) swipeListener.onOpen(this); else swipeListener.onClose(this);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        View cell = cell();
        if (cell != null) {
            // The actions sit at the end edge, under the cell.
            View actions = getChildAt(0);
            boolean rtl = ViewCompat.getLayoutDirection(this) == ViewCompat.LAYOUT_DIRECTION_RTL;
            int actionsLeft = rtl ? getPaddingLeft() : getWidth() - getPaddingRight() - actions.getMeasuredWidth();
            actions.layout(actionsLeft, actions.getTop(), actionsLeft + actions.getMeasuredWidth(), actions.getBottom());
        }
        // A new layout puts the cell back at its start, so an open row is moved aside again.
        if (cell != null && opened) {
            cell.offsetLeftAndRight(openLeft());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While locked, touches go to the children; otherwise the helper takes the stream once a
        // drag begins.
        return !lockDrag && dragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (lockDrag) {
            return super.onTouchEvent(event);
        }
        dragHelper.processTouchEvent(event);
        // FrameLayout still sees the event, and returning true keeps the gesture's later events
        // coming here.
        super.onTouchEvent(event);
        return true;
    }

    @Override
    public void computeScroll() {
        if (dragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    private class DragCallback extends ViewDragHelper.Callback {

        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            return !lockDrag && child == cell();
        }

        @Override
        public void onViewCaptured(View capturedChild, int activePointerId) {
            // Once the cell is grabbed, parents such as a scrolling list cannot take over the
            // gesture.
            getParent().requestDisallowInterceptTouchEvent(true);
            if (swipeListener != null) {
                // Grabbing an open cell counts as starting to close, and grabbing a closed one as
                // starting to open.
                if (opened) swipeListener.onStartClose(SwipeLayout.this); else swipeListener.onStartOpen(SwipeLayout.this);
            }
        }

        @Override
        public int getViewHorizontalDragRange(View child) {
            return Math.abs(openLeft());
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            int openLeft = openLeft();
            // Keeps left between 0 and the open offset whatever its sign: with openLeft -120, a
            // left of -200 becomes -120 and 30 becomes 0.
            return Math.max(Math.min(0, openLeft), Math.min(Math.max(0, openLeft), left));
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            return child.getTop();
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            int openLeft = openLeft();
            if (swipeListener != null && openLeft != 0) {
                // The offset runs from 0 closed to 1 open: left -60 over openLeft -120 gives 0.5.
                swipeListener.onSlide(SwipeLayout.this, (float) left / openLeft);
            }
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            int openLeft = openLeft();
            // A fling towards the open side opens; otherwise the nearer end wins.
            boolean open = Math.abs(xvel) > dragHelper.getMinVelocity()
                    ? Math.signum(xvel) == Math.signum(openLeft)
                    : Math.abs(releasedChild.getLeft()) > Math.abs(openLeft) / 2;
            // Set before settling so notifySettled reports the end the cell is heading to.
            opened = open;
            dragHelper.settleCapturedViewAt(open ? openLeft : 0, releasedChild.getTop());
            ViewCompat.postInvalidateOnAnimation(SwipeLayout.this);
        }

        @Override
        public void onViewDragStateChanged(int state) {
            if (state == ViewDragHelper.STATE_IDLE) {
                // The helper goes idle after both drags and animated moves, so onOpen or onClose
                // comes once each has settled.
                notifySettled();
            }
        }
    }
}
