/*
 * Shows an accessory's panel layout in power-supply mode, colours each panel from a heat map the
 * accessory reports, and summarises its power-supply warnings. onCreate loads a detached copy of
 * the accessory from Realm and builds a CanvasView or LinesView from its layout characteristic.
 * onResume registers a broadcast receiver and, 500 ms later, reads the layout, whose callback runs
 * updateUI. updateUI redraws layout and warnings, then either enables heat-map mode on the device
 * or, once it is enabled, sends a getHeatmap command and decodes the reply into panel colours.
 * onPause cancels the pending read, disables heat-map mode and unregisters the receiver, so each
 * resume restarts the cycle.
 */
package me.jalnerel.jalnerel.activities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.util.Base64
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat

import io.realm.Realm

import java.nio.ByteBuffer
import java.util.Arrays

import org.json.JSONException
import org.json.JSONObject

import me.jalnerel.jalnerel.Constants
import me.jalnerel.jalnerel.JalnerelApplication
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.customui.panel.CanvasView
import me.jalnerel.jalnerel.customui.panel.LinesView
import me.jalnerel.jalnerel.customui.panel.Panel
import me.jalnerel.jalnerel.customui.panel.PanelView
import me.jalnerel.jalnerel.customui.panel.ZoomableLayout
import me.jalnerel.jalnerel.homekitclient.networking.AccessoryConnectionManager
import me.jalnerel.jalnerel.homekitclient.networking.WriteController
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.Aurora
import me.jalnerel.jalnerel.models.Characteristic
import me.jalnerel.jalnerel.models.Warning

class PowerSupplyHelperActivity : ServiceBoundActivity(), PanelView.AuroraViewListener {
  private var panelView: PanelView? = null
  private var zoomableLayout: ZoomableLayout? = null

  /**
   * Toggled from the menu and reapplied after every layout redraw in updateUI, so the linker state
   * survives layout refreshes.
   */
  private var showingLinkers = false

  /**
   * Becomes true only in the write-completed callback of turnOnHeatMap, and false again in
   * onPause; updateUI uses it to choose between enabling the heat map and reading it.
   */
  private var isInHeatmapMode = false

  /**
   * Holds the delayed layout read posted in onResume; onPause removes every pending callback on
   * it.
   */
  private val handler = Handler()

