/*
 * A RecyclerView fixed to a horizontal, non-reversed linear layout that accepts only a
 * SingleSelectionAdapter. Every constructor chains to the three-argument one, which installs the
 * layout manager.
 */
package me.jalnerel.jalnerel.customui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import me.jalnerel.jalnerel.adapters.SingleSelectionAdapter;

/**
 * A horizontal RecyclerView widget that only accepts a SingleSelectionAdapter.
 */
public class SingleSelectionHorizontalList extends RecyclerView {

    public SingleSelectionHorizontalList(Context context) {
        this(context, null);
    }

    public SingleSelectionHorizontalList(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SingleSelectionHorizontalList(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    private void initialize() {
        // Tells RecyclerView that adapter changes do not alter this view's own size, so updates
        // can skip a full relayout of the list.
        setHasFixedSize(true);
        setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
    }

    @Override
    public void setAdapter(Adapter adapter) {
        // instanceof is also false for null, so setAdapter(null) throws as well; the list cannot
        // be detached from its adapter through this method.
        if (!(adapter instanceof SingleSelectionAdapter)) {
            throw new RuntimeException("SingleSelectionHorizontalList must use SingleSelectionAdapter");
        }
        super.setAdapter(adapter);
    }

}
