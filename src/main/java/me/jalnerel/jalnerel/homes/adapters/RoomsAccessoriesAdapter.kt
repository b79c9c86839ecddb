package me.jalnerel.jalnerel.homes.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import androidx.recyclerview.widget.RecyclerView
import me.jalnerel.jalnerel.Helpers
import me.jalnerel.jalnerel.activities.ServiceBoundActivity
import me.jalnerel.jalnerel.homes.R
import me.jalnerel.jalnerel.homes.activities.RoomsActivity
import me.jalnerel.jalnerel.homes.viewmodels.RoomViewModel
import me.jalnerel.jalnerel.utilities.dashboard.BasicSceneCreator
import me.jalnerel.jalnerel.utilities.intentTo

/**
 * The devices of the room being edited (vm.accessories): on/off, brightness and current effect,
 * with swipe actions to remove the device from the room, fill it with one colour or pick an effect.
 */
class RoomsAccessoriesAdapter(
    private val parentContext: ServiceBoundActivity,
    private val vm: RoomViewModel
) : RecyclerView.Adapter<SceneDetailViewHolder>() {

    override fun getItemCount(): Int = vm.accessories?.size ?: 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SceneDetailViewHolder {
        return SceneDetailViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.cell_accessory_action, parent, false))
    }

    override fun onBindViewHolder(holder: SceneDetailViewHolder, position: Int) {
        val accessory = vm.accessories?.getOrNull(position) ?: return
        holder.accessoryName.text = accessory.name
        holder.accessoryIcon.setImageResource(accessory.getImageRes(2))
        holder.itemView.alpha = if (accessory.canBeConnected()) 1f else 0.5f
        holder.animationNameLabel.text = accessory.getCharacteristic(
            "A18E6901-CFA1-4D37-A10F-0071CEEEEEBD", "A18E6902-CFA1-4D37-A10F-0071CEEEEEBD")?.stringValue?.replace("*", "") ?: ""
        holder.paletteButton.visibility = if (accessory.isLightPanel) View.VISIBLE else View.GONE

        holder.accessorySwitch.setOnCheckedChangeListener(null)
        holder.accessorySwitch.isChecked = accessory.getCharacteristic("43", "25")?.booleanValue == true
        holder.accessorySwitch.setOnCheckedChangeListener { _, isChecked ->
            parentContext.writeController?.writeOnOff(accessory, isChecked, {
                accessory.getCharacteristic("43", "25")?.booleanValue = isChecked
            }, {
                Helpers.sendDeviceNotReachableToast()
            })
        }

        holder.seekBar.max = 100
        holder.seekBar.progress = (accessory.getCharacteristic("43", "8")?.value as? Number)?.toInt() ?: 0
        holder.seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {}

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                holder.swipeLayout.setLockDrag(true)
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                holder.swipeLayout.setLockDrag(false)
                parentContext.writeController?.writeBrightness(accessory, seekBar.progress, null)
            }
        })

        holder.deleteButton.setOnClickListener {
            vm.currentAurora = accessory
            holder.swipeLayout.close(true)
            // Out of a room a device goes back to the default room; out of the unpaired room it goes.
            if (vm.currentEditingRoom?.unpairedRoom == true) {
                vm.deleteAccessory(parentContext) { vm.notifyDataSetChanged(); notifyDataSetChanged() }
            } else {
                vm.changeRoomToDefault(parentContext) { vm.notifyDataSetChanged(); notifyDataSetChanged() }
            }
        }
        holder.fillButton.setOnClickListener {
            vm.currentAurora = accessory
            val intent = intentTo(BasicSceneCreator)
            intent.putExtra("ACCESSORY_UUID_TAG", accessory.uuid)
            parentContext.startActivityForResult(intent, RoomsActivity.BASIC_SCENE_CREATOR_CODE)
        }
        holder.paletteButton.setOnClickListener {
            vm.currentAurora = accessory
            vm.currentRoomPage.value = RoomViewModel.ONE_PATTERN_PAGER
        }
    }
}
