/*
 * Holds the views of one swipeable home cell: HomeAdapter's onBindViewHolder writes each home's
 * name, tint, labels and click listeners into them, and closeAllViews uses swipeLayout to close
 * open cells. Each view is found by id once, on first access, and then reused whenever the holder
 * is recycled.
 */
package me.jalnerel.jalnerel.homes.adapters

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.card.MaterialCardView
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.customui.SwipeLayout

class HomeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    /**
     * Lazy lookup means a missing id surfaces only when the field is first read, not at
     * construction.
     */
    val swipeLayout: SwipeLayout by lazy { itemView.findViewById(R.id.swipeLayout) }
    val homeCellCard: MaterialCardView by lazy { itemView.findViewById(R.id.homeCellCard) }
    val homeNameLabel: TextView by lazy { itemView.findViewById(R.id.homeNameLabel) }
    val homePrimaryLabel: TextView by lazy { itemView.findViewById(R.id.homePrimaryLabel) }
    val checkmark: ImageView by lazy { itemView.findViewById(R.id.checkmark) }
    val homeImageView: ImageView by lazy { itemView.findViewById(R.id.homeImageView) }
    val primaryHomeButton: ImageView by lazy { itemView.findViewById(R.id.primaryHomeButton) }
    val renameHomeButton: ImageView by lazy { itemView.findViewById(R.id.renameHomeButton) }
    val deleteHomeButton: ImageView by lazy { itemView.findViewById(R.id.deleteHomeButton) }
    val homeCellContainer: ConstraintLayout by lazy { itemView.findViewById(R.id.homeCellContainer) }

}
