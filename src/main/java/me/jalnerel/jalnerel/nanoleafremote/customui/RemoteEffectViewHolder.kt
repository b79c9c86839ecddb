/*
 * Draws an animation in a SceneView row and reports taps by adapter position; the delegate also
 * supplies the accessory the animation is drawn for.
 */
package me.jalnerel.jalnerel.nanoleafremote.customui

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import me.jalnerel.jalnerel.customui.SceneView
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.Animation
import me.jalnerel.jalnerel.nanoleafremote.R

class RemoteEffectViewHolder(itemView: View, private val delegate: RemoteEffectCellDelegate?) : RecyclerView.ViewHolder(itemView) {
    private val sceneView: SceneView = itemView.findViewById(R.id.sceneView)

    init {
        itemView.setOnClickListener {
            // While the item is being removed, adapterPosition can be NO_POSITION (-1), and that
            // value is passed on unchanged.
            this.delegate?.effectPressed(this.adapterPosition)
        }
    }

    fun bindSelf(animation: Animation, isSelected: Boolean) {
        // The delegate must be non-null at bind time, because the !! throws otherwise.
        this.sceneView.setAnimation(animation, this.delegate!!.getAccessory(), isSelected)
    }

    interface RemoteEffectCellDelegate {
        fun effectPressed(position: Int)
        fun getAccessory(): Accessory
    }
}
