// Stand-in for com.afollestad:sectioned-recyclerview (served only for the pre-AndroidX support library): a view holder
// of a SectionedRecyclerViewAdapter, on androidx RecyclerView.
package com.afollestad.sectionedrecyclerview;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class SectionedViewHolder extends RecyclerView.ViewHolder {
    public SectionedViewHolder(View itemView) {
        super(itemView);
    }
}
