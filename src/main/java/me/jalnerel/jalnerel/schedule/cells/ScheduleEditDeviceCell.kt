/*
 * A RecyclerView holder shows one accessory in the schedule editor and colours it by the scheduled
 * action for that accessory. bind wires the click, works out colorArray from the action's
 * animation palette and then calls bindSelfOnOff. bindSelfOnOff reads that shared colorArray to
 * paint the row background, the icon tint and the palette strip, so bind must set colorArray
 * first. Clicks reach the listener only for accessories that are reachable and valid.
 */
package me.jalnerel.jalnerel.schedule.cells

import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import me.jalnerel.jalnerel.Helpers
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.Animation
import me.jalnerel.jalnerel.schedule.R
import me.jalnerel.jalnerel.schedule.viewmodels.NewScheduleViewModel

internal class ScheduleEditDeviceCell(itemView: View, private val listener: ScheduleEditDeviceCellListener?) : RecyclerView.ViewHolder(itemView) {
    private val deviceNameTextView: TextView = itemView.findViewById(R.id.deviceNameTextView)
    private val deviceIcon: ImageView = itemView.findViewById(R.id.deviceIcon)
    private val coloursImageView = itemView.findViewById<ImageView>(R.id.coloursImageView)

    /**
     * Set on each bind from the action's palette, and filled with grey when the action has no
     * palette.
     */
    var colorArray: IntArray = intArrayOf()

    fun bind(accessory: Accessory, actionHolder: NewScheduleViewModel.ScheduleActionHolder?) {
        itemView.setOnClickListener {
            // The check runs when the click happens, so it uses the accessory captured at the
            // latest bind. Taps on an unreachable or invalid accessory do nothing.
            if (accessory.isReachable && accessory.isValid) {
                listener?.scheduleEditDeviceCellClicked(accessory, actionHolder)
            }
        }

        // If the action, its animation or its palette is null, this gives an empty array. The next
        // step then replaces it with a single grey, so colorArray never reaches bindSelfOnOff
        // empty.
        colorArray = actionHolder?.animation?.palette?.coloursArray ?: intArrayOf()

        if (colorArray.isEmpty()) {
            colorArray = intArrayOf(ContextCompat.getColor(itemView.context, me.jalnerel.jalnerel.R.color.dashboardBorderGrey))
        }

        deviceNameTextView.text = accessory.name
        deviceIcon.setImageResource(accessory.getImageRes())

        // An accessory with no action counts as on, but its animation is null. It therefore still
        // takes the grey branch.
        bindSelfOnOff(actionHolder == null || actionHolder.isOn, actionHolder?.animation)
    }

    private fun bindSelfOnOff(isOn: Boolean, animation: Animation?) {
        if (isOn && animation != null) {
            val gradientDrawable = GradientDrawable()
            //Solid if not a gradient
            if (colorArray.count() == 1) {
                gradientDrawable.color = ColorStateList.valueOf(colorArray[0])
            } else {
                // With two or more colours the background is a gradient running from the
                // bottom-right corner to the top-left corner. For example, a palette of three
                // colours blends through all three.
                gradientDrawable.colors = colorArray
            }
            gradientDrawable.orientation = GradientDrawable.Orientation.BR_TL
            gradientDrawable.shape = GradientDrawable.RECTANGLE
            gradientDrawable.cornerRadius = Helpers.dpToPxDecimal(12f)
            itemView.background = gradientDrawable

            // The icon's backing shape takes only the first palette colour. An alpha of 50 out of
            // 255 keeps that tint faint behind the icon.
            deviceIcon.backgroundTintList = ColorStateList.valueOf(colorArray[0])
            deviceIcon.background.alpha = 50

            coloursImageView.setImageDrawable(Helpers.createColourPaletteDrawable(colorArray))
        } else {
            val gradientDrawable = GradientDrawable()
            gradientDrawable.shape = GradientDrawable.RECTANGLE
            gradientDrawable.cornerRadius = Helpers.dpToPxDecimal(12f)
            gradientDrawable.color = ContextCompat.getColorStateList(itemView.context, me.jalnerel.jalnerel.R.color.dashboardBorderGrey)
            itemView.background = gradientDrawable

            deviceIcon.backgroundTintList = ContextCompat.getColorStateList(itemView.context, me.jalnerel.jalnerel.R.color.dashboardBorderGrey)
            deviceIcon.background.alpha = 50

            // Without an animation the palette strip is cleared.
            coloursImageView.setImageDrawable(animation?.let {
                // An action that is off but still has an animation keeps its colour strip, even
                // though the row itself turns grey.
                Helpers.createColourPaletteDrawable(colorArray)
            })
        }

        // Clipping makes the palette drawable follow the outline of the image view.
        coloursImageView.clipToOutline = true
    }

    /**
     * The host gets the tapped accessory and its action holder, which is null when no action
     * exists for that accessory yet.
     */
    interface ScheduleEditDeviceCellListener {
        fun scheduleEditDeviceCellClicked(accessory: Accessory, actionHolder: NewScheduleViewModel.ScheduleActionHolder?)
    }
}
