/*
 * Holds the views of one check-list row, looked up once when the row's holder is created. The
 * adapter uses this holder for both its room and accessory layouts, so any id that a given layout
 * lacks leaves its field null, and the adapter reaches every field through safe calls.
 */
package me.jalnerel.jalnerel.groupsceneeditor.adapters

import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.customui.CustomEditText

class AccessoriesCheckListViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
    // Bind views
    var roomName                        = itemView.findViewById<CustomEditText>(R.id.roomNameLabel)
    var accessoryImage                  = itemView.findViewById<ImageView>(R.id.accessoryImageView)
    var accessoryNameLabel              = itemView.findViewById<TextView>(R.id.accessoryNameLabel)
    var accessoryVersionLabel           = itemView.findViewById<TextView>(R.id.firmwareVersionLabel)
    var accessorySettingsImageView      = itemView.findViewById<ImageView>(R.id.accessorySettingsImageView)
    var checkBox                        = itemView.findViewById<CheckBox>(R.id.checkBox)
}
