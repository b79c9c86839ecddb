/*
 * Loads the accessory copy named by the extra and builds the panel view that matches its product
 * kind from the stored layout and rotation. Once the hub service binds, calibration starts on the
 * device, and the progress bar hides when that write succeeds. Per-panel factors live in
 * calibrationValues, and the whole map is sent on every change. The saved flag decides in
 * onDestroy whether the session is kept or discarded.
 */
package me.jalnerel.jalnerel.panelcalibration.activities

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.SeekBar
import androidx.core.view.doOnLayout
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.activities.ServiceBoundActivity
import me.jalnerel.jalnerel.customui.ColourView
import me.jalnerel.jalnerel.customui.ColourWheelView
import me.jalnerel.jalnerel.customui.panel.AuroraView
import me.jalnerel.jalnerel.customui.panel.CanvasView
import me.jalnerel.jalnerel.customui.panel.LinesView
import me.jalnerel.jalnerel.customui.panel.Panel
import me.jalnerel.jalnerel.customui.panel.PanelView
import me.jalnerel.jalnerel.customui.panel.UlpView
import me.jalnerel.jalnerel.customui.panel.ZoomableLayout
import me.jalnerel.jalnerel.homekitclient.networking.HubConnectionService
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.Aurora
import me.jalnerel.jalnerel.models.Bulb
import me.jalnerel.jalnerel.models.dao.AccessoryRealmFinder
import me.jalnerel.jalnerel.panelcalibration.R
import org.json.JSONArray
import org.json.JSONObject
import java.util.ArrayList

/**
 * Panel colour calibration. Step 1: the panels light in the calibration colour; the user selects
 * panels and sets their brightness and colour factor, each change sent with setPrCalibration.
 * Step 2 adds the preview; colours and whites from the wheel and temperature bar show on the
 * panels in either step. Next saves the calibration on the
 * device (applyPrCalibration); leaving before that discards it (discardPrCalibration).
 * Extra: ACCESSORY_UUID_TAG.
 */
