/*
 * Shows the warnings of one accessory, chosen by a UUID extra on the launching intent, as a
 * RecyclerView list with a separate cell layout for each kind of warning. onResume registers a
 * broadcast receiver and reloads the list, and onPause unregisters it. When a reachability
 * broadcast names a characteristic of one particular type, the receiver looks up the accessory and
 * asks the inherited read controller to read its warnings. The controller's callback then reloads
 * the list. The adapter reads the activity's warnings field directly, so each reload replaces that
 * list and then notifies the adapter.
 */
package me.jalnerel.jalnerel.activities

import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.realm.Realm
import kotlinx.android.synthetic.main.activity_warnings.*
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.customui.EmptyViewHolder
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.Characteristic
import me.jalnerel.jalnerel.models.Warning
import me.jalnerel.jalnerel.models.dao.AccessoryRealmFinder

class WarningsActivity : ServiceBoundActivity() {

    /**
     * The list the adapter shows. It stays empty until updateWarnings finds an accessory that has
     * display warnings.
     */
    private var warnings: List<Warning> = emptyList()

    private var accessory:Accessory? = null

    /**
     * Only registered between onResume and onPause. Both calls must stay paired, because Android
     * throws when a receiver that is not registered is unregistered.
     */
    private val updateReciever = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {

            when(intent.action) {
                "me.jalnerel.jalnerel.ACCESSORY_REACHABILITY_CHANGED" -> {

                    // this helps ensure that the warnings are up-to-date
                    intent.extras?.let { extras ->
                        val characteristicUuid = extras.getString("CHARACTERISTIC_UUID_KEY", "")
                        // The Realm instance is opened per broadcast, and use closes it once the
                        // block ends.
                        val realm = Realm.getDefaultInstance()
                        realm.use {
                            val characteristic = it.where(Characteristic::class.java)
                                .equalTo("uuid", characteristicUuid)
                                .findFirst()

                            // Broadcasts are ignored unless the characteristic exists in the
                            // database and has exactly this type.
                            characteristic?.type?.let { type ->
                                if (type == "A18E7905-CFA1-4D37-A10F-0071CEEEEEBD") {
                                    // Extras are already known to be non-null inside the let. The
                                    // accessory lookup skips records marked deleted, so it yields
                                    // null for a deleted accessory.
                                    val accessoryUuid = intent.extras!!.getString("ACCESSORY_UUID_KEY", "")

                                    val accessory = it.where(Accessory::class.java)
                                        .equalTo("uuid", accessoryUuid)
                                        .equalTo("deleted", false)
                                        .findFirst()

                                    // Only starts the read; the list itself is refreshed later,
                                    // when the read controller calls back.
                                    getWarningForAccessory(accessory)

                                    JalnerelLog.d(TAG, "warnings updated")
                                }

                            }
                        }
                    }

                }
            }

        }
    }

    /**
     * Inflates the layout and attaches the adapter once. No data is loaded here, because onResume
     * does that on every return to the screen.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_warnings)

        val warningAdapter = WarningListAdapter()
        warningsList.adapter = warningAdapter
        warningsList.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)

        backButton.setOnClickListener { finish() }
    }

    override fun onResume() {
        super.onResume()

        val filter = IntentFilter()
        filter.addAction("me.jalnerel.jalnerel.ACCESSORY_REACHABILITY_CHANGED")
        registerReceiver(updateReciever, filter)

        updateWarnings()
    }

    override fun onPause() {
        super.onPause()

        unregisterReceiver(updateReciever)
    }

    private fun updateWarnings() {
        // The accessory to show comes from the launching intent's extra. Without that extra, the
        // list and subtitle are left as they are and the adapter is only told to redraw.
        val accessoryUUID = intent.getStringExtra("ACCESSORY_UUID_TAG")

        if (accessoryUUID != null) {
            accessory = AccessoryRealmFinder.findAccessoryCopyFromUUID(accessoryUUID)

            toolbarSubText.text = accessory?.name

            // A null accessory or null displayWarnings keeps the previous list rather than
            // clearing it.
            accessory?.displayWarnings?.let { displayWarnings ->
                warnings = displayWarnings
            }

        }

        // Redraws every row, because the whole list may have been replaced.
        warningsList.adapter?.notifyDataSetChanged()
    }

    private fun getWarningForAccessory(accessory: Accessory?) {
        // Copying the inherited property into a local lets the null check hold for the call that
        // follows.
        val readController = readController
        if (readController != null && accessory != null) {
            readController.readWarnings(accessory!!) { _ ->
                // call back to controller has finished
                updateWarnings()
            }

        }
    }

    /**
     * getItemViewType picks a view-type constant for each item, onCreateViewHolder inflates the
     * matching layout, and onBindViewHolder casts the holder back on the assumption that both used
     * the same mapping.
     */
    inner class WarningListAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        inner class AccessoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val accessoryLabel: TextView = itemView.findViewById(R.id.accessoryLabel)
        }

        inner class PowerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val powerSupplyLabel: TextView = itemView.findViewById(R.id.powerSupplyLabel)
            val brightnessLabel: TextView = itemView.findViewById(R.id.brightnessLabel)
        }

        inner class ErrorViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val errorType: TextView = itemView.findViewById(R.id.errorType)
        }

        inner class NoRotationViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
        inner class MixedPowerSuppliesViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return when(viewType) {
                // Each view type has its own layout. An unknown type falls back to the no-rotation
                // cell.
                ACCESSORY_CELL -> AccessoryViewHolder(LayoutInflater.from(this@WarningsActivity).inflate(R.layout.cell_warning_title, parent, false))
                EMPTY_CELL -> EmptyViewHolder(LayoutInflater.from(this@WarningsActivity).inflate(R.layout.cell_warning_empty, parent, false))
                POWER_CELL -> PowerViewHolder(LayoutInflater.from(this@WarningsActivity).inflate(R.layout.cell_warning_power_supply, parent, false))
                ERROR_CELL -> ErrorViewHolder(LayoutInflater.from(this@WarningsActivity).inflate(R.layout.cell_warning_panel_error, parent, false))
                NO_ROTATION_CELL -> NoRotationViewHolder(LayoutInflater.from(this@WarningsActivity).inflate(R.layout.cell_warning_no_rotation, parent, false))
                MIXED_POWER_CELL -> MixedPowerSuppliesViewHolder(LayoutInflater.from(this@WarningsActivity).inflate(R.layout.cell_warning_mixed_power_supply, parent, false))
                else -> NoRotationViewHolder(LayoutInflater.from(this@WarningsActivity).inflate(R.layout.cell_warning_no_rotation, parent, false))
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

            // The type checks here must match getItemViewType, or the holder casts below throw
            // ClassCastException.
            getItem(position)?.let { warning ->
                if (warning is Accessory) {
                    (holder as AccessoryViewHolder).accessoryLabel.text = warning.name
                    return
                } else if (warning is Warning.LimitedPower) {
                    (holder as PowerViewHolder).powerSupplyLabel.text = getString(R.string.powerSuppliesFraction).format(warning.currSupplies, warning.minSupplies)
                    // The brightness fraction becomes a whole percentage by truncation. For
                    // example, 0.75 gives 75 and 0.999 gives 99.
                    holder.brightnessLabel.text = getString(R.string.brightnessCap).format((warning.scaledBrightness*100).toInt())

                    // Tapping a limited-power row opens the power supply helper for that warning's
                    // accessory.
                    holder.itemView.setOnClickListener {
                        val activity = Intent(this@WarningsActivity, PowerSupplyHelperActivity::class.java)
                        activity.putExtra(PowerSupplyHelperActivity.ACCESSORY_UUID_TAG, warning.accessoryUuid)

                        startActivity(activity)
                    }

                } else if (warning is Warning.PanelError) {

                    // the error type names a string resource field
                    try {
                        // The error type's text is used as the name of a static field in R.string,
                        // read by reflection to get the resource id. A null error type or a
                        // missing field falls into the catch, which leaves the label text
                        // unchanged.
                        val panelErrorType = warning.errorType!!
                        val f = R.string::class.java.getDeclaredField(panelErrorType.toString())
                        val resID = f.getInt(f)

                        val panelErrString = getString(resID)
                        (holder as ErrorViewHolder).errorType.text = panelErrString
                    } catch(e:Exception) {
                        e.printStackTrace()
                    }

                } else if (warning is Warning.NoRotation) {

                    // Tapping a no-rotation row opens accessory setup at its single orientation
                    // step.
                    holder.itemView.setOnClickListener {
                        val activity = Intent(this@WarningsActivity, AuroraSetupActivity::class.java)
                        activity.putExtra("ACCESSORY_UUID_TAG", warning.accessoryUuid)
                        activity.putExtra("SINGLE_STEP", "orientation")

                        startActivity(activity)
                    }
                } else if (warning is Warning.MixedPower) {

                    // The mixed-power dialog shows only a title and a description, with no
                    // buttons.
                    holder.itemView.setOnClickListener {
                        val dialog = AlertDialog.Builder(this@WarningsActivity)
                            .setTitle(R.string.mixedSuppliesTitle)
                            .setMessage(R.string.mixedSuppliesDescription)
                        dialog.show()
                    }
                }
            }

        }

        /**
         * One row for each warning, with no extra header or footer rows.
         */
        override fun getItemCount() = warnings.count()

        override fun getItemViewType(position: Int): Int {
            return when (getItem(position)) {
                is Accessory -> ACCESSORY_CELL
                is Warning.LimitedPower -> POWER_CELL
                is Warning.PanelError -> ERROR_CELL
                is Warning.MixedPower -> MIXED_POWER_CELL
                is Warning.NoRotation -> NO_ROTATION_CELL
                // Reached only if the list itself holds a null entry.
                null -> EMPTY_CELL
                else -> ACCESSORY_CELL
            }
        }

        /**
         * Indexes the list directly. RecyclerView only passes positions from 0 to getItemCount() -
         * 1.
         */
        private fun getItem(position: Int): Any? {
            return warnings[position]
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        return when (item.itemId) {
            // The toolbar's home arrow behaves like the system back button.
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    companion object {
        private const val TAG = "WarningsActivity"

        /**
         * View-type ids. They only need to be distinct from one another and to match the mapping
         * in onCreateViewHolder.
         */
        private const val ACCESSORY_CELL = 0
        private const val EMPTY_CELL = 1
        private const val POWER_CELL = 2
        private const val ERROR_CELL = 3
        private const val NO_ROTATION_CELL = 4
        private const val MIXED_POWER_CELL = 6
    }
}
