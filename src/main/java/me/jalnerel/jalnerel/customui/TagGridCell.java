/*
 * A selectable tag button in a sectioned grid. It holds the tag key, its translated label and a
 * selection flag, all set by bindSelf. A click asks the delegate to select or unselect, and the
 * flag flips only when the delegate returns true, so the delegate can refuse a change.
 * updateSelected then restyles the button from the flag.
 */
package me.jalnerel.jalnerel.customui;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.afollestad.sectionedrecyclerview.SectionedViewHolder;

import me.jalnerel.jalnerel.R;

/**
 * I am a selectable tag cell in a sectioned tag grid.
 */
public class TagGridCell extends SectionedViewHolder {

    private TextView tagButton;

    private String tagName;
    private String tagNameTranslation;
    /**
     * A local copy of the selection that bindSelf overwrites from the caller's data on every bind.
     */
    private boolean isSelected;
    private Context context;

    private TagGridCellDelegate delegate;

    public interface TagGridCellDelegate {
        boolean tagGridCellSelectedTag(String tagName, String tagNameTranslation);
        boolean tagGridCellUnselectedTag(String tagName, String tagNameTranslation);
    }

    public TagGridCell(View itemView, Context aContext, TagGridCellDelegate aDelegate) {
        super(itemView);
        context = aContext;
        delegate = aDelegate;

        tagButton = itemView.findViewById(R.id.tagButton);
        // With no delegate, a click does nothing, not even a restyle.
        tagButton.setOnClickListener(view -> {
            if (delegate != null) {
                if (isSelected) {
                    if (delegate.tagGridCellUnselectedTag(tagName, tagNameTranslation)) {
                        isSelected = false;
                    }
                } else {
                    if (delegate.tagGridCellSelectedTag(tagName, tagNameTranslation)) {
                        isSelected = true;
                    }
                }
                // Runs even when the delegate refused, which just reapplies the unchanged style.
                updateSelected();
            }
        });
    }

    public void bindSelf(String tagName, String tagNameTranslation, boolean isSelected) {
        this.tagName = tagName;
        this.tagNameTranslation = tagNameTranslation;
        this.isSelected = isSelected;
        // The button shows the translation, while the delegate receives both the key and the
        // translation.
        tagButton.setText(tagNameTranslation);
        updateSelected();
    }

    private void updateSelected() {
        if (isSelected) {
            tagButton.setTextColor(context.getResources().getColor(R.color.white));
            tagButton.setBackgroundResource(R.drawable.tag_button_selected);
        } else {
            tagButton.setTextColor(context.getResources().getColor(R.color.textColorDarkGrey));
            tagButton.setBackgroundResource(R.drawable.tag_button_unselected);
        }
    }

}
