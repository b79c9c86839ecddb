/*
 * Lists accessories with one switch per row for turning a motion sensor feature on or off. Binding
 * a reachable accessory queues a "canShowMotionSensor" write-then-read through the activity's
 * write controller. The decoded reply is stored in shared preferences, and binds read that stored
 * flag to show either the switch or an unavailable label. Switching on goes through a confirmation
 * dialog whose Enable button sends the show command, while switching off sends the hide command at
 * once. Each change of the switch saves the new motionSensorState to Realm.
 */
package me.jalnerel.jalnerel.adapters

import android.util.Base64
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.JsonIOException
import com.google.gson.JsonObject
import io.realm.Realm
import me.jalnerel.jalnerel.Constants
import me.jalnerel.jalnerel.Helpers
import me.jalnerel.jalnerel.JalnerelApplication
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.activities.ServiceBoundActivity
import me.jalnerel.jalnerel.homekitclient.networking.WriteController
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.utilities.SharedPreferenceHelpers
import org.json.JSONObject

/**
 * Rows are looked up by index into data, and the activity supplies the write controller and
 * service used for device commands.
 */
class BetaFeatureAdapter(val context: ServiceBoundActivity, val data: List<Accessory>) :
        RecyclerView.Adapter<BetaFeatureViewHolder>() {
    /**
     * Built on the first switch-on and reused afterwards, so its Enable action keeps the switch
     * and position captured at that first build.
     */
    private var dialog: AlertDialog? = null

    companion object {
        const val TAG = "BetaFeatureListAdapter"
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BetaFeatureViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.cell_base_feature, parent, false)
        return BetaFeatureViewHolder(view)
    }

    override fun getItemCount(): Int {
        return data.size
    }

    override fun onBindViewHolder(holder: BetaFeatureViewHolder, position: Int) {
        // If the Aurora is available to check if the motion sensor can be turned on, display the switch state accordingly
        // Otherwise assume it is the original state, and wait till it's available to mutate
        if (data[position].isReachable) {
            // Re-check to see if the Aurora is not able to turn on motion sensor
            recheckMotionSensor(data[position])
            // The switch is enabled only for reachable accessories; unreachable ones get a
            // disabled switch and no recheck.
            holder.motionSensorFeatureSwitch.isEnabled = true

            // The flag holds the last recheck reply, which arrives later and asynchronously, so
            // this bind may show the result of an earlier check.
            if (SharedPreferenceHelpers.getIsMotionSensorAllowed(context)) {
                holder.motionSensorFeatureSwitch.visibility = View.VISIBLE
                holder.unavailableLabel.visibility = View.GONE
            } else {
                holder.motionSensorFeatureSwitch.visibility = View.GONE
                holder.unavailableLabel.visibility = View.VISIBLE
            }
        } else {
            holder.motionSensorFeatureSwitch.isEnabled = false
        }

        holder.accessoryNameLabel.text = data[position].name
        holder.unavailableLabel.setOnClickListener { Helpers.sendCustomToast(R.string.motionSensorUnavailable) }

        // Get state of motion sensor
        holder.motionSensorFeatureSwitch.setOnCheckedChangeListener(null)
        // The listener was cleared just above, so setting the checked state here on bind or
        // recycling does not run the Realm write or send a command.
        holder.motionSensorFeatureSwitch.isChecked = data[position].getCharacteristic("85", "A18EA902-CFA1-4D37-A10F-0071CEEEEEBD") != null

        holder.motionSensorFeatureSwitch.setOnCheckedChangeListener { compoundButton, isChecked ->
            if (isChecked) {
                // The switch stays checked while the dialog is open; the command is sent only if
                // Enable is pressed.
                getEnableMotionSensorDialog(holder.motionSensorFeatureSwitch, position)
                if (!dialog?.isShowing!!) {
                    dialog?.show()
                }
            }

            // The new state is written as soon as the switch moves, before any dialog choice, and
            // use closes the Realm instance afterwards.
            Realm.getDefaultInstance().use { realm ->
                realm.executeTransaction {
                    data[position].motionSensorState = isChecked
                    realm.copyToRealmOrUpdate(data[position])
                }
            }

            // Only the off path sends its command here; the on path sends it from the dialog's
            // Enable button.
            if (!isChecked) {
                JalnerelApplication.mLoggingInstance
                        .sendFirebaseEvent(TAG, "Motion Sensor Service Turned Off")
                sendMotionSensorCommandToAurora(false, position)
            }
        }
    }

    internal fun sendMotionSensorCommandToAurora(show: Boolean, position: Int) {
        // With no write controller the safe call sends nothing; no completion callback is passed.
        context.writeController?.writeShowMotionSensor(data[position], show, null)
    }

    private fun getEnableMotionSensorDialog(compoundButton: SwitchCompat, position: Int) {
        // Guard so only one dialog instance is ever built for this adapter.
        if (dialog == null) {
            dialog = AlertDialog.Builder(context)
                    .setTitle(R.string.enablingMotionSensor)
                    .setMessage(R.string.enablingMotionSensorMessage)
                    .setPositiveButton(R.string.enable) { _, _ ->
                        sendMotionSensorCommandToAurora(true, position)
                        JalnerelApplication.mLoggingInstance
                                .sendFirebaseEvent(TAG, "Motion Sensor Service Turned On")
                        // The switch is normally already checked from the user's toggle, so this
                        // does not change state and does not run the listener again.
                        compoundButton.isChecked = true
                    }
                    .setNegativeButton(R.string.cancel) { _, _ -> }
                    .setCancelable(false)
                    .create()
        }
    }

    private fun recheckMotionSensor(auroraAccessory: Accessory) {
        var json: JSONObject

        // Without a bound service and write controller no check is queued, and the stored flag
        // keeps its previous value.
        if (context.service != null && context.writeController != null) {
            json = JSONObject().put("command", "canShowMotionSensor")
            context.writeController?.queueWriteThenRead(
                    auroraAccessory, json.toString(),
                    object : WriteController.QueuedRead.QueuedReadListener {
                        override fun readCompleted(read: WriteController.QueuedRead) {
                            // The read value holds Base64 text of a UTF-8 JSON reply; with no
                            // bytes the callback returns and nothing is stored.
                            val data = Base64.decode(read.characteristic?.byteArrayValue ?: return, Base64.DEFAULT)
                            val text = String(data, Charsets.UTF_8)

                            try {
                                val responseBodyJsonObject = Gson().fromJson(text, JsonObject::class.java)
                                // Stores true only when the key is present and true; for
                                // {"canShowMotionSensor":true} it stores true, and with the key
                                // missing it stores false.
                                SharedPreferenceHelpers.putIsMotionSensorAllowed(
                                        this@BetaFeatureAdapter.context,
                                        responseBodyJsonObject.get("canShowMotionSensor") != null &&
                                                responseBodyJsonObject.get("canShowMotionSensor").asBoolean)
                            } catch (e: JsonIOException) {
                                // On these errors the stored flag is left unchanged.
                                Log.e(TAG, "Error reading JSON object", e)
                            } catch (e: NullPointerException) {
                                Log.e(TAG, "Error reading JSON object", e)
                            }
                        }

                        // Failed reads are ignored, so the stored flag keeps its previous value.
                        override fun readFailed(read: WriteController.QueuedRead?, reason: Constants.FAILURE_REASON) {

                        }

                    }
            )
        }
    }
}
