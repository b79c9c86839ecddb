/*
 * Shows each ActionSet as a card with its name, device count, favorite heart and a rounded border.
 * The selected card's position is stored in shared preferences. Each bind compares its position
 * against that value to draw a green or grey stroke. A tap or long-press passes the item to
 * GroupSceneListener, and a tap also saves the new position and rebinds every row. The heart
 * toggles the ActionSet's favorite flag inside a Realm transaction and reports the new value to
 * the listener.
 */
package me.jalnerel.jalnerel.adapters.dashboard

import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import io.realm.Realm

import me.jalnerel.jalnerel.Helpers
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.models.ActionSet
import me.jalnerel.jalnerel.utilities.SharedPreferenceHelpers

class DashboardGroupSceneAdapter(var groupSceneList: List<ActionSet>, val groupSceneListener: GroupSceneListener) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Every holder that onCreateViewHolder makes is appended here, in creation order, and stays
     * for the adapter's lifetime.
     */
    var allGroupSceneCell = ArrayList<DashboardGroupSceneCell>()

    interface GroupSceneListener {
        fun groupSceneSelected(actionSet: ActionSet)
        fun editGroupScene(actionSet: ActionSet)
        // Receives the favorite flag after it has been toggled.
        fun favoritePressed(favorite: Boolean)
    }

    override fun getItemCount(): Int {
        return groupSceneList.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val groupSceneCell = holder as DashboardGroupSceneCell
        groupSceneCell.groupScene = groupSceneList[position]
        val itemView = groupSceneCell.itemView
        // The default of -1 matches no position, so before any tap no card is treated as selected.
        val selectedPosition = SharedPreferenceHelpers.getGroupSceneSelectedPosition(itemView.context, -1)
        if (selectedPosition == position) {
            groupSceneCell.isDisplayed = true
            borderActiveGroupScene(selectedPosition)
        }
        itemView.findViewById<TextView>(R.id.groupSceneNameTextView).text = groupSceneList[position].name
        // The nDevices format string gets the accessory count, for example 3 accessories fill in
        // 3.
        itemView.findViewById<TextView>(R.id.groupSceneDeviceCountTextView).text = String.format(itemView.context.getString(R.string.nDevices), groupSceneList[position].getAccessories().size)
        if (groupSceneCell.groupScene.isFavorite) {
            itemView.findViewById<ImageView>(R.id.favoriteButton).setImageResource(R.drawable.ic_heart_fill)
        } else {
            itemView.findViewById<ImageView>(R.id.favoriteButton).setImageResource(R.drawable.ic_heart)
        }
        itemView.setOnLongClickListener {
            // The position captured at bind time is the one passed, so the listener gets the item
            // this row was last bound to.
            groupSceneListener.editGroupScene(groupSceneList[position])
            true
        }
        itemView.setOnClickListener {
            groupSceneListener.groupSceneSelected(groupSceneList[position])
            groupSceneCell.isDisplayed = true
            SharedPreferenceHelpers.putGroupSceneSelectedPosition(itemView.context, position)
            borderActiveGroupScene(position)
            // Rebinding every row makes each card recompute its stroke from the newly stored
            // position, so the old selection turns grey.
            notifyDataSetChanged()
        }
        val gradientDrawable = GradientDrawable()
        gradientDrawable.setColor(ContextCompat.getColorStateList(itemView.context, R.color.midgroundColor))
        gradientDrawable.orientation = GradientDrawable.Orientation.BR_TL
        gradientDrawable.shape = GradientDrawable.RECTANGLE
        // The corner radius is 12dp converted to pixels, while the stroke width of 4 passed to
        // setStroke is in pixels.
        gradientDrawable.cornerRadius = Helpers.dpToPxDecimal(12f)
        // The border colour follows the stored selected position, so recycled holders draw the
        // right colour.
        try {
            gradientDrawable.setStroke(4, if (selectedPosition == position) {
                ContextCompat.getColorStateList(itemView.context, R.color.jalnerelGreen)
            } else {
                ContextCompat.getColorStateList(itemView.context, R.color.dashboardBorderGrey)
            })
        } catch (e: java.lang.Exception) {
            // If looking up either colour throws, the card falls back to the grey stroke.
            gradientDrawable.setStroke(4, ContextCompat.getColorStateList(itemView.context, R.color.dashboardBorderGrey))
        }
        itemView.background = gradientDrawable
    }

    /**
     * Marks only the holder at index position as displayed. The index is the holder's place in
     * allGroupSceneCell, not its adapter position.
     */
    fun borderActiveGroupScene(position: Int) {
        for (i in (0 until allGroupSceneCell.size)) {
            allGroupSceneCell[i].isDisplayed = (i == position)
        }
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        val groupSceneCell = LayoutInflater.from(parent.context).inflate(R.layout.cell_group_scenes_dashboard, parent, false)
        val holder = DashboardGroupSceneCell(groupSceneCell)
        allGroupSceneCell.add(holder)
        return holder
    }

    inner class DashboardGroupSceneCell(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var isDisplayed: Boolean = false
        /**
         * Assigned in onBindViewHolder, which runs before the row appears; the favorite click
         * handler reads it.
         */
        lateinit var groupScene: ActionSet

        init {
            itemView.findViewById<ImageView>(R.id.favoriteButton).setOnClickListener {
                // The icon is picked from the value before the flip below: a current favorite gets
                // the empty heart.
                if (groupScene.isFavorite) {
                    it.findViewById<ImageView>(R.id.favoriteButton).setImageResource(R.drawable.ic_heart)
                } else {
                    it.findViewById<ImageView>(R.id.favoriteButton).setImageResource(R.drawable.ic_heart_fill)
                }
                // Changes to a Realm-managed object need a write transaction, and use closes this
                // Realm instance afterwards.
                Realm.getDefaultInstance().use { realm ->
                    realm.executeTransaction {
                        groupScene.isFavorite = !groupScene.isFavorite
                    }
                }
                groupSceneListener.favoritePressed(groupScene.isFavorite)
            }
        }

    }
}
