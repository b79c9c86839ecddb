// Stand-in for luizgrp SectionedRecyclerViewAdapter (not served by any registry): a RecyclerView adapter that lays out
// its sections one after the other, in the order they were added. Each section gets its own three view types
// (header, footer, item).
package io.github.luizgrp.sectionedrecyclerviewadapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class SectionedRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Each section gets three view types here, while the library reserves six per section, adding
     * loading, failed and empty states.
     */
    private static final int VIEW_TYPE_HEADER = 0, VIEW_TYPE_FOOTER = 1, VIEW_TYPE_ITEM = 2, VIEW_TYPE_QTY = 3;

    private final LinkedHashMap<String, Section> sections = new LinkedHashMap<>();
    private final Map<String, Integer> sectionViewTypeNumbers = new HashMap<>();
    private final Map<Integer, Section> sectionsByViewType = new HashMap<>();
    private int viewTypeCount = 0;

    public void addSection(String tag, Section section) {
        sections.put(tag, section);
        sectionViewTypeNumbers.put(tag, viewTypeCount);
        sectionsByViewType.put(viewTypeCount, section);
        viewTypeCount += VIEW_TYPE_QTY;
    }

    public void removeAllSections() {
        sections.clear();
        sectionViewTypeNumbers.clear();
        sectionsByViewType.clear();
    }

    public Map<String, Section> getCopyOfSectionsMap() {
        return new LinkedHashMap<>(sections);
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (Section section : sections.values()) count += section.getSectionItemsTotal();
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        int start = 0;
        for (Map.Entry<String, Section> entry : sections.entrySet()) {
            Section section = entry.getValue();
            int total = section.getSectionItemsTotal();
            if (position < start + total) {
                int base = sectionViewTypeNumbers.get(entry.getKey());
                if (section.hasHeader() && position == start) return base + VIEW_TYPE_HEADER;
                if (section.hasFooter() && position == start + total - 1) return base + VIEW_TYPE_FOOTER;
                return base + VIEW_TYPE_ITEM;
            }
            start += total;
        }
        throw new IndexOutOfBoundsException("Invalid position " + position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Section section = sectionsByViewType.get(viewType - viewType % VIEW_TYPE_QTY);
        switch (viewType % VIEW_TYPE_QTY) {
            case VIEW_TYPE_HEADER: return section.getHeaderViewHolder(inflate(section.getHeaderResourceId(), parent));
            case VIEW_TYPE_FOOTER: return section.getFooterViewHolder(inflate(section.getFooterResourceId(), parent));
            default: return section.getItemViewHolder(inflate(section.getItemResourceId(), parent));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int start = 0;
        // Every section counts here, while the library skips hidden sections and throws
        // IndexOutOfBoundsException when no section holds the position, where this loop just
        // returns.
        for (Section section : sections.values()) {
            int total = section.getSectionItemsTotal();
            if (position < start + total) {
                if (section.hasHeader() && position == start) section.onBindHeaderViewHolder(holder);
                else if (section.hasFooter() && position == start + total - 1) section.onBindFooterViewHolder(holder);
                else section.onBindItemViewHolder(holder, position - start - (section.hasHeader() ? 1 : 0));
                return;
            }
            start += total;
        }
    }

    /** A part with no layout of its own (e.g. a footer switched on without a footer layout) gets an empty view. */
    private static View inflate(Integer layoutId, ViewGroup parent) {
        // The library throws on a missing layout id instead.
        return layoutId != null ? LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false) : new View(parent.getContext());
    }

    public static class EmptyViewHolder extends RecyclerView.ViewHolder {
        public EmptyViewHolder(View itemView) {
            super(itemView);
        }
    }
}
