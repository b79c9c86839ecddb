/*
 * A ViewHolder for a tag chip made of a name label and a remove button. Whether the remove button
 * shows is fixed once by isActiveTag in the constructor, and bindSelf swaps the name when the
 * holder is reused. The click listener reads tagName at click time, so it reports whichever tag is
 * currently bound.
 */
package me.jalnerel.jalnerel.customui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import me.jalnerel.jalnerel.R;

/**
 * I am a tag cell with an optional remove button.
 */
public class TagCell extends RecyclerView.ViewHolder {

    private TextView tagNameTextView;
    private ImageView removeImageView;

    /**
     * Null until bindSelf runs, so a remove click before binding passes null to the delegate.
     */
    private String tagName;

    private TagCellDelegate delegate;
    public interface TagCellDelegate {
        void tagCellRemovedTag(String tagName);
    }


    public TagCell(View itemView, TagCellDelegate aDelegate, boolean isActiveTag) {
        super(itemView);
        delegate = aDelegate;

        tagNameTextView = itemView.findViewById(R.id.tagNameTextView);
        removeImageView = itemView.findViewById(R.id.removeImageView);
        removeImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (delegate != null) {
                    delegate.tagCellRemovedTag(tagName);
                }
            }
        });

        // Active tags keep the remove button and drop the label padding; inactive tags hide the
        // button with GONE.
        if (isActiveTag) {
            tagNameTextView.setPadding(0,0,0,0);
        } else {
            removeImageView.setVisibility(View.GONE);
        }

    }

    public void bindSelf(String tagName) {
        this.tagName = tagName;
        tagNameTextView.setText(tagName);
    }

}
