/*
 * Fills one device row with an accessory's name, icon and Thread role. The three views are looked
 * up lazily on the first bindSelf and reused for every later bind of this holder.
 */
package me.jalnerel.jalnerel.customui

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.models.Accessory

class ThreadSettingDeviceCell(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private val txtDeviceName: TextView by lazy { itemView.findViewById(R.id.deviceTextView) }
    private val txtThreadStatus: TextView by lazy { itemView.findViewById(R.id.threadStatusTextView) }
    private val imgDeviceIcon: ImageView by lazy { itemView.findViewById(R.id.deviceIconImageView) }

    /**
     * The role maps to one of seven localized strings. Any other value from getThreadRole falls to
     * the else branch and sets empty status text, which also clears text left by an earlier bind.
     */
    fun bindSelf(accessory: Accessory) {
        this.txtDeviceName.text = accessory.name
        // getImageRes must give a drawable resource id, as setImageResource expects one.
        this.imgDeviceIcon.setImageResource(accessory.getImageRes())

        // Shows the accessory's Thread role as localized text
        this.txtThreadStatus.text = when (accessory.getThreadRole()) {
            Accessory.ThreadRole.BorderRouter -> itemView.context.getString(R.string.thread_role_border_router)
            Accessory.ThreadRole.Leader -> itemView.context.getString(R.string.thread_role_leader)
            Accessory.ThreadRole.Router -> itemView.context.getString(R.string.thread_role_router)
            Accessory.ThreadRole.Child -> itemView.context.getString(R.string.thread_role_child)
            Accessory.ThreadRole.Joining -> itemView.context.getString(R.string.thread_role_joining)
            Accessory.ThreadRole.Detached -> itemView.context.getString(R.string.thread_role_detached)
            Accessory.ThreadRole.Disabled -> itemView.context.getString(R.string.thread_role_disabled)
            else -> ""
        }
    }
}
