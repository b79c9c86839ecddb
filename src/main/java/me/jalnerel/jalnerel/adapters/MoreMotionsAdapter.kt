/*
 * Lists motions with their creator, name, description and a type icon, and passes a motion to the
 * listener when its download icon is tapped. The holder is an inner class, so it reads the
 * adapter's list and listener directly. The list is fixed at construction, and nothing here
 * changes it afterward.
 */
package me.jalnerel.jalnerel.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.nanoleafclient.responsemodels.MotionsResponse

class MoreMotionsAdapter(private val motionsResponse: List<MotionsResponse>,
                         private val moreMotionsListener: MoreMotionsListener) :
        RecyclerView.Adapter<MoreMotionsAdapter.MoreMotionsViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MoreMotionsViewHolder {
        val layoutView = LayoutInflater.from(parent.context).inflate(R.layout.cell_more_motions, parent, false)
        return MoreMotionsViewHolder(layoutView)
    }

    override fun getItemCount(): Int = motionsResponse.size


    override fun onBindViewHolder(viewHolder: MoreMotionsViewHolder, position: Int) {
        viewHolder.bind(motionsResponse[position])
    }

    inner class MoreMotionsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * The tap handler is set once per holder and reads adapterPosition at tap time, so a
         * recycled holder reports the motion it currently shows.
         */
        init {
            itemView.findViewById<AppCompatImageView>(R.id.downloadIconImageView).setOnClickListener {
                moreMotionsListener?.onMotionSelected(motionsResponse[adapterPosition])
            }
        }

        /**
         * The views are looked up on every bind instead of being cached in the holder.
         */
        fun bind(motionResponse: MotionsResponse) {
            val authorTextView = itemView.findViewById<AppCompatTextView>(R.id.motionAuthorTextView)
            authorTextView.text = motionResponse.effect_creator

            val nameTextView = itemView.findViewById<AppCompatTextView>(R.id.motionNameTextView)
            nameTextView.text = motionResponse.name

            val descriptionTextView = itemView.findViewById<AppCompatTextView>(R.id.motionDescriptionTextView)
            descriptionTextView.text = motionResponse.description

            val iconImageView = itemView.findViewById<AppCompatImageView>(R.id.motionIconImageView)

            // Game and interactive plugins share the puzzle icon, color gets the colour icon, and
            // any other type falls back to the rhythm icon.
            iconImageView.setImageResource(
                    when (motionResponse.plugin_type) {
                        "game" -> R.drawable.ic_puzzle
                        "interactive" -> R.drawable.ic_puzzle
                        "color" -> R.drawable.ic_colour
                        else -> R.drawable.ic_rhythm_music
                    }
            )
        }
    }

    interface MoreMotionsListener {
        fun onMotionSelected(motionResponse: MotionsResponse)
    }
}
