/*
 * Section header holder that shows a TagCategory's name, set again on each bind.
 */
package me.jalnerel.jalnerel.customui;

import android.view.View;
import android.widget.TextView;

import com.afollestad.sectionedrecyclerview.SectionedViewHolder;

import me.jalnerel.jalnerel.R;
import me.jalnerel.jalnerel.models.TagCategory;

/**
 * I am the section header cell in the tag grid.
 */
public class TagGridHeaderCell extends SectionedViewHolder {

    private TextView headerTextView;


    public TagGridHeaderCell(View itemView) {
        super(itemView);

        headerTextView = itemView.findViewById(R.id.headerTextView);
    }

    public void bindSelf(TagCategory tagCategory) {
        headerTextView.setText(tagCategory.getName());
    }

}
