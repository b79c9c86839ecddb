/*
 * RecyclerView row whose root view must be a SwipeLayout, because the constructor casts it.
 * Tapping the row toggles the swipe open or closed. The edit and settings buttons report to the
 * delegate and then close the row. Swipe callbacks are forwarded to the delegate: starting to open
 * maps to effectBeganSwipe, fully open to effectFinishSwipe, and starting to close to
 * effectFinishedClose. Completed closes and slide progress are ignored. A null delegate is
 * allowed, since every call to it is checked first.
 */
package me.jalnerel.jalnerel.customui;

import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import me.jalnerel.jalnerel.R;

public class CircadianCell extends RecyclerView.ViewHolder implements SwipeLayout.SwipeListener{

    public SwipeLayout swipeLayout;
    private View editButton;
    private View settingButton;
    private ConstraintLayout cellLayout;
    public interface CircadianCellDelegate  {
        void effectFinishedClose();

        void effectFinishSwipe();

        void effectBeganSwipe();

        void effectPressed();

        void effectEditButtonPressed();

        void effectSettingButtonPressed();
    }

    private final CircadianCellDelegate delegate;

    public CircadianCell(View itemView, CircadianCellDelegate delegate) {
        super(itemView);
        this.delegate = delegate;

        swipeLayout = (SwipeLayout) itemView;
        cellLayout = itemView.findViewById(R.id.cellLayout);
        editButton = itemView.findViewById(R.id.permaLayout);
        settingButton = itemView.findViewById(R.id.settingButton);
        swipeLayout.setSwipeListener(this);
        cellLayout.setOnClickListener(v -> {
            if (swipeLayout.isClosed()) {
                swipeLayout.open(true);
            } else {
               swipeLayout.close(true);
            }
        });
        // The delegate is notified before the close animation starts, so it sees the press while
        // the row is still open.
        editButton.setOnClickListener(v -> {
            if (delegate != null) {
                delegate.effectEditButtonPressed();
            }
            swipeLayout.close(true);
        });
        settingButton.setOnClickListener(v -> {
            if (delegate != null) {
                delegate.effectSettingButtonPressed();
            }
            swipeLayout.close(true);
        });
    }

    @Override
    public void onStartOpen(SwipeLayout view) {
        if (delegate != null) {
            delegate.effectBeganSwipe();
        }
    }

    @Override
    public void onOpen(SwipeLayout view) {
        if (delegate != null) {
            delegate.effectFinishSwipe();
        }
    }

    /**
     * Fires when closing begins, not when it ends; onClose does nothing.
     */
    @Override
    public void onStartClose(SwipeLayout view) {
        if (delegate != null) {
            delegate.effectFinishedClose();
        }
    }

    @Override
    public void onClose(SwipeLayout view) {

    }

    @Override
    public void onSlide(SwipeLayout view, float slideOffset) {

    }
}
