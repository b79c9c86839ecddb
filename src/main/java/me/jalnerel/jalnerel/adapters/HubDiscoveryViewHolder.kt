/*
 * Holds the four views of a hub discovery cell. The adapter fills them after inflating a hub row
 * and leaves them unset for the footer row.
 */
package me.jalnerel.jalnerel.adapters

import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class HubDiscoveryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    lateinit var hubNameLabel: TextView
    lateinit var hubDiscoveryBulbsLabel: TextView
    lateinit var discoverButton: Button
    lateinit var progressBar: ProgressBar
}
