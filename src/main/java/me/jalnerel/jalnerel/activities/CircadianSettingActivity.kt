/*
 * Edits a home's circadian lighting schedule, in auto or manual mode, then saves it to the
 * database and sends it to accessories. onCreate reads the intent extras, loads the view model
 * from the database, and only then builds the UI, because the UI reads values from both. A radio
 * group swaps two tagged fragments in one container. A location picked in LocationSearchActivity
 * comes back through onActivityResult. Saving validates the three schedule cells, stores them as a
 * flat string array, and writes hex-encoded time, zone offset, coordinates and setting to matching
 * accessories.
 */
package me.jalnerel.jalnerel.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider

import java.util.Date
import java.util.TimeZone

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope

import me.jalnerel.jalnerel.Helpers
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.fragments.CircadianSettingsFragment
import me.jalnerel.jalnerel.models.dao.CircadianDAO
import me.jalnerel.jalnerel.models.dao.HomeDAO
import me.jalnerel.jalnerel.viewmodels.CircadianSettingViewModel

class CircadianSettingActivity : ServiceBoundActivity(), CoroutineScope by MainScope() {

    /**
     * Both fragments are built once in setUpUI and kept here, so the radio listener can add one
     * later if no fragment with its tag is attached yet.
     */
    private var autoSettingsFragment: CircadianSettingsFragment? = null
    private var manualSettingsFragment: CircadianSettingsFragment? = null
    private var autoManualSegment: RadioGroup? = null
    private lateinit var circVM: CircadianSettingViewModel
    /**
     * OPENED_FROM_DEVICE hides the back arrow, and on save it sets a RESULT_OK result for the
     * caller.
     */
    private var openedFrom = OPENED_FROM_GLOBAL
    /**
     * An empty value means every essentials accessory in the current home receives the config;
     * otherwise only the accessory with this UUID does.
     */
    private var accessoryUUID = ""

