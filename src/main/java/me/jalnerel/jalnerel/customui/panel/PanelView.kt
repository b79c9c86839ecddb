/*
 * Shows a set of light panels inside a rotatable child layout and turns touches into rotation,
 * calibration selection or painting, reporting the results through AuroraViewListener. Layout
 * strings go through the abstract layoutStringIsValid/parseLayoutString; older strings are first
 * unwrapped from Base64 JSON. The mode setters push one PanelMode to every panel and its border,
 * and decide whether touches rotate or paint. Panels report presses back through the PanelListener
 * callbacks. Painted panels gather in selectedPaintPanels, and animationData and
 * getStaticAnimationData serialise them as a count followed by one entry per panel.
 */
package me.jalnerel.jalnerel.customui.panel

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.util.Base64
import android.util.Log
import android.util.SparseArray
import android.view.MotionEvent
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import java.nio.charset.StandardCharsets
import java.util.HashMap
import java.util.HashSet
import java.util.Timer
import java.util.TimerTask
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.customui.RotationGestureDetector
import me.jalnerel.jalnerel.customui.panel.Panel.PanelMode
import me.jalnerel.jalnerel.models.Aurora
import me.jalnerel.jalnerel.models.Light
import org.json.JSONException
import org.json.JSONObject

abstract class PanelView(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr, defStyleRes), Panel.PanelListener {

    var listener: AuroraViewListener? = null

    protected var numberOfPanels: Int = 0

    protected var currentLayoutString: String = ""

    /**
     * Colour given to a pressed panel while painting, and also when no listener is set.
     */
    var selectedColour:Int = -5631574

    protected var height: Float = 0.toFloat()

    protected var width: Float = 0.toFloat()

    protected var diagonal: Float = 0.toFloat()

    var isContinuedPaintSession = false

    /**
     * Setting the angle also rotates rotationView, so this must not be assigned before
     * initWithLayoutString has created that view.
     */
    override var rotationAngle: Float = 0.toFloat()
        set(value) {
            Log.d(TAG, "Set rotation: $rotationAngle")
            field = value
            rotationView.rotation = rotationAngle
            invalidate()
        }

    /**
     * All panels are drawn inside this child, so the whole layout turns as one piece.
     */
    lateinit var rotationView: RelativeLayout

    /**
     * Every loop below that touches borderPanels[i] expects borderPanels to hold at least as many
     * entries as panels, in the same order.
     */
    var panels: MutableList<Panel> = ArrayList()

    var borderPanels: MutableList<Panel> = ArrayList()

    /**
     * Keyed by panelID and rebuilt by setCalibrateMode; calibration presses and
     * setPanelElevationAsTop look panels up here and expect an entry for every ID they use.
     */
    var panelsMap: SparseArray<Panel> = SparseArray()
        protected set

    var borderPanelsMap: SparseArray<Panel> = SparseArray()

    var isTouchOutsideCurrentPanel = false

    var isPainting = false

    private var rotationGestureDetector: RotationGestureDetector? = null

    var fillEnabled = false

    var timer: Timer? = null

    private var paintHandler: PaintHandler? = null

    var mixerRatio: Float = 0.toFloat()

    var mode: PanelMode = PanelMode.DEFAULT_MODE

    /**
     * IDs toggled on in calibrate mode; a set, so pressing a panel twice removes it instead of
     * adding it again.
     */
    var selectedPanelIds: HashSet<Int> = HashSet()

    /**
     * Grows by 0.2 on each setPanelElevationAsTop call, so the panel raised last is drawn above
     * the earlier ones.
     */
    var panelDrawElevation: Float = 2f

    /**
     * Keyed by panelID, so a panel painted several times is stored and serialised only once.
     */
    var selectedPaintPanels: HashMap<Int, Panel> = HashMap()

    var rotationEnabled = true

    protected abstract fun layoutStringIsValid(layoutString: String): Boolean

    protected abstract fun parseLayoutString(aLayoutString: String)

    /**
     * Must run before any touch arrives while rotation is enabled, because dispatchTouchEvent
     * dereferences rotationGestureDetector with !!.
     */
    fun initWithLayoutString(aLayoutString: String) {
        rotationView = RelativeLayout(context)
        rotationGestureDetector = RotationGestureDetector(RotationListener())
        addView(rotationView)
        parseLayoutString(aLayoutString)
    }

