/*
 * Binds one TemporaryActionSet into a device tile inside a group scene room. The tile's colours
 * come from the action stored under a fixed characteristic identifier. That action's named
 * animation, basic animation or simple scene is checked in that order. If none applies, the colour
 * comes from the set's own on, hue, saturation and brightness actions. The resulting colour list
 * fills a rounded gradient background, tints the icon backdrop and draws the palette strip. Taps
 * are handed to the GroupSceneDeviceListener.
 */
package me.jalnerel.jalnerel.groupsceneeditor.customui

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import me.jalnerel.jalnerel.Helpers
import me.jalnerel.jalnerel.groupsceneeditor.R
import me.jalnerel.jalnerel.groupsceneeditor.viewmodels.NewGroupSceneEditorViewModel
import me.jalnerel.jalnerel.models.TemporaryActionSet
import me.jalnerel.jalnerel.models.dao.AnimationDAO

class GroupSceneDeviceCell(view: View, private val vm: NewGroupSceneEditorViewModel, private val listener: GroupSceneDeviceListener)
    : RecyclerView.ViewHolder(view){

    private val accessoryNameTextView: TextView = view.findViewById(R.id.accessoryNameTextView)
    private val accessoryIconImageView: ImageView = view.findViewById(R.id.accessoryIconImageView)
    private val coloursImageView: ImageView = view.findViewById(R.id.coloursImageView)

    // create an interface for row click listener
    interface GroupSceneDeviceListener {
        fun temporaryActionSetSelected(temporaryActionSet: TemporaryActionSet)
    }

    fun bind(temporaryActionSet: TemporaryActionSet){
        // The listener is replaced on every bind, so a recycled cell always reports the set it
        // currently shows.
        itemView.setOnClickListener {
            listener.temporaryActionSetSelected(temporaryActionSet)
        }
        val accessory = temporaryActionSet.accessory
        val saturationAction = temporaryActionSet.getActionForCharacteristic("A18E6902-CFA1-4D37-A10F-0071CEEEEEBD")
        if (accessory != null){
            accessoryNameTextView.text = accessory.name
            accessoryIconImageView.setImageResource(accessory.getImageRes())
        }else{
            // The name and icon are cleared so a recycled cell does not keep the previous
            // accessory's name and icon.
            accessoryNameTextView.text = ""
            accessoryIconImageView.setImageDrawable(null)
        }
        // Light grey is the fallback whenever no branch below finds a colour.
        var coloursArray = intArrayOf(itemView.context.resources.getColor(me.jalnerel.jalnerel.R.color.jalnerelLightGrey))
        // Precedence is stringValue, then basicAnimation, then simpleScene, then the
        // on/hue/saturation/brightness actions; only the first non-null source is used.
        if (saturationAction?.stringValue != null){
            // an animation can only be looked up for a known accessory
            if (accessory != null) {
                // Every "*" is stripped from the stored name before the lookup; a missing
                // animation or palette falls back to grey.
                val saturation = AnimationDAO.getAnimationCopyFromName(saturationAction.stringValue!!.replace("*", ""), accessory)
                coloursArray = saturation?.palette?.coloursArray ?: intArrayOf(itemView.context.resources.getColor(me.jalnerel.jalnerel.R.color.jalnerelLightGrey))
            }
        } else if(saturationAction?.basicAnimation != null){
            val basicAnimation = saturationAction.basicAnimation
            coloursArray = intArrayOf(Color.HSVToColor(basicAnimation!!.colorHSV))
        }else if(saturationAction?.simpleScene != null){
            val simpleScene = saturationAction.simpleScene
            coloursArray = simpleScene!!.palette?.coloursArray ?: intArrayOf(itemView.context.resources.getColor(me.jalnerel.jalnerel.R.color.jalnerelLightGrey))
        }else{
            val isOnAction = temporaryActionSet.onAction
            // Plain colour is used only when the on action exists and is true; an off or missing
            // on action leaves the tile grey.
            if (isOnAction != null && isOnAction.booleanValue){
                val hueAction = temporaryActionSet.hueAction
                val saturationAction = temporaryActionSet.saturationAction
                val brightnessAction = temporaryActionSet.brightnessAction
                if(hueAction != null && saturationAction != null && brightnessAction != null){
                    // Hue is passed through unchanged while saturation and brightness are divided
                    // by 100. For example, hue 120, saturation 100 and brightness 50 give HSV
                    // (120, 1.0, 0.5), a half-bright green.
                    val hsv = floatArrayOf(
                        hueAction.longValue.toFloat(),
                        saturationAction.longValue.toFloat() / 100f,
                        brightnessAction.longValue.toFloat() / 100f
                    )
                    coloursArray = intArrayOf(Color.HSVToColor(hsv))
                }
            }
        }
        val backgroundDrawable = GradientDrawable()
        // One colour gives a solid fill; two or more become a gradient running from bottom-right
        // to top-left.
        if (coloursArray.size == 1){
            backgroundDrawable.setColor(ColorStateList.valueOf(coloursArray[0]))
        }else{
            backgroundDrawable.colors = coloursArray
        }
        backgroundDrawable.orientation = GradientDrawable.Orientation.BR_TL
        backgroundDrawable.shape = GradientDrawable.RECTANGLE
        backgroundDrawable.cornerRadius = Helpers.dpToPxDecimal(12f)
        itemView.background = backgroundDrawable
        accessoryIconImageView.backgroundTintList = ColorStateList.valueOf(coloursArray[0])
        // Alpha 50 out of 255 leaves the tinted backdrop faint behind the icon.
        accessoryIconImageView.background.alpha = 50
        coloursImageView.setImageDrawable(Helpers.createColourPaletteDrawable(coloursArray))
        coloursImageView.clipToOutline = true
    }



}
