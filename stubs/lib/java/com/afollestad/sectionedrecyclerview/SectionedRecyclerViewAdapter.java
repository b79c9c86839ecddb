// Stand-in for com.afollestad:sectioned-recyclerview (served only for the pre-AndroidX support library): an androidx
// RecyclerView adapter listing getSectionCount() sections, each a header row (view type -2) then getItemCount(section)
// item rows (view type -1). Footers are not laid out (the library shows none unless asked to).
package com.afollestad.sectionedrecyclerview;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public abstract class SectionedRecyclerViewAdapter<VH extends SectionedViewHolder> extends RecyclerView.Adapter<VH> {
    protected static final int VIEW_TYPE_HEADER = -2;
    protected static final int VIEW_TYPE_ITEM = -1;

    public abstract int getSectionCount();

    public abstract int getItemCount(int section);

    public abstract void onBindHeaderViewHolder(VH holder, int section, boolean expanded);

    public abstract void onBindFooterViewHolder(VH holder, int section);

    public abstract void onBindViewHolder(VH holder, int section, int relativePosition, int absolutePosition);

    /** Makes headers span the whole row of a grid. */
    public void setLayoutManager(final GridLayoutManager layoutManager) {
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return getItemViewType(position) == VIEW_TYPE_HEADER ? layoutManager.getSpanCount() : 1;
            }
        });
    }

    @Override
    public final int getItemCount() {
        int count = 0;
        for (int section = 0; section < getSectionCount(); section++) count += 1 + getItemCount(section);
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        return locate(position)[1] < 0 ? VIEW_TYPE_HEADER : VIEW_TYPE_ITEM;
    }

    @Override
    public final void onBindViewHolder(VH holder, int position) {
        int[] sectionAndRelative = locate(position);
        if (sectionAndRelative[1] < 0) onBindHeaderViewHolder(holder, sectionAndRelative[0], true);
        else onBindViewHolder(holder, sectionAndRelative[0], sectionAndRelative[1], position);
    }

    /** {section, position in section}; the position is -1 for the section's header. */
    private int[] locate(int position) {
        int start = 0;
        for (int section = 0; section < getSectionCount(); section++) {
            int rows = 1 + getItemCount(section);
            if (position < start + rows) return new int[]{section, position - start - 1};
            start += rows;
        }
        throw new IndexOutOfBoundsException("Invalid position " + position);
    }
}