    // Older layouts arrive as Base64-encoded JSON that wraps the layout data
    fun initWithLayoutString(layoutString: String, isV2: Boolean) {
        if (isV2) {
            rotationView = RelativeLayout(context)
            rotationGestureDetector = RotationGestureDetector(RotationListener())
            addView(rotationView)
            parseLayoutString(layoutString)
        } else {
            // The decoded text must be a JSON object whose "layoutData" field holds the real
            // layout string. On a JSONException only an error is logged, and no view or detector
            // is created.
            val decodedBytes = Base64.decode(layoutString, Base64.DEFAULT)
            val decodedString = String(decodedBytes, StandardCharsets.US_ASCII)
            JalnerelLog.d(TAG,"Layout string: $decodedString")
            try {
                val layoutJSON = JSONObject(decodedString)
                val parsedLayoutString = layoutJSON.getString("layoutData")
                initWithLayoutString(parsedLayoutString)
            } catch (e: JSONException) {
                Log.e(TAG, "Could not load panel JSON: " + e.message)
            }
        }
    }

    /**
     * Turning paint mode off goes back to DEFAULT_MODE and turns rotation back on, so a rotate
     * gesture cannot start while painting.
     */
    fun setPaintMode(paintMode: Boolean) {
        mode = if (paintMode) PanelMode.PAINT_MODE else PanelMode.DEFAULT_MODE
        rotationEnabled = !paintMode
        for (i in panels.indices) {
            panels[i].mode = mode
            borderPanels[i].mode = mode
        }
    }

    fun setCleanMode(cleanMode: Boolean) {
        // Leaving clean mode returns to PAINT_MODE, not DEFAULT_MODE, and rotation stays off
        // either way.
        mode = if (cleanMode) PanelMode.CLEAN_MODE else PanelMode.PAINT_MODE
        rotationEnabled = false
        for (i in panels.indices) {
            panels[i].mode = mode
            borderPanels[i].mode = mode
        }
    }

    fun setCalibrateMode(isCalibrateMode: Boolean) {
        mode = if (isCalibrateMode) PanelMode.CALIBRATE_MODE else PanelMode.DEFAULT_MODE
        rotationEnabled = true
        // Both maps are replaced so they match the current panel lists; a repeated panelID keeps
        // only the last panel with that ID.
        panelsMap = SparseArray(panels.size)
        borderPanelsMap = SparseArray(borderPanels.size)
        for (i in panels.indices) {
            panels[i].mode = mode
            borderPanels[i].mode = mode
            panelsMap.put(panels[i].aurora!!.panelID, panels[i])
            borderPanelsMap.put(borderPanels[i].aurora!!.panelID, borderPanels[i])
        }
    }

    fun setPowerSupplyMode() {
        mode = PanelMode.POWER_SUPPLY_MODE
        rotationEnabled = true
        for (i in panels.indices) {
            panels[i].mode = mode
            borderPanels[i].mode = mode
        }
    }

    fun setSetUpMode(setUpMode: Boolean) {
        mode = if (setUpMode) PanelMode.SET_UP_MODE else PanelMode.DEFAULT_MODE
        rotationEnabled = true
        for (i in panels.indices) {
            panels[i].mode = mode
            borderPanels[i].mode = mode
        }
    }

