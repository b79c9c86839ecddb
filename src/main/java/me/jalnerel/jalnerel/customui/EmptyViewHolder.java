/*
 * Holds the placeholder row shown when a list is empty, and can fill in its description text. The
 * four-argument constructor chooses one of three texts: a favourites hint with an inline heart
 * icon, a plain description, or an upgrade prompt whose link opens the firmware updates screen.
 * changeDescription later replaces the text only if a description view was bound.
 */
package me.jalnerel.jalnerel.customui;

import android.content.Intent;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import me.jalnerel.jalnerel.R;
import me.jalnerel.jalnerel.utilities.dashboard.FirmwareUpdatesActivity;

public class EmptyViewHolder extends RecyclerView.ViewHolder {

    /**
     * Stays null unless a constructor looked the view up, and then changeDescription does nothing
     * for that row.
     */
    private TextView emptyDescription = null;

    public EmptyViewHolder(View itemView) {
        super(itemView);
    }

    public EmptyViewHolder(View itemView, boolean showEmptyDescription) {
        super(itemView);
        if(showEmptyDescription) {
            emptyDescription = itemView.findViewById(R.id.emptyDescription);
        }
    }

    public EmptyViewHolder(View itemView, boolean showEmptyDescription, boolean isFavTab, boolean isSimpleSceneSupported) {
        super(itemView);

        // When simple scenes are supported, only the favourites tab gets the composed hint; other
        // tabs just bind the view and keep the layout's text. When they are not supported, the
        // upgrade link is shown and the description, if requested, asks for an upgrade.
        if(isSimpleSceneSupported) {
            if (showEmptyDescription && isFavTab) {
                emptyDescription = itemView.findViewById(R.id.emptyDescription);
                SpannableStringBuilder ssb = new SpannableStringBuilder();
                // The run of spaces is covered by an ImageSpan, so the heart drawable is drawn in
                // place of those characters, between the two text parts.
                ssb.append(itemView.getContext().getString(R.string.emptyFavTabDescriptionPart1))
                        .append("            ", new ImageSpan(itemView.getContext(), R.drawable.ic_heart), 512)
                        .append(itemView.getContext().getString(R.string.emptyFavTabDescriptionPart2));
                emptyDescription.setText(ssb);
            } else if (showEmptyDescription && !isFavTab) {
                emptyDescription = itemView.findViewById(R.id.emptyDescription);
            }
        } else {
            TextView upgradeForFeatures = itemView.findViewById(R.id.upgradeForFeatures);
            upgradeForFeatures.setVisibility(View.VISIBLE);
            if (showEmptyDescription) {
                emptyDescription = itemView.findViewById(R.id.emptyDescription);
                emptyDescription.setText(itemView.getContext().getString(R.string.upgradeForFeatures));
            }
            // Tapping the upgrade link starts FirmwareUpdatesActivity from the item's context.
            upgradeForFeatures.setOnClickListener(v -> {
                Intent intent = new Intent(itemView.getContext(), FirmwareUpdatesActivity.class);
                itemView.getContext().startActivity(intent);
            });
        }
    }

    public void changeDescription(String text) {
        if(emptyDescription != null) {
            emptyDescription.setText(text);
        }
    }
}
