// Stand-in for luizgrp SectionedRecyclerViewAdapter (not served by any registry): one section, i.e. an optional header,
// getContentItemsTotal() items and an optional footer, each inflated from the layouts in its SectionParameters.
package io.github.luizgrp.sectionedrecyclerviewadapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class Section {
    private final SectionParameters parameters;
    private boolean hasHeader;
    private boolean hasFooter;

    public Section(SectionParameters parameters) {
        this.parameters = parameters;
        hasHeader = parameters.headerResourceId != null;
        hasFooter = parameters.footerResourceId != null;
    }

    public final boolean hasHeader() { return hasHeader; }
    public final void setHasHeader(boolean hasHeader) { this.hasHeader = hasHeader; }
    public final boolean hasFooter() { return hasFooter; }
    public final void setHasFooter(boolean hasFooter) { this.hasFooter = hasFooter; }

    public final Integer getItemResourceId() { return parameters.itemResourceId; }
    public final Integer getHeaderResourceId() { return parameters.headerResourceId; }
    public final Integer getFooterResourceId() { return parameters.footerResourceId; }

    /** Rows the section takes in the list: header + items + footer. */
    public final int getSectionItemsTotal() {
        return getContentItemsTotal() + (hasHeader ? 1 : 0) + (hasFooter ? 1 : 0);
    }

    public abstract int getContentItemsTotal();

    public abstract RecyclerView.ViewHolder getItemViewHolder(View view);

    public abstract void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position);

    public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
        return new SectionedRecyclerViewAdapter.EmptyViewHolder(view);
    }

    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) { }

    public RecyclerView.ViewHolder getFooterViewHolder(View view) {
        return new SectionedRecyclerViewAdapter.EmptyViewHolder(view);
    }

    public void onBindFooterViewHolder(RecyclerView.ViewHolder holder) { }
}