  /**
   * Registered in onResume and unregistered in onPause, so it only reacts while the activity is in
   * the foreground.
   */
  private val updateReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
      if (intent.action == "me.jalnerel.jalnerel.ACCESSORY_REACHABILITY_CHANGED") {
        // With a bound service but no live connection to this accessory, it reconnects and
        // re-reads instead of looking at the extras.
        if (service != null && AccessoryConnectionManager.getConnection(accessory) == null) {
          refresh()
        } else if (intent.extras != null) {
          val extras = intent.extras
          val affectedAccessoryUUID = extras!!.getString("ACCESSORY_UUID_KEY", "")
          // Ignores changes that belong to other accessories.
          if (accessory != null && accessory!!.uuid == affectedAccessoryUUID) {
            val charUUID = extras.getString("CHARACTERISTIC_UUID_KEY", "")
            Realm.getDefaultInstance().use { realm ->
              val characteristic = realm.where(Characteristic::class.java)
                  .equalTo("uuid", charUUID)
                  .findFirst()
              // A change to the same characteristic type that updateUI reads as the layout
              // triggers a full redraw; a change to the other listed type only refreshes the
              // warning summary.
              if (characteristic!!.type == "A18E7903-CFA1-4D37-A10F-0071CEEEEEBD") {
                updateUI()
              } else if (characteristic.type == "A18E7905-CFA1-4D37-A10F-0071CEEEEEBD") {
                updateWarnings()
              }
            }
          }
        }
      }
    }
  }

  /**
   * Holds a copy detached from Realm, so it can still be read after the Realm instance used in
   * onCreate is closed.
   */
  var accessory: Accessory? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_power_supply_helper)

    // The caller must put the accessory UUID under ACCESSORY_UUID_TAG; without it the activity
    // fails at creation.
    if (intent == null || intent.getStringExtra(ACCESSORY_UUID_TAG) == null) {
      throw IllegalArgumentException("You must pass in an accessory id through the intent extra")
    }

    val accessoryID = intent.getStringExtra(ACCESSORY_UUID_TAG)
    Realm.getDefaultInstance().use { realm ->
      val tempAccessory = realm.where(Accessory::class.java)
          .equalTo("uuid", accessoryID)
          .equalTo("deleted", false)
          .findFirst()
      // Only an accessory that exists and is not marked deleted is copied; otherwise accessory
      // stays null.
      if (tempAccessory != null) {
        accessory = realm.copyFromRealm(realm.where(Accessory::class.java)
            .equalTo("uuid", accessoryID)
            .equalTo("deleted", false)
            .findFirst())
      }
    }

    zoomableLayout = findViewById(R.id.zoom_layout)
    // Only CANVAS and LINES accessories get a panel view.
    when (accessory?.accessoryType) {
      Accessory.TYPE.CANVAS -> panelView = CanvasView(baseContext)
      Accessory.TYPE.LINES -> panelView = LinesView(baseContext)
      else -> {
      }
    }


    zoomableLayout!!.addView(panelView)
    panelView!!.listener = this
    // Puts the view in power-supply mode before the layout string is applied on the next line.
    panelView!!.setPowerSupplyMode()

    val layoutCharacteristic = accessory!!.getCharacteristic("A18E7901-CFA1-4D37-A10F-0071CEEEEEBD", "A18E7903-CFA1-4D37-A10F-0071CEEEEEBD")
    panelView!!.initWithLayoutString(layoutCharacteristic!!.stringValue!!)

    isInHeatmapMode = false
  }

  override fun onResume() {
    super.onResume()
    val filter = IntentFilter().apply {
      addAction("me.jalnerel.jalnerel.ACCESSORY_REACHABILITY_CHANGED")
    }
    registerReceiver(updateReceiver, filter)

    val rotationCharacteristic = accessory!!.getCharacteristic("A18E7901-CFA1-4D37-A10F-0071CEEEEEBD", "A18E7904-CFA1-4D37-A10F-0071CEEEEEBD")
    // A missing characteristic or a non-numeric value falls back to no rotation.
    panelView!!.rotationAngle = (rotationCharacteristic?.value as? Number)?.toFloat() ?: 0f

    // Read the layout data after a short delay
    // The layout is read again half a second after every resume, and the screen redraws when it
    // arrives.
    handler.postDelayed({
      readController!!.readLayoutData(accessory!!, { updateUI() }, null)
    }, 500)

  }

  override fun onCreateOptionsMenu(menu: Menu): Boolean {
    menuInflater.inflate(R.menu.menu_power_supply, menu)
    return true
  }

  override fun onPause() {
    super.onPause()
    // Cancels the delayed layout read if the activity pauses within 500 ms of resuming.
    handler.removeCallbacksAndMessages(null)
    // Disables heat-map mode and clears the flag, so the next updateUI after a resume enables it
    // again.
    turnOffHeatMap()
    unregisterReceiver(updateReceiver)
  }

  override fun auroraViewPanelShouldChangeColor(panel: Panel): Boolean {
    return false
  }

  override fun auroraViewPanelColorChanged() {}


  /**
   * Runs after each layout read and on layout change broadcasts. The first call after a resume
   * finds isInHeatmapMode false and enables the heat map; later calls request fresh heat-map data
   * directly.
   */
  internal fun updateUI() {
    if (panelView != null && accessory != null) {
      val layoutCharacteristic = accessory!!.getCharacteristic("A18E7901-CFA1-4D37-A10F-0071CEEEEEBD", "A18E7903-CFA1-4D37-A10F-0071CEEEEEBD")
      panelView!!.updateLayoutString(layoutCharacteristic!!.stringValue!!)

      // Deferred with post so linkers and recentering act on the view after it has handled the new
      // layout.
      panelView!!.post {
        if (panelView is CanvasView) {
          (panelView as CanvasView).toggleLinkers(showingLinkers)
        }
        auroraViewRecenter()
      }

      val rotationCharacteristic = accessory!!.getCharacteristic("A18E7901-CFA1-4D37-A10F-0071CEEEEEBD", "A18E7904-CFA1-4D37-A10F-0071CEEEEEBD")
      panelView!!.rotationAngle = (rotationCharacteristic?.value as? Number)?.toFloat() ?: 0f
    }

    updateWarnings()
    if (isInHeatmapMode) {
      getHeatMap(MAX_RETRY)
    } else {
      turnOnHeatMap()
    }
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    return when (item.itemId) {
      android.R.id.home -> {
        onBackPressed()
        true
      }
      R.id.action_refresh -> {
        refresh()
        true
      }
      R.id.linkerMode -> {
        // Applies at once to a CanvasView; LinesView ignores the flag.
        showingLinkers = !showingLinkers
        if (panelView is CanvasView) {
          (panelView as CanvasView).toggleLinkers(showingLinkers)
        }
        true
      }
      R.id.action_info -> {
        startActivity(Intent(this, HeatMapInfoActivity::class.java))
        true
      }
      else -> super.onOptionsItemSelected(item)
    }
  }

  override fun auroraViewPanelPressed(panel: Panel) {

  }

  override fun auroraOrientationFinished(rotationAngle: Float) {

  }

  /**
   * Empty warnings hide the five power views and show a checked icon. Otherwise each LimitedPower
   * warning fills the supply and brightness labels, and the views are shown with a warning icon.
   */
  private fun updateWarnings() {
    val warnings = accessory!!.getWarnings()
    if (warnings.size == 0) {
      setPowerContentVisibility(View.INVISIBLE)
      val image = findViewById<ImageView>(R.id.warningImage)
      image.setImageResource(R.drawable.checkbox_round_checked)
      return
    }

    for (warning in warnings) {
      if (warning is Warning.LimitedPower) {
        // Logs the panel count from panelsMap alongside the minimum supply count for this warning.
        val loggingInfo = HashMap<String, Any>()
        loggingInfo["total_supplies"] = panelView!!.panelsMap.size()
        loggingInfo["min_supplies"] = warning.minSupplies
        JalnerelApplication.mLoggingInstance.sendFirebaseEvent(loggingInfo, "POWER_DIAGNOSTIC", "warning")

        val powerIndication = warning as Warning.LimitedPower?
        val powerString = findViewById<TextView>(R.id.powerSupplyLabel)
        val formatString = getString(R.string.powerSuppliesFraction)
        // Fills the powerSuppliesFraction string with the current and minimum supply counts, e.g.
        // 2 and 3.
        val powerDescription = String.format(formatString, powerIndication!!.currSupplies, warning.minSupplies)
        powerString.text = powerDescription

        val powerTextView = findViewById<TextView>(R.id.powerSupplyLabel)
        // With 2 current against 3 minimum supplies the label turns the warn colour; with 3 of 3
        // it is green.
        val violatesMinimumSupplies = powerIndication.currSupplies < powerIndication.minSupplies
        val desiredColorID = if (violatesMinimumSupplies) R.color.powerSupplyWarn else R.color.jalnerelGreen
        powerTextView.setTextColor(ContextCompat.getColor(this, desiredColorID))

        val powerUsageTextView = findViewById<TextView>(R.id.brightnessLabel)
        val usageFormatString = getString(R.string.brightnessCap)
        // Converts the brightness fraction to a whole percentage, e.g. 0.755 becomes 75 because
        // toInt truncates.
        val brightnessCap = (powerIndication.scaledBrightness * 100).toInt()
        powerUsageTextView.text = String.format(usageFormatString, brightnessCap)

        // Any cap below full brightness, such as 0.75, uses the warn colour.
        val reduceBrightness = powerIndication.scaledBrightness < 1
        (findViewById<View>(R.id.brightnessLabel) as TextView).setTextColor(ContextCompat.getColor(this, if (reduceBrightness) R.color.powerSupplyWarn else R.color.jalnerelGreen))
      }
    }

    // Reached whenever the list is non-empty, even if none of its entries is a LimitedPower
    // warning.
    setPowerContentVisibility(View.VISIBLE)
    val image = findViewById<ImageView>(R.id.warningImage)
    image.setImageResource(R.drawable.ic_warning)
  }

  /**
   * Asks the service to reconnect the accessory by its pairing id, then re-reads the layout, which
   * runs updateUI when it completes.
   */
  private fun refresh() {
    service.retryConnection(accessory!!.accessoryPairingId!!)
    readController?.readLayoutData(accessory!!, { updateUI() }, null)
  }

  override fun auroraViewBrightnessStarted(aurora: Aurora) {}

  override fun auroraViewBrightnessChanged(aurora: Aurora) {}

  override fun auroraViewBrightnessFinished(aurora: Aurora) {}

  override fun auroraViewRecenter() {
    zoomableLayout?.recenter()
  }

  private fun turnOnHeatMap() {
    val loggingInfo = HashMap<String, Any>()
    loggingInfo["total_supplies"] = panelView!!.panelsMap.size()
    JalnerelApplication.mLoggingInstance.sendFirebaseEvent(loggingInfo, "POWER_DIAGNOSTIC", "start")
    // isInHeatmapMode is set and data requested only after the device confirms the enable write.
    writeController!!.writeEnableHeatMap(accessory!!, true) {
      JalnerelLog.d(TAG, "Heatmap enabled on " + accessory!!.name)
      isInHeatmapMode = true
      getHeatMap(MAX_RETRY)
    }
  }

  private fun turnOffHeatMap() {
    // the next updateUI (after the resume's layout read) enables it again
    isInHeatmapMode = false
    // Sent without a completion callback; the flag is cleared before the write finishes.
    writeController!!.writeEnableHeatMap(accessory!!, false, null)
  }

  /**
   * Sends a getHeatmap command, then reads the reply. A JSONException while parsing the reply
   * issues a new request with one fewer retry, so MAX_RETRY of 4 allows up to five requests in
   * all.
   */
  private fun getHeatMap(retries: Int) {
    val readListener = object : WriteController.QueuedRead.QueuedReadListener {
      override fun readCompleted(read: WriteController.QueuedRead) {
        try {
          val heatmapCharacteristic = read.characteristic
          // The characteristic holds Base64 text of a JSON object whose heatmapData field is
          // itself Base64 of the binary heat map.
          val heatmapJSONPayload = Base64.decode(heatmapCharacteristic!!.byteArrayValue, Base64.DEFAULT)
          val heatmapJSON = String(heatmapJSONPayload, Charsets.UTF_8)
          val jsonObject = JSONObject(heatmapJSON)

          val heatmapTLV = jsonObject.getString("heatmapData")

          val response = Base64.decode(heatmapTLV, Base64.NO_PADDING)
          JalnerelLog.d(TAG, "Heatmap tlv " + Arrays.toString(response))
          // Requires at least 11 bytes, so the two-byte panel count at offset 3 and the 8-byte
          // header fit.
          if (response.size < NUM_PANELS_INDEX + HEATMAP_HEADER_LENGTH) {
            JalnerelLog.d(TAG, "Heatmap data too short: " + response.size)
            return
          }
          // The ByteBuffer starts at offset 3 and reads big-endian by default, so bytes 0x00 0x04
          // there give a count of 4 panels.
          val headerBuffer = ByteBuffer.wrap(response, NUM_PANELS_INDEX, HEATMAP_HEADER_LENGTH)
          val numRead = headerBuffer.short
          // Entries start right after the 8-byte header, each one HEATMAP_ENTRY_LENGTH bytes long.
          val payloadBuffer = ByteBuffer.wrap(response, HEATMAP_HEADER_LENGTH, response.size - HEATMAP_HEADER_LENGTH)
          val panelsMap = panelView!!.panelsMap

          for (i in 0 until numRead) {
            // Stops early when fewer than 7 bytes remain, so a count larger than the payload does
            // not read past its end.
            if (payloadBuffer.remaining() < HEATMAP_ENTRY_LENGTH) {
              JalnerelLog.d(TAG, "Heatmap data ended after $i of $numRead panels")
              break
            }
            // Entry layout: two-byte panel id, three colour bytes, then two more bytes. For
            // example, 00 05 FF 80 00 xx xx sets panel 5 to rgb(255, 128, 0).
            val panelID = payloadBuffer.short
            val panel = panelsMap[panelID.toInt()]
            // Masking with 0xFF turns signed bytes such as -128 into 0–255 channel values.
            val red = payloadBuffer.get().toInt() and 0xFF
            val green = payloadBuffer.get().toInt() and 0xFF
            val blue = payloadBuffer.get().toInt() and 0xFF
            val color = Color.rgb(red, green, blue)
            // Ids missing from panelsMap are skipped, but their bytes are still consumed, so the
            // next entry stays aligned.
            panel?.color = color
            // Skip the trailing two bytes of each panel entry
            payloadBuffer.short
          }

        } catch (e: JSONException) {
          if (retries > 0) getHeatMap(retries - 1)
          e.printStackTrace()
        }
      }

      // Failed reads are logged and not retried.
      override fun readFailed(read: WriteController.QueuedRead?, reason: Constants.FAILURE_REASON) {
        JalnerelLog.d(TAG, "Could not get heatmap, $reason")
      }
    }

    try {
      val commandJSONObject = JSONObject()
      commandJSONObject.put("command", "getHeatmap")

      val commandJSON = commandJSONObject.toString()
      writeController!!.queueWriteThenRead(accessory!!, commandJSON, readListener)
    } catch (e: JSONException) {
      e.printStackTrace()
    }

  }

  /**
   * Shows or hides the supply and brightness icons, their labels and the warning message together.
   */
  private fun setPowerContentVisibility(visibility: Int) {
    findViewById<ImageView>(R.id.powerSupplyImage).visibility = visibility
    findViewById<TextView>(R.id.powerSupplyLabel).visibility = visibility
    findViewById<ImageView>(R.id.brightnessImage).visibility = visibility
    findViewById<TextView>(R.id.brightnessLabel).visibility = visibility
    findViewById<TextView>(R.id.warningMessage).visibility = visibility
  }


  companion object {
    /**
     * Number of extra getHeatmap requests allowed after JSON parse failures.
     */
    private const val MAX_RETRY = 4
    /**
     * Byte offset of the two-byte panel count within the decoded heat map.
     */
    private const val NUM_PANELS_INDEX = 3
    /**
     * Size of the heat-map header; panel entries begin at this offset.
     */
    private const val HEATMAP_HEADER_LENGTH = 8
    /**
     * Bytes per panel entry: two for the id, three for colour, two more after them.
     */
    private const val HEATMAP_ENTRY_LENGTH = 7

    var TAG = "PowerSupplyHlpr"
    /**
     * Intent extra key that callers use to pass the accessory UUID to this activity.
     */
    var ACCESSORY_UUID_TAG = "ACCESSORY_UUID_TAG"
  }
}