    /**
     * Consumes every event, so this view keeps getting the MOVE and UP events of a gesture it
     * received.
     */
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        return true
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Any earlier paint timer is stopped at each DOWN, UP or CANCEL, so only one PaintHandler
        // ticks at a time and none keeps running after the finger lifts.
        if (ev.actionMasked == MotionEvent.ACTION_DOWN || ev.actionMasked == MotionEvent.ACTION_UP || ev.actionMasked == MotionEvent.ACTION_CANCEL) {
            timer?.cancel()
            paintHandler?.cancel()
        }
        // With rotation on and fill off, every event goes to the rotation detector and none of the
        // paint branches run.
        if (rotationEnabled && !fillEnabled) {
            rotationGestureDetector!!.onTouchEvent(ev)
        } else if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
            Log.d(TAG, "Timer Started")
            mixerRatio = 0f
            timer = Timer()
            val handler = PaintHandler()
            paintHandler = handler
            // Ticks every 100 ms on the Timer's own thread, starting at once; mixerRatio is reset
            // first so each press ramps up from zero.
            timer?.schedule(handler, 0, 100)
        } else if (ev.actionMasked == MotionEvent.ACTION_UP) {
            Log.d(TAG, "Timer Ended")
            timer?.cancel()
            paintHandler?.cancel()
            listener?.auroraViewPanelColorChanged()
        } else if (ev.pointerCount > 1) {
            if (ev.actionMasked == MotionEvent.ACTION_MOVE) {
                isPainting = false
            }
        } else if (isTouchOutsideCurrentPanel) {
            // When the finger has left the panel it started on, the event is rewritten as a DOWN
            // so the panel under it handles it as a fresh press.
            ev.action = MotionEvent.ACTION_DOWN
        }

        return super.dispatchTouchEvent(ev)

    }

    fun cancelPaint() {
        isPainting = false
        Log.d(TAG, "Timer Ended")
        timer?.cancel()
        paintHandler?.cancel()
    }

    fun updateLayoutString(layoutString: String) {
        // Nothing happens for an invalid string or one equal to currentLayoutString. Otherwise the
        // old panels are hidden before parsing, so they do not stay on screen under the new ones.
        if (layoutStringIsValid(layoutString) && layoutString != currentLayoutString) {
            for (i in panels.indices) {
                panels[i].hide()
                borderPanels[i].hide()
            }
            parseLayoutString(layoutString)
        }
    }

    fun updateLayoutString(layoutString: String, isV2: Boolean) {
        if (isV2) {
            updateLayoutString(layoutString)
        } else {
            val decodedBytes = Base64.decode(layoutString, Base64.DEFAULT)
            val decodedString = String(decodedBytes, StandardCharsets.US_ASCII)
            JalnerelLog.d(TAG,"Layout string: $decodedString")
            try {
                val layoutJSON = JSONObject(decodedString)
                val parsedLayoutString = layoutJSON.getString("layoutData")
                updateLayoutString(parsedLayoutString)
            } catch (e: JSONException) {
                Log.e(TAG, "Could not load panel JSON: " + e.message)
            }
        }
    }

    /**
     * The data is a count followed by groups of 7 tokens: the panel ID, then red, green and blue
     * at offsets 2 to 4. For example "1 5 1 255 0 0 0 10" has 8 tokens, (8-1)%7 is 0, and panel 5
     * becomes rgb(255,0,0).
     */
    open fun loadColoursFromAnimationDataString(animationData: String?, isOverlay: Boolean) {
        Log.d(TAG, "Loading colors from animation Data string: $animationData")
        if (animationData != null) {

            val data = animationData.split(" ".toRegex()).toTypedArray()

            // Rejects data whose token count after the first is not a multiple of 7, so data[i+4]
            // below stays in range. A non-numeric token still throws from Integer.valueOf.
            if ((data.size - 1) % 7 != 0) {
                Log.e(TAG, "Could not load colors from animation data string. Incorrect number of elements: $animationData")
                return
            }

            for (panel in panels) {
                // In overlay mode every panel is made transparent first, so panels missing from
                // the data stay transparent.
                if (isOverlay) {
                    panel.setTransparent()
                }
                for (i in 1 until data.size step 7) {
                    val panelID = data[i]
                    val red = data[i + 2]
                    val green = data[i + 3]
                    val blue = data[i + 4]
                    val color = Color.rgb(Integer.valueOf(red), Integer.valueOf(green), Integer.valueOf(blue))
                    if (!panel.isBorder && panel.aurora!!.panelID == Integer.valueOf(panelID)) {
                        panel.color = color
                        // Only the first group matching a panel's ID is used.
                        break
                    }
                }
            }
        }
    }

    fun setAllTransparent() {

        for (panel in panels) {
            panel.setTransparent()
        }

    }

    /**
     * Transparent panels are set to -0x1, queued for sending and marked wasTransparent, so
     * setTransparentPanels(..., true) can restore them later.
     */
    fun clearTransparentPanels() {
        for (panel in panels) {
            if (panel.isTransparent) {
                panel.color = -0x1
                selectedPaintPanels[panel.aurora!!.panelID] = panel
                panel.wasTransparent = true
            } else {
                panel.wasTransparent = false
            }
        }
    }

    /**
     * Only panels whose colour is exactly -0x1 are considered. With checkPreviouslyTransparent
     * they return to transparent only if clearTransparentPanels flagged them; otherwise they go
     * transparent when animData has no group for their ID.
     */
    open fun setTransparentPanels(animData: String, checkPreviouslyTransparent: Boolean = false) {
        for (panel in panels) {
            if (panel.color != -0x1) {
                continue
            }

            if (checkPreviouslyTransparent) {
                if (panel.wasTransparent) {
                    panel.setTransparent()
                    panel.wasTransparent = false
                }
            } else if (!animDataHasPanelId(animData, panel.aurora?.id.toString())) {
                panel.setTransparent()
            }

        }
    }

    private fun animDataHasPanelId(animData: String, panelId: String): Boolean {
        val tokens = animData.split(" ".toRegex())
        // Checks only the first token of each 7-token group, the same layout that
        // loadColoursFromAnimationDataString reads.
        for (i in 1 until tokens.size step 7) {
            if (tokens[i] == panelId) {
                return true
            }
        }
        return false
    }

    fun doesNotHaveTransparent(): Boolean {
        for (panel in panels) {
            if (panel.isTransparent) {
                return false
            }
        }

        return true
    }

    fun clearAll(panelsOn: Boolean) {
        if (panelsOn) {
            // The fill also puts every panel in selectedPaintPanels, so the next
            // getStaticAnimationData sends them all.
            fillAllPanels(-0x1)
        } else {
            fillAllPanels(-0x1000000)
        }
    }

    open fun fillAllPanels(colorInt: Int) {
        for (panel in panels) {
            panel.color = colorInt
            selectedPaintPanels[panel.aurora!!.panelID] = panel
        }
    }

    /**
     * Unselects panels but does not reset panelDrawElevation, so elevations keep growing across
     * selections.
     */
    fun clearSelectedPanels() {
        for (panel in panels) {
            panel.setSelected(false)
        }
        for (panel in borderPanels) {
            panel.color = -0x1
        }

        selectedPanelIds.clear()
    }

    fun getSelectedPanelIds(): List<Int> {
        return ArrayList(selectedPanelIds)
    }

    /**
     * Built from panelsMap, so it reflects the last setCalibrateMode call; SparseArray keeps its
     * keys in ascending order.
     */
    fun getAllPanelIds(): List<Int> {
        val allPanelIds: MutableList<Int> = ArrayList(panelsMap.size())

        for (i in 0 until panelsMap.size()) {
            allPanelIds.add(panelsMap.keyAt(i))
        }

        return allPanelIds
    }

    override fun panelButtonPressed(panel: Panel) {
        if (listener != null) {

            if (mode == PanelMode.CALIBRATE_MODE) {
                if (selectedPanelIds.contains(panel.aurora!!.panelID)) {
                    // On deselect the panel is raised, then every still-selected panel is raised
                    // again, so selected panels stay drawn above it.
                    selectedPanelIds.remove(panel.aurora!!.panelID)
                    panelsMap.get(panel.aurora!!.panelID).setSelected(false)
                    borderPanelsMap.get(panel.aurora!!.panelID).color = ContextCompat.getColor(context, R.color.unselectedBorderWhite)
                    setPanelElevationAsTop(panel.aurora!!.panelID)
                    for (id in selectedPanelIds) {
                        setPanelElevationAsTop(id)
                    }
                } else {
                    selectedPanelIds.add(panel.aurora!!.panelID)
                    panelsMap.get(panel.aurora!!.panelID).setSelected(true)
                    borderPanelsMap.get(panel.aurora!!.panelID).color = ContextCompat.getColor(context, R.color.selectedBorderGreen)
                    setPanelElevationAsTop(panel.aurora!!.panelID)
                }
                listener!!.auroraViewPanelPressed(panel)
            } else if (listener!!.auroraViewPanelShouldChangeColor(panel)) {
                // The first press of a session fills every panel with -0x1; once
                // isContinuedPaintSession is true, later presses skip this fill.
                if (!isContinuedPaintSession) {
                    fillAllPanels(-0x1)
                    isContinuedPaintSession = true
                }
                selectedPaintPanels[panel.aurora!!.panelID] = panel
                if (mode == PanelMode.CLEAN_MODE) {
                    Log.d("StaticOverlay", "set panel transparent")
                    panel.setTransparent()
                    listener!!.auroraViewPanelColorChanged()
                } else {
                    Log.d("StaticOverlay", "set panel select")
                    panel.color = selectedColour
                    listener!!.auroraViewPanelColorChanged()
                }

            }
        } else {
            // With no listener, the press paints with selectedColour regardless of mode.
            panel.color = selectedColour
            selectedPaintPanels[panel.aurora!!.panelID] = panel
        }
    }

    override fun panelBrightnessChanged(aurora: Aurora) {
        if (listener != null) {
            listener!!.auroraViewBrightnessChanged(aurora)
        }
    }

    override fun panelBrightnessStarted(aurora: Aurora) {
        if (listener != null) {
            listener!!.auroraViewBrightnessStarted(aurora)
        }
    }

    override fun panelBrightnessFinished(aurora: Aurora) {
        if (listener != null) {
            listener!!.auroraViewBrightnessFinished(aurora)
        }
    }

    fun setPanelElevationAsTop(panelId: Int) {
        // Each panel sits 0.1 above its border, and the next pair goes 0.2 higher. Starting from
        // 2, the panel gets 2.1 and the border 2.0, and the next call uses 2.2.
        panelsMap.get(panelId).elevation = panelDrawElevation + .1f
        borderPanelsMap.get(panelId).elevation = panelDrawElevation
        panelDrawElevation += .2f
    }

    open fun animationData(): String {
        val data = StringBuilder()

        var numPanels = 0
        for (panel in panels) {
            // APEX_HEX ulp panels and transparent panels are left out of both the count and the
            // entries.
            if (panel is UlpPanel && panel.ulp.shapeType === Light.ShapeType.APEX_HEX) {
                continue
            }
            if (panel.isTransparent) {
                continue
            }
            numPanels += 1
            data.append(" ")
            data.append(panel.animationData())
        }

        // The count can only be prefixed once the loop has counted panels. For example two kept
        // panels give "2 <a> <b>".
        data.insert(0, numPanels)

        return data.toString()
    }

    fun getStaticAnimationData(): String {
        // Uses the same count-then-entries format as animationData, but only for panels touched
        // since the last send.
        val data = StringBuilder(selectedPaintPanels.values.count { !it.isTransparent }.toString())
        for (panel in selectedPaintPanels.values) {
            if (!panel.isTransparent) {
                data.append(" ")
                data.append(panel.animationData())
            }
        }

        // While painting the set keeps growing; otherwise it is emptied, so the next call sends
        // only panels painted after this one.
        if (!isPainting) {
            selectedPaintPanels.clear()
        }

        return data.toString()
    }

    private inner class PaintHandler : TimerTask() {
        private var count = 0

        /**
         * Runs on the Timer thread. The first 10 ticks each add 0.07, so mixerRatio levels off at
         * 0.7 after about one second. Every third tick posts a colour-change callback to the main
         * thread, so the listener runs on the UI thread.
         */
        override fun run() {
            count += 1
            if (count <= 10) {
                mixerRatio += 0.07f
            }

            if (count % 3 == 0 && count != 0) {
                Handler(Looper.getMainLooper()).post(object : Runnable {
                    override fun run() {
                        listener?.auroraViewPanelColorChanged()
                    }
                })
            }
        }
    }

    private inner class RotationListener : RotationGestureDetector.OnRotationGestureListener {
        override fun onRotation(rotationDetector: RotationGestureDetector, delta: Float) {
            // The detector's delta is subtracted, so the view turns opposite to the sign of delta.
            rotationAngle = rotationAngle - delta
        }

        override fun onRotationFinished(rotationGestureDetector: RotationGestureDetector) {
            if (listener != null) {
                // Wraps the angle into [0, 360): -30 gives (-30+360)%360 = 330, and 400 gives
                // (40+360)%360 = 40.
                listener!!.auroraOrientationFinished((rotationAngle % 360 + 360) % 360)
            }

        }

        override fun onRotationStarted(rotationDetector: RotationGestureDetector) {

        }
    }


    interface AuroraViewListener {
        fun auroraViewPanelShouldChangeColor(panel: Panel): Boolean

        fun auroraViewPanelPressed(panel: Panel)

        fun auroraViewPanelColorChanged()

        fun auroraViewBrightnessChanged(aurora: Aurora)

        fun auroraViewBrightnessStarted(aurora: Aurora)

        fun auroraViewBrightnessFinished(aurora: Aurora)

        fun auroraOrientationFinished(rotationAngle: Float)

        fun auroraViewRecenter()
    }

    companion object {

        private const val TAG = "PanelView"
        const val paintTime = 1.0
    }

}
