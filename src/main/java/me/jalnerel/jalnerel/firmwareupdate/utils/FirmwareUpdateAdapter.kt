/*
 * Binds a map of pending firmware updates to RecyclerView rows, each with a name label, a firmware
 * version label, a progress bar and an update button. onBindViewHolder picks the row's entry by
 * position in the map's value order and fills the name and version from whichever of accessory,
 * remote or device is set. It then picks the button state: accessories go through
 * essentialsUpdateViews or defaultUpdateViews, and remotes and devices are handled inline, all
 * through setHubUpdateButtonState. The shared flags permissionGranted and accessoryVersionUpdated
 * are read on every bind, so they must be set before rows are refreshed; button taps go to the
 * delegate.
 */
package me.jalnerel.jalnerel.firmwareupdate.utils

import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar

import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.activities.ServiceBoundActivity
import me.jalnerel.jalnerel.firmwareupdate.utils.FirmwareUpdateAdapter.UpdateState.*
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.Characteristic
import me.jalnerel.jalnerel.models.PendingFirmwareUpdate

/**
 * Rows are addressed by index into data.values, so onBindViewHolder, getItemCount and getPosition
 * all rely on the map's iteration order staying the same between calls.
 */
class FirmwareUpdateAdapter(val context: ServiceBoundActivity,
                            var data: Map<String, PendingFirmwareUpdate>,
                            val delegate: FirmwareUpdateListAdapterDelegate ) :
    RecyclerView.Adapter<FirmwareUpdateCellHolder>() {

    /**
     * Read only in the remote and device branch, where false greys out and disables update
     * buttons; as it is read at bind time, changing it shows only after the affected rows are
     * rebound.
     */
    var permissionGranted: Boolean = false
    /**
     * Read only by defaultUpdateViews, where true makes a non-updating accessory show up to date
     * before any reachability or update check; the essentials path ignores it.
     */
    var accessoryVersionUpdated: Boolean = false

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FirmwareUpdateCellHolder {
        // attachToRoot is false because the RecyclerView attaches the row itself; parent is passed
        // only so the layout params resolve.
        val layoutView: View = LayoutInflater.from(parent.context)
            .inflate(R.layout.fragment_firmware_cell, parent, false)
        return FirmwareUpdateCellHolder(layoutView)
    }

    override fun onBindViewHolder(holder: FirmwareUpdateCellHolder, position: Int) {
        // The values are copied into a fresh array on every bind, so position n is the nth value
        // in the map's current iteration order.
        val array: Array<PendingFirmwareUpdate> = data.values.toTypedArray()
        val deviceItem = array[position]
        val firmwareVersion: String?
        with(holder) {
            // Rows without an update button are left as they are.
            val hubUpdateButton = hubUpdateButton ?: return
            // An accessory takes precedence over a remote, and a remote over a device, when more
            // than one is set on the same entry.
            if (deviceItem.accessory != null) {
                val accessory = deviceItem.accessory
                hubNameLabel.text = accessory!!.name

                val firmwareCharacteristic = accessory.getCharacteristic("3E", "52")
                firmwareVersion = if (firmwareCharacteristic?.stringValue != null)
                    // Keeps at most the first 10 characters: a 16-character "1.2.3-build-4567"
                    // becomes "1.2.3-buil", while "1.0" has length 3, so coerceAtMost gives 3 and
                    // substring(0, 3) returns it whole without throwing.
                    firmwareCharacteristic.stringValue!!.substring(0, 10.coerceAtMost(firmwareCharacteristic.stringValue!!.length))
                else
                    "N/A"
            } else if (deviceItem.remote != null) {
                val remote = deviceItem.remote!!
                hubNameLabel.text = remote.name
                firmwareVersion = remote.firmwareVersion
            } else if (deviceItem.device != null) {
                // Entries with only a device take their label from the defaultJalnerelRemoteName
                // format string filled with the entry's own name.
                val remoteName = String.format(context.getString(R.string.defaultJalnerelRemoteName), deviceItem.name)
                hubNameLabel.text = remoteName
                firmwareVersion = deviceItem.softwareVersion
            } else {
                // An entry with none of accessory, remote or device still gets a version text but
                // no button state is set for it below.
                firmwareVersion = "N/A"
            }

            // Only the remote and device branches can leave the version null; those rows show the
            // unknownFirmware text.
            if (firmwareVersion == null) {
                firmwareVersionLabel.setText(R.string.unknownFirmware)
            } else {
                firmwareVersionLabel.text = firmwareVersion
            }
            // Visibility is reset on every bind because holders are recycled and earlier binds may
            // have hidden the label or shown the bar.
            firmwareVersionLabel.visibility = View.VISIBLE
            progressBar.visibility = View.GONE

            if (deviceItem.accessory != null) {
                // Its booleanValue decides in both helpers whether an update is offered; a missing
                // characteristic counts as no update.
                val updateCharacteristic = deviceItem.accessory!!.getCharacteristic("A18E1901-CFA1-4D37-A10F-0071CEEEEEBD", "A18E1904-CFA1-4D37-A10F-0071CEEEEEBD")

                val isEssentialsDevice = deviceItem.accessory!!.isEssentials
                if (isEssentialsDevice)
                    essentialsUpdateViews(deviceItem, firmwareVersion, updateCharacteristic, holder)
                else
                    defaultUpdateViews(deviceItem, firmwareVersion, updateCharacteristic, holder)

            } else if (deviceItem.remote != null || deviceItem.device != null) {
                val progress = deviceItem.progress

                // These calls run in order and each overwrites the button, so the final state
                // depends on firmwareVersion: null ends at UP_TO_DATE (disabled), otherwise
                // RETRY_UPDATE, which is greyed and disabled when permission is not granted.
                if (deviceItem.updateState in setOf(PendingFirmwareUpdate.UPDATE_STATE.UPDATE_FAILED,
                        PendingFirmwareUpdate.UPDATE_STATE.NOT_UPDATING) && deviceItem.device != null) {
                    setHubUpdateButtonState(hubUpdateButton, UPDATE_AVAILABLE)
                    if(!permissionGranted) {
                        setHubUpdateButtonState(hubUpdateButton, PERMISSION_NOT_GRANTED)
                    }

                    if (firmwareVersion == null) {
                        setHubUpdateButtonState(hubUpdateButton, UP_TO_DATE)
                    } else {
                        setHubUpdateButtonState(hubUpdateButton, RETRY_UPDATE)
                        if(!permissionGranted) {
                            hubUpdateButton.background.setTint(context.resources.getColor(R.color.jalnerelLightGrey))
                            hubUpdateButton.isEnabled = false
                        }
                    }
                    progressBar.visibility = View.GONE
                }
                else if (deviceItem.updateState == PendingFirmwareUpdate.UPDATE_STATE.UPDATING ||
                    deviceItem.updateState == PendingFirmwareUpdate.UPDATE_STATE.WAITING_TO_UPDATE) {
                    // isEssentials defaults to false here, so the button text is cleared rather
                    // than showing a percentage.
                    setHubUpdateButtonState(hubUpdateButton, UPDATING, progress)
                    progressBar.visibility = View.GONE
                }
                else if (deviceItem.remote != null && deviceItem.remote!!.isUpdateAvailable) {
                    val remoteVersion = deviceItem.remote!!.availableFirmwareVersion
                    // Builds "<version text> <current> -> <available>", e.g. current "1.0" and
                    // available "1.1" give "<version text> 1.0 -> 1.1", with the unknownFirmware
                    // text standing in for a null current version.
                    val formatted = String.format(
                        context.resources.getString(R.string.version) + " %s",
                        firmwareVersion ?: context.getString(R.string.unknownFirmware)
                    )
                    val result = "$formatted -> $remoteVersion"
                    firmwareVersionLabel.text = result
                    setHubUpdateButtonState(hubUpdateButton, UPDATE_AVAILABLE)
                    if(!permissionGranted) {
                        hubUpdateButton.background.setTint(context.resources.getColor(R.color.jalnerelLightGrey))
                        hubUpdateButton.isEnabled = false
                    }
                    progressBar.visibility = View.GONE
                }
                else if(deviceItem.device != null && deviceItem.updateState != PendingFirmwareUpdate.UPDATE_STATE.UPDATE_COMPLETE) {
                    setHubUpdateButtonState(hubUpdateButton, UPDATE_AVAILABLE)
                    if(!permissionGranted) {
                        hubUpdateButton.background.setTint(context.resources.getColor(R.color.jalnerelLightGrey))
                        hubUpdateButton.isEnabled = false
                    }
                    progressBar.visibility = View.GONE
                }
                else {
                    // Reached by remotes with no update available and by devices whose update
                    // completed.
                    setHubUpdateButtonState(hubUpdateButton, UP_TO_DATE)
                    progressBar.visibility = View.GONE
                }
            }
            // The listener is replaced on every bind, so a recycled holder always acts on the
            // entry it was last bound to.
            hubUpdateButton.setOnClickListener {
                // Remote accessories with a failed or not started update show a help dialog before updating.
                if (deviceItem.updateState in setOf(PendingFirmwareUpdate.UPDATE_STATE.UPDATE_FAILED,
                        PendingFirmwareUpdate.UPDATE_STATE.NOT_UPDATING) && deviceItem.device != null
                    && deviceItem.accessory?.accessoryType == Accessory.TYPE.REMOTE) {
                    val alert = AlertDialog.Builder(context)
                    alert.setTitle(R.string.remoteHelp)
                    alert.setMessage(R.string.remoteUpdateFailed)
                    // The delegate is called only from the positive button, so dismissing the
                    // dialog in any other way starts no update.
                    alert.setPositiveButton(R.string.ok) { _: DialogInterface?, _: Int ->
                        delegate.firmwareUpdateButtonPressed(deviceItem)
                    }
                    val dialog = alert.create()
                    dialog.show()
                }
                else {
                    delegate.firmwareUpdateButtonPressed(deviceItem)
                }
            }
        }
    }

    /**
     * Counts the map's values, matching the array indexed in onBindViewHolder.
     */
    override fun getItemCount(): Int = data.values.toTypedArray().size

    /**
     * Linear scan comparing each entry's name; returns the index of the first match in the same
     * order used for binding, or -1 when no entry has that name.
     */
    fun getPosition(deviceName: String): Int {
        for (item in data.values.toTypedArray().withIndex()) {
            if (item.value.name == deviceName) {
                return item.index
            }
        }
        return -1
    }

    /**
     * progress and isEssentials affect only the UPDATING state; all other states ignore them.
     */
    private fun setHubUpdateButtonState(hubUpdateButton: Button, newState: UpdateState, progress: Float = 0.0f,
                                        isEssentials: Boolean = false) {
        // The adapter's context, not the button's.
        val context = this.context
        with(hubUpdateButton) {
            when (newState) {
                // Each branch sets background, text color, text and enabled state together so
                // nothing from a recycled row's previous state leaks through.
                UPDATE_AVAILABLE -> {
                    setBackgroundResource(R.drawable.button_firmware_update_green)
                    setTextColor(
                        ContextCompat.getColorStateList(context,R.color.button_firmware_update_green_selector)
                    )
                    setText(R.string.update)
                    isEnabled = true
                }

                UP_TO_DATE -> {
                    setBackgroundResource(R.drawable.button_firmware_update_green)
                    setTextColor(
                        ContextCompat.getColorStateList(context, R.color.button_firmware_update_green_selector)
                    )
                    setText(R.string.upToDate)
                    isEnabled = false
                }

                UPDATING -> {
                    setBackgroundResource(R.drawable.button_firmware_update_updating)
                    setTextColor(ContextCompat.getColor(context, R.color.black))
                    isEnabled = false
                    // Non-essentials rows show progress through the row's progress bar, so the
                    // button is left blank.
                    if (!isEssentials) text = ""
                    else {
                        // Below 1% progress a processing label is shown instead of a percentage.
                        if (progress < 1.0f) {
                            // Below 1% a processing label is shown; e.g. progress 0.5f falls here.
                            setText(context.getString(R.string.processing))
                        } else {
                            // Two leading spaces then the truncated integer percent: progress
                            // 42.7f gives "  42%".
                            val formatted = String.format("%s%d%%", "  ", progress.toInt())
                            text = formatted
                        }
                    }
                }

                RETRY_UPDATE -> {
                    setBackgroundResource(R.drawable.button_firmware_update_red)
                    setTextColor(
                        ContextCompat.getColorStateList(
                            context,
                            R.color.button_firmware_update_red_selector
                        )
                    )
                    // After the red background is tinted, the second setTextColor replaces the red
                    // selector, so the text ends up white.
                    background.setTint(context.resources.getColor(R.color.jalnerelBadgeRed))
                    setTextColor(
                        ContextCompat.getColorStateList(context, R.color.white)
                    )
                    setText(R.string.retryUpdate)
                    isEnabled = true
                }

                UNREACHABLE -> {
                    setBackgroundResource(R.drawable.button_firmware_update_green)
                    setTextColor(
                        ContextCompat.getColorStateList(context, R.color.button_firmware_update_green_selector)
                    )
                    setText(R.string.unreachable)
                    isEnabled = false
                }

                PERMISSION_NOT_GRANTED -> {
                    setBackgroundResource(R.drawable.button_firmware_update_green)
                    setTextColor(
                        ContextCompat.getColorStateList(context, R.color.button_firmware_update_green_selector)
                    )
                    setText(R.string.update)
                    isEnabled = false
                }
            }
        }
    }

    private fun setHubUpdateButtonState(hubUpdateButton: Button, newState: UpdateState, isEssentials: Boolean) {
        // Lets callers pass isEssentials without a progress value; with progress 0 an UPDATING
        // state would show the processing label, but the shown callers of this overload pass other
        // states.
        setHubUpdateButtonState(hubUpdateButton, newState, 0f, isEssentials)
    }

    /**
     * Each constant maps to one branch of the when in setHubUpdateButtonState, which sets its look
     * and whether it can be tapped.
     */
    enum class UpdateState {
        UPDATE_AVAILABLE,
        UP_TO_DATE,
        UPDATING,
        RETRY_UPDATE,
        UNREACHABLE,
        PERMISSION_NOT_GRANTED
    }

    /**
     * Checks run in order: the version-updated flag, then reachability, then the update
     * characteristic, falling back to up to date.
     */
    private fun defaultUpdateViews(pendingFirmwareUpdate: PendingFirmwareUpdate, firmwareVersion: String?, updateCharacteristic: Characteristic?, holder: FirmwareUpdateCellHolder) {
        with(holder) {
            // Rows without an update button are left as they are.
            val hubUpdateButton = hubUpdateButton ?: return
            // The safe call with == false is false for a null accessory, so a missing accessory
            // never counts as not updating.
            if (pendingFirmwareUpdate.accessory?.isUpdating == false && accessoryVersionUpdated) {
                setHubUpdateButtonState(hubUpdateButton,UP_TO_DATE)
            }
            else if (pendingFirmwareUpdate.accessory?.isReachable == false) {
                // An unreachable accessory that is still updating keeps its progress bar and
                // updating button instead of showing unreachable.
                if (pendingFirmwareUpdate.accessory?.isUpdating == true) {
                    progressBar.visibility = View.VISIBLE
                    setHubUpdateButtonState(hubUpdateButton,UPDATING,pendingFirmwareUpdate.progress)
                } else {
                    setHubUpdateButtonState(hubUpdateButton,UNREACHABLE)
                    firmwareVersionLabel.visibility = View.GONE
                    progressBar.visibility = View.GONE
                }
            }
            else if (updateCharacteristic != null && updateCharacteristic.booleanValue) {
                // The new version is read from one characteristic of the same service, falling
                // back to the "37" one; the !! below requires one of the two to exist whenever an
                // update is flagged.
                var newVersionCharacteristic = pendingFirmwareUpdate.accessory?.getCharacteristic("A18E1901-CFA1-4D37-A10F-0071CEEEEEBD", "A18E1905-CFA1-4D37-A10F-0071CEEEEEBD")
                if (newVersionCharacteristic == null)
                    newVersionCharacteristic = pendingFirmwareUpdate.accessory?.getCharacteristic("A18E1901-CFA1-4D37-A10F-0071CEEEEEBD", "37")
                val formatted = String.format(
                    context.resources.getString(R.string.version) + " %s",
                    firmwareVersion
                )
                val result = formatted + " -> " + newVersionCharacteristic!!.stringValue
                // The label is made visible again since the unreachable branch of an earlier bind
                // may have hidden it.
                firmwareVersionLabel.visibility = View.VISIBLE
                firmwareVersionLabel.text = result
                if (pendingFirmwareUpdate.accessory?.isUpdating == true) {
                    progressBar.visibility = View.VISIBLE
                    setHubUpdateButtonState(hubUpdateButton,UPDATING, pendingFirmwareUpdate.progress)
                } else {
                    setHubUpdateButtonState(hubUpdateButton,UPDATE_AVAILABLE)
                    progressBar.visibility = View.GONE
                }
            } else {
                setHubUpdateButtonState(hubUpdateButton,UP_TO_DATE)
            }
        }
    }

    /**
     * Without a flagged update the row shows the plain version and up to date; otherwise
     * unreachable and idle wins first, then a failed update, then the version arrow with an
     * updating or update-available button.
     */
    private fun essentialsUpdateViews(pendingFirmwareUpdate: PendingFirmwareUpdate, firmwareVersion: String?, updateCharacteristic: Characteristic?, holder: FirmwareUpdateCellHolder) {
        with(holder) {
            // Rows without an update button are left as they are.
            val hubUpdateButton = hubUpdateButton ?: return
            if (updateCharacteristic != null && updateCharacteristic.booleanValue) {
                // Unreachable accessories that are mid-update skip this branch so their progress
                // keeps showing.
                if (pendingFirmwareUpdate.accessory?.isReachable == false && pendingFirmwareUpdate.accessory?.isUpdating == false) {
                    setHubUpdateButtonState(hubUpdateButton,UNREACHABLE, true)
                    firmwareVersionLabel.visibility = View.GONE
                    progressBar.visibility = View.GONE
                }
                else if (pendingFirmwareUpdate.updateState == PendingFirmwareUpdate.UPDATE_STATE.UPDATE_FAILED) {
                    // A failed update can be retried only while the accessory is reachable.
                    if (pendingFirmwareUpdate.accessory?.isReachable == false) {
                        setHubUpdateButtonState(hubUpdateButton,UNREACHABLE, true)
                    } else {
                        setHubUpdateButtonState(hubUpdateButton,RETRY_UPDATE, true)
                    }
                    progressBar.visibility = View.GONE
                }
                else {
                    var newVersionCharacteristic = pendingFirmwareUpdate.accessory?.getCharacteristic("A18E1901-CFA1-4D37-A10F-0071CEEEEEBD", "A18E1905-CFA1-4D37-A10F-0071CEEEEEBD")
                    if (newVersionCharacteristic == null)
                        newVersionCharacteristic = pendingFirmwareUpdate.accessory?.getCharacteristic("A18E1901-CFA1-4D37-A10F-0071CEEEEEBD", "37")
                    val formatted = String.format(context.resources.getString(R.string.version) + " %s", firmwareVersion)
                    // Same fallback lookup as defaultUpdateViews; the !! needs one of the two
                    // characteristics to be present.
                    val result = formatted + " -> " + newVersionCharacteristic!!.stringValue
                    firmwareVersionLabel.text = result
                    if (pendingFirmwareUpdate.accessory?.isUpdating == true) {
                        setHubUpdateButtonState(hubUpdateButton, UPDATING, pendingFirmwareUpdate.progress, true)
                        // The bar is repositioned, then hidden below 1% so it matches the
                        // processing label the button shows in that range.
                        progressBarWithPercentage(hubUpdateButton, progressBar)
                        progressBar.visibility =
                            if (pendingFirmwareUpdate.progress < 1.0f) View.GONE else View.VISIBLE
                    } else {
                        setHubUpdateButtonState(hubUpdateButton, UPDATE_AVAILABLE, true)
                        progressBar.visibility = View.GONE
                    }
                }
            } else {
                // No update is flagged, so the label shows the current version alone.
                firmwareVersionLabel.text = firmwareVersion
                setHubUpdateButtonState(hubUpdateButton, UP_TO_DATE, true)
            }
        }
    }

    /**
     * Detaches the progress bar's end constraint in the button's parent, which must be a
     * ConstraintLayout or the cast throws, then sets its left margin from the
     * animation_selector_top_margin dimension.
     */
    private fun progressBarWithPercentage(hubUpdateButton: Button, progressBar: ProgressBar) {
        val constraintSet = ConstraintSet()
        (hubUpdateButton.parent as ConstraintLayout).let { cl ->
            constraintSet.clone(cl)
            constraintSet.clear(progressBar.id, ConstraintSet.END)
            constraintSet.applyTo(cl)
        }
        val params = progressBar.layoutParams as ConstraintLayout.LayoutParams
        params.leftMargin =
            context.resources.getDimensionPixelSize(R.dimen.animation_selector_top_margin)
        // Reassigning layoutParams is what makes the view pick up the changed margin.
        progressBar.layoutParams = params
    }

}
