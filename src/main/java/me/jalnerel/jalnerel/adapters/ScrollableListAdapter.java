/*
 * Adapter that attaches itself to the given RecyclerView and shows a list of items followed by one
 * trailing spacer row. getItemCount is data size plus one, and getItemViewType marks the last
 * position as the spacer. With null or empty data the only row is the spacer at position 0, which
 * gets the empty-state height. Regular rows inflate a plain cell and are not bound here.
 */
package me.jalnerel.jalnerel.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import me.jalnerel.jalnerel.R;

public class ScrollableListAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = "ScrollableListAdapter";
    protected static final int CELL_TYPE_SPACER = 0;
    protected static final int CELL_TYPE_REGULAR = 1;
    protected static final int CELL_TYPE_FOOTER = 10;

    protected Context context;
    protected RecyclerView recyclerView;
    protected List<T> data;

    public ScrollableListAdapter(RecyclerView recyclerView) {
        this.context = recyclerView.getContext();
        this.recyclerView = recyclerView;

        // Attaching in the constructor means creating the adapter is enough to show the list.
        this.recyclerView.setAdapter(this);
    }

    /**
     * Stores the caller's list reference and refreshes every row.
     */
    public void setData(List<T> data) {
        this.data = data;
        this.notifyDataSetChanged();
    }

    public T getItem(int position) {
        // Returns null for any position at or past the data size, which includes the spacer row.
        if (this.data == null || position >= this.data.size()) {
            return null;
        }

        return this.data.get(position);
    }

    @Override
    public int getItemViewType(int position) {
        // Example: 3 items give a count of 4, so positions 0 to 2 are regular and 3 is the spacer.
        if (position != this.getItemCount() - 1) return CELL_TYPE_REGULAR;
        return CELL_TYPE_SPACER;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == CELL_TYPE_SPACER) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_spacer, parent, false);
            return new SpacerViewHolder(itemView);
        }

        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_hub, parent, false);
        return new RegularViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        int cellType = this.getItemViewType(position);

        if (cellType == CELL_TYPE_FOOTER) {
            SpacerViewHolder spacerViewHolder = (SpacerViewHolder) holder;
            int height = this.context.getResources().getDimensionPixelSize(R.dimen.cloudSyncFooterHeight);

            spacerViewHolder.itemView.getLayoutParams().height = height;
        } else if (cellType == CELL_TYPE_SPACER) {
            SpacerViewHolder spacerViewHolder = (SpacerViewHolder) holder;
            // A spacer at position 0 means the list is empty, so it uses the empty-state height;
            // otherwise it reserves room for the tabs and toolbar. requestLayout applies the
            // changed height.
            if (position == 0) {
                spacerViewHolder.itemView.getLayoutParams().height = this.context.getResources().getDimensionPixelSize(R.dimen.scheduleEmptyFooterHeight);
            } else {
                spacerViewHolder.itemView.getLayoutParams().height = this.context.getResources().getDimensionPixelSize(R.dimen.tabsHeightAndToolbarHeight);
            }

            spacerViewHolder.itemView.requestLayout();
        }
    }

    @Override
    public int getItemCount() {
        if (this.data != null) {
            // The extra row is the trailing spacer, so the count never drops below 1.
            return 1 + this.data.size();
        }

        return 1;
    }

    public static class SpacerViewHolder extends RecyclerView.ViewHolder {
        public SpacerViewHolder(View itemView) {
            super(itemView);
        }
    }

    public class RegularViewHolder extends RecyclerView.ViewHolder {
        public View itemView;

        public RegularViewHolder(View itemView) {
            super(itemView);
        }
    }
}
