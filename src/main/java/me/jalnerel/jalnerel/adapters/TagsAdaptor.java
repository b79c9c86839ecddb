/*
 * Binds a list of tag names to TagCell holders, each built with the shared delegate and the
 * delete-button flag given at construction. The transparent flag, set only through the
 * four-argument constructor, picks the transparent cell layout instead of the default one. setData
 * only swaps the list reference and makes no notify call.
 */
package me.jalnerel.jalnerel.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import me.jalnerel.jalnerel.R;
import me.jalnerel.jalnerel.customui.TagCell;

/**
 * Recyclerview adapter that displays cells of tags.
 */
public class TagsAdaptor extends RecyclerView.Adapter<TagCell> {

    private List<String> tagNamesArray;
    private TagCell.TagCellDelegate tagCellDelegate;
    private boolean showDeleteButton;
    /**
     * Defaults to false, so the three-argument constructor always uses the standard cell layout.
     */
    private boolean transparent = false;

    public TagsAdaptor(List<String> tagNamesArray, TagCell.TagCellDelegate tagCellDelegate, boolean showDeleteButton) {
        this.tagNamesArray = tagNamesArray;
        this.tagCellDelegate = tagCellDelegate;
        this.showDeleteButton = showDeleteButton;
    }

    public TagsAdaptor(List<String> tagNamesArray, TagCell.TagCellDelegate tagCellDelegate, boolean showDeleteButton, boolean transparent) {
        this.tagNamesArray = tagNamesArray;
        this.tagCellDelegate = tagCellDelegate;
        this.showDeleteButton = showDeleteButton;
        this.transparent = transparent;
    }

    public void setData(List<String> tagNamesArray) {
        this.tagNamesArray = tagNamesArray;
    }

    @Override
    public TagCell onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_tag, parent, false);
        // The default layout is inflated first and replaced here when transparent is set.
        if (transparent) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_tag_transparent, parent, false);
        }

        return new TagCell(v, tagCellDelegate, showDeleteButton);
    }

    @Override
    public void onBindViewHolder(TagCell holder, int position) {
        // The holder renders the tag name at this position of whichever list setData last
        // supplied.
        holder.bindSelf(tagNamesArray.get(position));
    }

    @Override
    public int getItemCount() {
        return tagNamesArray.size();
    }
}
