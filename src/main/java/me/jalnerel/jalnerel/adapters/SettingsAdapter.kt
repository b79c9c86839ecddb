/*
 * Lists the fixed settings entries as rows with a name and icon, puts a count badge on the
 * settings row and shows the signed-in username on the account row. Each click passes the row's
 * string resource id to the listener, so callers identify rows by resource rather than by
 * position. setFirmwareCount updates the badge and rebinds all rows;
 * removeCircadianLightingSetting may drop one row from data.
 */
package me.jalnerel.jalnerel.adapters

import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import me.jalnerel.jalnerel.Helpers
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.customui.SettingsCell
import me.jalnerel.jalnerel.models.User
import me.jalnerel.jalnerel.models.dao.HomeDAO

class SettingsAdapter(val listener: ProfileChangeListner) : RecyclerView.Adapter<ProfileViewHolder>() {

    /**
     * Firmware updates and warnings are summed into one badge on the settings row.
     */
    private var firmwareCount = 0
    private var warningCount = 0

    /**
     * List order is row order; the list is mutable so one entry can be removed.
     */
    val data =
            arrayListOf(
                    SettingsCell(R.string.signInCloudTitle, R.drawable.ic_settings_account),
                    SettingsCell(R.string.devices, R.drawable.ic_devices),
                    SettingsCell(R.string.remote, R.drawable.ic_remote),
                    SettingsCell(R.string.homes, R.drawable.ic_dashboard_svg),
                    SettingsCell(R.string.rooms, R.drawable.homes),
                    SettingsCell(R.string.circadian_lighting, R.drawable.ic_circadian_lighting_settings),
                    SettingsCell(R.string.thread_network, R.drawable.ic_thread),
                    SettingsCell(R.string.settings, R.drawable.ic_settings_settings, true),
                    SettingsCell(R.string.layoutAssistant, R.drawable.ic_settings_layout_assistant),
                    SettingsCell(R.string.shop, R.drawable.ic_settings_shopping_cart),
                    SettingsCell(R.string.feedback, R.drawable.ic_settings_help_feedback)
            )

    /**
     * Ids equal positions, so removing an entry shifts the ids of every row after it.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    interface ProfileChangeListner{
        fun profileItemClicked(resourceId: Int)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProfileViewHolder {
        val layoutInflater = LayoutInflater.from(parent.getContext())
        val viewHolder = layoutInflater.inflate(R.layout.cell_profile, parent, false)

        return ProfileViewHolder(viewHolder)
    }

    override fun onBindViewHolder(holder: ProfileViewHolder, position: Int) {
        // Reset first because recycled holders may still show a badge from another row.
        holder.firmwareCountTextView.setVisibility(View.INVISIBLE)
        val nameStringId = data[position].nameStringId
        if (nameStringId == R.string.settings) {
            if (firmwareCount + warningCount > 0) {
                holder.firmwareCountTextView.setVisibility(View.VISIBLE)
                holder.firmwareCountTextView.setText((firmwareCount + warningCount).toString())
                // Example: 0 updates and 2 warnings shows "2" in light orange; 1 update and 2
                // warnings shows "3" in red.
                val colorResourceId = if (firmwareCount == 0) R.color.lightOrange else R.color.jalnerelBadgeRed
                holder.firmwareCountTextView.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(holder.firmwareCountTextView.context, colorResourceId)))
            }
        }

        if (data[position].nameStringId > 0) {
            holder.nameLabel.setText(data[position].nameStringId)
            holder.iconLabel.setImageDrawable(ContextCompat.getDrawable(holder.iconLabel.context, data[position].iconDrawableId))
        }

        // Without a current user the row keeps the sign-in title set above; a user with no
        // username shows the generic account text.
        if (data[position].nameStringId == R.string.signInCloudTitle) {
            val currentUser = User.currentUser

            if (currentUser != null) {
                if (currentUser.username.isNullOrEmpty()) {
                    holder.nameLabel.setText(R.string.account)
                } else {
                    holder.nameLabel.setText(currentUser.username)
                }
            }
        }

        holder.itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // position is captured at bind time and mapped to its string resource id.
                listener.profileItemClicked(getStringResourceIdAtPosition(position))
            }
        })
    }

    private fun getStringResourceIdAtPosition(position: Int): Int {
        return data[position].nameStringId
    }

    override fun getItemCount(): Int {
        return data.size
    }

    fun setFirmwareCount(count: Int, warnings: Int) {
        firmwareCount = count
        warningCount = warnings
        // A full rebind is used because the badge row's position is not tracked.
        notifyDataSetChanged()
    }

    fun removeCircadianLightingSetting() {
        // Compatible if any accessory in the current home is an Essentials device whose firmware
        // version compares at or above 1.3.24.
        val compatible = HomeDAO.accessoriesForCurrentHome().map { it.isEssentials && Helpers.versionGreaterThanOrEqualTo(it.getFirmwareVersion(), "1.3.24")  }.contains(true)

        if (!compatible) {
            // Only the first matching entry is removed; once it is gone, later calls find nothing
            // and leave the list as it is.
            data.firstOrNull { it.nameStringId == R.string.circadian_lighting }?.let { data.remove(it) }
        }
    }
}