    @Override
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // parseIntent must run before setUpUI, which reads openedFrom. setUpViewModel must also
        // precede it, since location and type come from circVM.
        parseIntent()
        setUpViewModel()
        setUpUI()
    }

    private fun parseIntent() {
        intent.extras?.apply {
            openedFrom = getInt("OPENED_FROM", OPENED_FROM_GLOBAL)
            accessoryUUID = getString("ACCESSORY_UUID_TAG", "")
        }
    }

    private fun setUpUI() {
        setContentView(R.layout.activity_circadian_setting)

        if (openedFrom == OPENED_FROM_DEVICE) findViewById<ImageView>(R.id.backButton).visibility =
            View.INVISIBLE

        findViewById<TextView>(R.id.location_value).text = circVM.location

        autoManualSegment = findViewById(R.id.segment_circadian)
        manualSettingsFragment = CircadianSettingsFragment.newInstance(CircadianSettingsFragment.TYPE.MANUAL)
        autoSettingsFragment = CircadianSettingsFragment.newInstance(CircadianSettingsFragment.TYPE.AUTO)

        if (circVM.type == CircadianSettingsFragment.TYPE.MANUAL) {
            findViewById<RadioButton>(R.id.auto_button).isSelected = false
            findViewById<RadioButton>(R.id.auto_button).isChecked = false
            findViewById<RadioButton>(R.id.manual_button).isChecked = true
            findViewById<RadioButton>(R.id.manual_button).isSelected = true
            // The tag lookup stops a second copy from being added when the fragment manager has
            // restored the fragment after recreation.
            if (supportFragmentManager.findFragmentByTag("MANUAL") == null) {
                val info = supportFragmentManager.beginTransaction()
                info.add(R.id.circadianColorSelector, manualSettingsFragment!!, "MANUAL").commit()
            }
        } else {
            findViewById<RadioButton>(R.id.manual_button).isSelected = false
            findViewById<RadioButton>(R.id.manual_button).isChecked = false
            findViewById<RadioButton>(R.id.auto_button).isChecked = true
            findViewById<RadioButton>(R.id.auto_button).isSelected = true
            if (supportFragmentManager.findFragmentByTag("AUTO") == null) {
                val info = supportFragmentManager.beginTransaction()
                info.add(R.id.circadianColorSelector, autoSettingsFragment!!, "AUTO").commit()
            }
        }
        // The mode is chosen by the checked button's label text. A label that is neither "Auto"
        // nor "Manual" changes nothing but still commits an empty back-stack entry.
        autoManualSegment!!.setOnCheckedChangeListener { group, _ ->
            val info = supportFragmentManager.beginTransaction()
            val button = findViewById<RadioButton>(group.checkedRadioButtonId)
            val string = button.text

            if (string == "Auto") {
                circVM.type = CircadianSettingsFragment.TYPE.AUTO
                // The new mode's fragment is shown, or added if absent, and the other is hidden
                // rather than removed. Both stay attached, so toggling back keeps their state.
                if (supportFragmentManager.findFragmentByTag("AUTO") != null) {
                    info.show(supportFragmentManager.findFragmentByTag("AUTO")!!)
                } else {
                    info.add(R.id.circadianColorSelector, autoSettingsFragment!!, "AUTO")
                }
                if (supportFragmentManager.findFragmentByTag("MANUAL") != null) {
                    info.hide(supportFragmentManager.findFragmentByTag("MANUAL")!!)
                }
            } else if (string == "Manual") {
                circVM.type = CircadianSettingsFragment.TYPE.MANUAL
                if (supportFragmentManager.findFragmentByTag("MANUAL") != null) {
                    info.show(supportFragmentManager.findFragmentByTag("MANUAL")!!)
                } else {
                    info.add(R.id.circadianColorSelector, manualSettingsFragment!!, "MANUAL")
                }
                if (supportFragmentManager.findFragmentByTag("AUTO") != null) {
                    info.hide(supportFragmentManager.findFragmentByTag("AUTO")!!)
                }
            }
            info.addToBackStack(null)
            info.commit()
        }

        findViewById<ImageView>(R.id.edit_location).setOnClickListener {
            val intent = Intent(this, LocationSearchActivity::class.java)
            // The result is handled in onActivityResult under the same request code, 112.
            startActivityForResult(intent, locationRequestCode)
        }
    }

    private fun setUpViewModel() {
        circVM = ViewModelProvider(this).get(CircadianSettingViewModel::class.java)
        circVM.readDB()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only an OK result for the location request is applied. Missing Latitude or Longitude
        // extras default to 0, and the zone is looked up from its ID string.
        if (requestCode == locationRequestCode && resultCode == RESULT_OK) {
            circVM.location = data?.getStringExtra("Location").toString()
            circVM.latitude = data!!.getFloatExtra("Latitude", 0.0f)
            circVM.longitude = data.getFloatExtra("Longitude", 0.0f)
            val timeZone = data.getStringExtra("Timezone")
            circVM.timeZone = TimeZone.getTimeZone(timeZone!!)
            findViewById<TextView>(R.id.location_value).text = circVM.location
        }

    }

    @Override
    override fun onBackPressed() {
        // The system back action never pops fragments directly; it always goes through the
        // save/discard prompt.
        backButtonClicked(null)
    }

    fun backButtonClicked(view: View?) {
        // Save runs the full save path, while Discard closes the activity without persisting
        // anything.
        AlertDialog.Builder(this, R.style.DialogTheme)
            .setTitle(R.string.warning)
            .setMessage(R.string.exit_without_saving)
            .setPositiveButton(R.string.save) { _, _ ->
                saveButtonClicked(null)
            }
            .setNegativeButton(R.string.discard) { _, _ ->
                finish()
            }
            .show()
    }

    fun saveButtonClicked(view: View?) {
        // saveToDB runs before the location check, so a valid schedule is stored even when the
        // empty-location warning is shown and nothing is written to devices.
        if(validateConfig()) {
            saveToDB()
            if (circVM.location != "") {
                // Only a caller opened from a device receives an explicit result; the global entry
                // point sets none.
                when(openedFrom){
                    OPENED_FROM_DEVICE -> {
                        setResult(RESULT_OK, Intent())
                    }
                }
                // The activity closes from the write success callback, not here.
                writeConfigToDevices()
                JalnerelLog.d(TAG, "Saving circadian settings")
            } else {
                AlertDialog.Builder(this, R.style.DialogTheme)
                    .setTitle(R.string.warning)
                    .setMessage("Please enter your location")
                    .setPositiveButton(R.string.ok) { dialog, _ ->
                        dialog.dismiss()
                    }
                    .show()
            }
        } else {
            AlertDialog.Builder(this, R.style.DialogTheme)
                .setTitle(R.string.error)
                .setMessage(R.string.cctConfigError)
                .setPositiveButton(R.string.ok) { dialog, _ ->
                    dialog.dismiss()
                }
                .show()
        }
    }

    /**
     * Needs cells 0, 1 and 2 to be non-null. Checks that cell0(0) ≤ cell1(1) ≤ cell1(0) ≤
     * cell2(2), where cellN(k) is getMinsFromDayStart(k). For example, 360, 720, 1080, 1320
     * passes, but raising cell1(1) to 1100 fails because 1100 > 1080.
     */
    private fun validateConfig(): Boolean {
        var valid = circVM.cells?.get(0)?.getMinsFromDayStart(0)!! <=
                circVM.cells?.get(1)?.getMinsFromDayStart(1)!!
        if (circVM.cells?.get(1)?.getMinsFromDayStart(1)!! >
                circVM.cells?.get(1)?.getMinsFromDayStart(0)!!) valid = false
        if (circVM.cells?.get(1)?.getMinsFromDayStart(0)!! >
                circVM.cells?.get(2)?.getMinsFromDayStart(2)!!) valid = false
        return valid
    }

    private fun saveToDB() {
        // Builds 23 entries in a fixed order: index 0 holds "0", 1–2 the offsets of cells 0 and 2,
        // and 3–5 the constants. Indexes 6–11 hold auto temperatures and colors, 12–15 minute
        // marks and spans, 16 a constant, and 17–22 manual temperatures and colors. Temperature
        // and color groups run in cell order 1, 2, 0.
        val period = arrayListOf<String>()
        period.add("0")
        period.add(circVM.cells?.get(0)?.offset.toString())
        period.add(circVM.cells?.get(2)?.offset.toString())
        period.add("60")
        period.add("60")
        period.add("10")
        period.add(circVM.cells?.get(1)?.autoTemperature!!.toString())
        period.add(circVM.cells?.get(2)?.autoTemperature!!.toString())
        period.add(circVM.cells?.get(0)?.autoTemperature!!.toString())
        period.add(circVM.cells?.get(1)?.autoColor.toString())
        period.add(circVM.cells?.get(2)?.autoColor.toString())
        period.add(circVM.cells?.get(0)?.autoColor.toString())
        period.add(circVM.cells?.get(0)?.getMinsFromDayStart(0).toString())
        period.add(circVM.cells?.get(1)?.getMinsFromDayStart(0).toString())
        // A span is the absolute gap between two marks. Marks of 360 and 720 give "360", and
        // swapped marks still give a positive span.
        period.add(Math.abs(circVM.cells?.get(1)?.getMinsFromDayStart(1)!! - circVM.cells?.get(0)?.getMinsFromDayStart(0)!!).toString())
        period.add(Math.abs(circVM.cells?.get(2)?.getMinsFromDayStart(2)!! - circVM.cells?.get(1)?.getMinsFromDayStart(0)!!).toString())
        period.add("10")
        period.add(circVM.cells?.get(1)?.manualTemperature!!.toString())
        period.add(circVM.cells?.get(2)?.manualTemperature!!.toString())
        period.add(circVM.cells?.get(0)?.manualTemperature!!.toString())
        period.add(circVM.cells?.get(1)?.manualColor.toString())
        period.add(circVM.cells?.get(2)?.manualColor.toString())
        period.add(circVM.cells?.get(0)?.manualColor.toString())
        // circVM.type must be non-null here, and the stored zone is saved by its ID string.
        CircadianDAO.updateCircadianSetting(
            period.toTypedArray(),
            circVM.location,
            circVM.type!!,
            true,
            circVM.longitude,
            circVM.latitude,
            circVM.timeZone.id
        )
    }

    private fun writeConfigToDevices() {
        // Epoch seconds as 16 lowercase hex digits; 255 seconds becomes "00000000000000ff".
        val tm = String.format("%016x", (System.currentTimeMillis() / 1000))
        JalnerelLog.d(TAG, "tm: $tm")
        // The zone offset at the current instant, daylight saving included, converted to seconds.
        // A negative offset prints in two's complement, so −18000 becomes "ffffffffffffb9b0".
        val tz = String.format("%016x", (circVM.timeZone.getOffset(Date().time) / 1000L))
        JalnerelLog.d(TAG, "tz: $tz")
        var lglt = ""
        // Degrees times 1000, truncated to Int and padded to 8 hex digits, so lglt is 16
        // characters. A longitude of −122.4 gives "fffe21e0".
        lglt += String.format("%08x", (circVM.longitude * 1000).toInt()) // longitude
        lglt += String.format("%08x", (circVM.latitude * 1000).toInt()) // latitude
        JalnerelLog.d(TAG, "lglt: $lglt")
        val circ = circVM.type?.let { CircadianDAO.getCircadianLightingSetting(it) }.toString()
        for (a in HomeDAO.accessoriesForCurrentHome()) {
            // Only essentials accessories are written. Each match gets its own writeAutoCCT call
            // with the same four byte arrays.
            if(a.isEssentials) {
                if ((accessoryUUID == a.uuid) || accessoryUUID.isEmpty()) {
                    writeController.writeAutoCCT(a,
                        Helpers.toByteArray(tm),
                        Helpers.toByteArray(tz),
                        Helpers.toByteArray(lglt),
                        Helpers.toByteArray(circ),
                        {
                            JalnerelLog.d(TAG, "Wrote: $tm")
                            JalnerelLog.d(TAG, "Wrote: $tz")
                            JalnerelLog.d(TAG, "Wrote: $lglt")
                            JalnerelLog.d(TAG, "Wrote config to device: $circ")
                            // Any single successful write closes the activity. A failed write only
                            // shows a toast, so the user can try again.
                            finish()
                        },
                        {
                            Toast.makeText(this, R.string.circadian_failed, Toast.LENGTH_SHORT).show()
                        }
                    )
                }
            }
        }
    }

    companion object {
        const val TAG = "CircadianSetting"
        const val FIREBASE_EVENT_LABEL = "Devices"
        const val temperatureRequestCode = 111
        const val locationRequestCode = 112
        const val OPENED_FROM_DEVICE = 0
        const val OPENED_FROM_GLOBAL = 1
    }
}
