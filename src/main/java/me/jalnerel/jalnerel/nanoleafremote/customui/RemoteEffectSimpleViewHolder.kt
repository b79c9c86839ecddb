/*
 * Fills a list row with one of the three simple remote options, setting its name, its description
 * and a selection mark. A tap on the row reports the bound option to the delegate.
 */
package me.jalnerel.jalnerel.nanoleafremote.customui

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import me.jalnerel.jalnerel.Constants
import me.jalnerel.jalnerel.nanoleafremote.R

class RemoteEffectSimpleViewHolder(itemView: View, private val delegate: RemoteEffectSimpleCellDelegate?) : RecyclerView.ViewHolder(itemView) {
    private val isSelectedImageView: ImageView = itemView.findViewById(R.id.isSelectedImageView)
    private val effectNameTextView: TextView = itemView.findViewById(R.id.effectNameTextView)
    private val effectDescriptionTextView: TextView = itemView.findViewById(R.id.effectDescriptionTextView)
    /**
     * This stays null until bindSelf runs, so a tap before binding reports null, which the
     * delegate's nullable parameter allows.
     */
    private var option: Constants.REMOTE_AURORA_SIMPLE_OPTION? = null

    init {
        // The listener is set only once but reads option when the tap happens, so a recycled
        // holder reports whichever option it was bound to last.
        itemView.setOnClickListener {
            this.delegate?.effectSimpleOptionPressed(this.option)
        }
    }

    fun bindSelf(option: Constants.REMOTE_AURORA_SIMPLE_OPTION, isSelected: Boolean) {
        this.option = option
        when (option) {
            Constants.REMOTE_AURORA_SIMPLE_OPTION.ON -> {
                // These strings come from the shared module's R class, not from this module's R.
                effectNameTextView.text = itemView.context.getString(me.jalnerel.jalnerel.R.string.on)
                effectDescriptionTextView.text = itemView.context.getString(me.jalnerel.jalnerel.R.string.remoteAuroraOnDescription)
            }
            Constants.REMOTE_AURORA_SIMPLE_OPTION.OFF -> {
                effectNameTextView.text = itemView.context.getString(me.jalnerel.jalnerel.R.string.off)
                effectDescriptionTextView.text = itemView.context.getString(me.jalnerel.jalnerel.R.string.remoteAuroraOffDescription)
            }
            Constants.REMOTE_AURORA_SIMPLE_OPTION.UNASSIGNED -> {
                effectNameTextView.text = itemView.context.getString(me.jalnerel.jalnerel.R.string.unassigned)
                effectDescriptionTextView.text = itemView.context.getString(me.jalnerel.jalnerel.R.string.remoteAuroraUnassignedDescription)
            }
        }

        if (isSelected) {
            isSelectedImageView.visibility = View.VISIBLE
        } else {
            // INVISIBLE keeps the image's space in the layout, so the text does not shift when
            // selection changes.
            isSelectedImageView.visibility = View.INVISIBLE
        }
    }

    interface RemoteEffectSimpleCellDelegate {
        fun effectSimpleOptionPressed(option: Constants.REMOTE_AURORA_SIMPLE_OPTION?)
    }
}
