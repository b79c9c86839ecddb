/*
 * Shows one feature's label and icon, chosen by an integer code, and reports taps with that same
 * code. The codes are the companion constants.
 */
package me.jalnerel.jalnerel.customui.discover

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.activities.discover.DiscoverSceneDetailActivity

class DiscoverSceneDetailFeatureCell internal constructor(
    itemView: View,
    private val callback: DiscoverSceneDetailActivity
) : RecyclerView.ViewHolder(itemView) {

    private val featureTextView: TextView = itemView.findViewById(R.id.featureTextView)
    private val featureImageView: ImageView = itemView.findViewById(R.id.featureImageView)

    fun bind(featureType: Int) {
        // Only the two known codes change the content; any other value leaves the text and image
        // from the row's previous bind.
        when (featureType) {
            FEATURE_TOUCH -> {
                featureTextView.setText(R.string.touch)
                featureImageView.setImageResource(R.drawable.touch_icon)
            }
            FEATURE_INTERACTIVE -> {
                featureTextView.setText(R.string.interactive)
                featureImageView.setImageResource(R.drawable.ic_puzzle)
            }
        }

        itemView.setOnClickListener {
            // The raw featureType is passed through, even when it matches neither constant.
            callback?.featurePressed(featureType)
        }
    }

    interface DiscoverSceneDetailFeatureCellListener {
        fun featurePressed(featureType: Int)
    }

    companion object {
        const val FEATURE_TOUCH = 1
        const val FEATURE_INTERACTIVE = 2
    }
}
