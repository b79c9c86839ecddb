/*
 * Shows a section title; bind takes a string resource id, not text, and setText looks it up.
 */
package me.jalnerel.jalnerel.customui.discover

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import me.jalnerel.jalnerel.R

class DiscoverSceneDetailHeaderCell internal constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {

    private val titleTextView: TextView = itemView.findViewById(R.id.titleTextView)

    fun bind(title: Int) {
        titleTextView.setText(title)
    }
}