class PanelCalibrationActivity : ServiceBoundActivity(), PanelView.AuroraViewListener,
    ColourWheelView.ColourWheelViewDelegate {

    companion object {
        private const val TAG = "PanelCalibration"
        /**
         * The percent value both bars start at. Panels with no stored factors also report it.
         */
        private const val DEFAULT_FACTOR = 100
        private const val MIN_TEMPERATURE = 2128
        private const val MAX_TEMPERATURE = 6535
    }

    private lateinit var accessory: Accessory
    private lateinit var panelView: PanelView
    /** panelId to (brightness, colour factor), both in percent */
    private val calibrationValues = HashMap<Int, IntArray>()
    /**
     * True in the preview step, where Back returns to step 1 instead of leaving.
     */
    private var isPreviewing = false
    /**
     * Set only by a successful save. onDestroy discards the calibration otherwise.
     */
    private var saved = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val found = AccessoryRealmFinder.findAccessoryCopyFromUUID(intent.getStringExtra("ACCESSORY_UUID_TAG") ?: "")
        // Without an accessory the activity closes before setContentView, and accessory stays
        // uninitialised. onDestroy checks isInitialized for this case.
        if (found == null) {
            JalnerelLog.e(TAG, "No accessory for ACCESSORY_UUID_TAG")
            finish()
            return
        }
        accessory = found
        setContentView(R.layout.activity_panel_calibration)

        // Checked in order: Aurora first, then ULP or Elements, then Canvas. Anything else gets a
        // LinesView.
        panelView = when {
            accessory.isAurora -> AuroraView(this)
            accessory.isULP || accessory.isElements -> UlpView(this)
            accessory.isCanvas -> CanvasView(this)
            else -> LinesView(this)
        }
        findViewById<ZoomableLayout>(R.id.zoomableLayout).addView(panelView)
        try {
            panelView.initWithLayoutString(accessory.getCharacteristic(
                "A18E7901-CFA1-4D37-A10F-0071CEEEEEBD", "A18E7903-CFA1-4D37-A10F-0071CEEEEEBD")?.stringValue ?: "")
        } catch (e: IllegalArgumentException) {
            // An invalid layout string leaves the view without panels
        }
        (accessory.getCharacteristic("A18E7901-CFA1-4D37-A10F-0071CEEEEEBD", "A18E7904-CFA1-4D37-A10F-0071CEEEEEBD")
            ?.value as? Number)?.let { panelView.rotationAngle = it.toFloat() }
        panelView.listener = this
        // Set after the layout and listener, so presses reach auroraViewPanelPressed.
        panelView.setCalibrateMode(true)

        // Index 0 of each panel's array holds brightness and index 1 holds the colour factor.
        // These match the brightness and colorFactor keys in writeCalibrationValues.
        setUpSeekBar(R.id.brightnessSeekBar, R.id.brightnessEditText, 0)
        setUpSeekBar(R.id.colorFactorSeekBar, R.id.colorFactorEditText, 1)
        findViewById<View>(R.id.clearSelectionButton).setOnClickListener { panelView.clearSelectedPanels() }
        findViewById<View>(R.id.nextButton).setOnClickListener { nextPressed() }
        findViewById<View>(R.id.backButton).setOnClickListener { onBackPressed() }

        findViewById<ColourWheelView>(R.id.colourWheelView).apply {
            setDelegate(this@PanelCalibrationActivity)
            // the wheel places its bulb from its centre, known once it is laid out
            doOnLayout { bulbsArray = listOf(Bulb().also { it.accessory = accessory; it.brightness = 100 }) }
        }
        // The bar runs from 0 to 6535 − 2128 = 4407. On release its progress is offset by
        // MIN_TEMPERATURE, so progress 0 sends 2128 and the full bar sends 6535.
        findViewById<SeekBar>(R.id.temperatureSeekBar).max = MAX_TEMPERATURE - MIN_TEMPERATURE
        findViewById<SeekBar>(R.id.temperatureSeekBar).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {}
            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                // The ?. skips the write while writeController is null.
                writeController?.writeTemperature(accessory, (MIN_TEMPERATURE + seekBar.progress).toFloat(), null)
            }
        })
        // The activity starts in step 1, with the preview hidden.
        showStep(false)

        setListener(object : ServiceConnectionListener {
            // The start request goes through the bound service's controller. The progress bar
            // shown at launch hides only in its success callback, and runOnUiThread posts that
            // change to the main thread, whatever thread the callback uses.
            override fun serviceConnected(service: HubConnectionService) {
                // The panels light up in white, the colour the factors are judged against.
                service.writeController.writeStartCalibration(accessory, floatArrayOf(0f, 0f, 1f), {
                    runOnUiThread { findViewById<View>(R.id.progressBar).visibility = View.GONE }
                }, null)
            }

            override fun serviceDisconnected() {}
        })
    }

    /**
     * Sets a 0 to 100 bar and its text field to DEFAULT_FACTOR. On release, it stores the bar
     * value at slot index for each selected panel, then sends the whole map.
     */
    private fun setUpSeekBar(seekBarId: Int, editTextId: Int, index: Int) {
        val editText = findViewById<EditText>(editTextId)
        findViewById<SeekBar>(seekBarId).apply {
            max = 100
            progress = DEFAULT_FACTOR
            editText.setText(DEFAULT_FACTOR.toString())
            setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    // Also fires when auroraViewPanelPressed sets the progress, so the field
                    // follows the pressed panel's factors.
                    editText.setText(progress.toString())
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {}

                override fun onStopTrackingTouch(seekBar: SeekBar) {
                    val selected = panelView.getSelectedPanelIds()
                    // With no panel selected, a release changes nothing and sends nothing.
                    if (selected.isEmpty()) return
                    for (id in selected) {
                        // For example, with panels 3 and 5 selected and brightness released at 80,
                        // a new entry becomes [80, 100]. An existing entry keeps its colour
                        // factor.
                        calibrationValues.getOrPut(id) { intArrayOf(DEFAULT_FACTOR, DEFAULT_FACTOR) }[index] = seekBar.progress
                    }
                    writeCalibrationValues()
                }
            })
        }
    }

    /**
     * Sends every panel changed in this session, not just the selection, as objects holding
     * panelId, brightness and colorFactor. Panels never changed are not included.
     */
    private fun writeCalibrationValues() {
        val values = JSONArray()
        for ((panelId, factors) in calibrationValues) {
            values.put(JSONObject()
                .put("panelId", panelId)
                .put("brightness", factors[0])
                .put("colorFactor", factors[1]))
        }
        writeController?.writeSetCalibration(accessory, values, null)
    }

    private fun showStep(preview: Boolean) {
        isPreviewing = preview
        findViewById<View>(R.id.calibratePreviewContainer).visibility = if (preview) View.VISIBLE else View.GONE
    }

    private fun nextPressed() {
        // The first press only reveals the preview. The press after that saves.
        if (!isPreviewing) {
            showStep(true)
            return
        }
        findViewById<View>(R.id.progressBar).visibility = View.VISIBLE
        // On success, saved is set before finish so that onDestroy does not discard. On failure,
        // the progress bar hides and the user stays on the screen.
        writeController?.writeSaveCalibration(accessory, {
            saved = true
            runOnUiThread { finish() }
        }, {
            JalnerelLog.e(TAG, "Saving calibration failed: $it")
            runOnUiThread { findViewById<View>(R.id.progressBar).visibility = View.GONE }
        })
    }

    override fun onBackPressed() {
        if (isPreviewing) {
            showStep(false)
        } else {
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        // Runs for any exit without a successful save, including Back from step 1. It is skipped
        // when onCreate ended early.
        if (!saved && this::accessory.isInitialized) {
            writeController?.writeDiscardCalibration(accessory, null)
        }
        super.onDestroy()
    }

    // The panel being pressed changes the selection; its factors are shown on the bars.
    override fun auroraViewPanelPressed(panel: Panel) {
        // A panel with no stored factors shows the default of 100 on both bars.
        val factors = calibrationValues[panel.aurora?.panelID] ?: intArrayOf(DEFAULT_FACTOR, DEFAULT_FACTOR)
        findViewById<SeekBar>(R.id.brightnessSeekBar).progress = factors[0]
        findViewById<SeekBar>(R.id.colorFactorSeekBar).progress = factors[1]
    }

    override fun auroraViewPanelShouldChangeColor(panel: Panel): Boolean = false
    override fun auroraViewPanelColorChanged() {}
    override fun auroraViewBrightnessChanged(aurora: Aurora) {}
    override fun auroraViewBrightnessStarted(aurora: Aurora) {}
    override fun auroraViewBrightnessFinished(aurora: Aurora) {}
    override fun auroraOrientationFinished(rotationAngle: Float) {}
    override fun auroraViewRecenter() {}

    override fun colourPickerViewStartedWithBulbs(aBulbs: ArrayList<Bulb>) {}

    /**
     * Color.HSVToColor needs saturation and value between 0 and 1, so the swatch divides the
     * percent inputs by 100 (s = 50 gives 0.5). The device gets them unchanged.
     */
    override fun colourPickerViewSelectedHSV(h: Float, s: Float, b: Float) {
        // Hue in degrees, saturation and brightness in percent, as the device takes them.
        findViewById<ColourView>(R.id.colourView).updateColour(Color.HSVToColor(floatArrayOf(h, s / 100f, b / 100f)), h, s, b)
        writeController?.writeHSV(accessory, h, s, b, null)
    }

    override fun onColorWheelColorUpdated() {}
    override fun onColorWheelBrightnessUpdated() {}
}
