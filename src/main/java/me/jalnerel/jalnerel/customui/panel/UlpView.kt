package me.jalnerel.jalnerel.customui.panel

import android.content.Context
import android.graphics.Paint
import android.graphics.Point
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.os.Handler
import android.util.AttributeSet
import android.util.Base64
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import com.google.gson.JsonParser
import com.google.gson.JsonSyntaxException
import java.nio.BufferUnderflowException
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets
import java.util.ArrayList
import java.util.Arrays
import kotlin.math.sqrt
import me.jalnerel.jalnerel.Helpers
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.models.Light

class UlpView : PanelView {
    constructor(context: Context): this(context, null, 0, 0)
    constructor(context: Context, attrs: AttributeSet?): this(context, attrs, 0, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int): this(context, attrs, defStyleAttr, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int): super(context, attrs, defStyleAttr, defStyleRes)

    /**
     * This is the ID of the most recent APEX_HEX, which the following kites attach to.
     */
    var currentApexHexID: Int? = null
    var currentApexKiteCount = 0

    private val powerSupplyPanels: MutableList<Panel> = ArrayList()
    private var numberOfPowerSupplies = 0

    companion object {
        private const val TAG = "ULPView"

        // ******************************* CANVAS 2.0 VARIATIONS *******************************
        // Default side length of an ULP Hexagon
        private const val HEXAGON_SIDE_LENGTH = 67
        private const val BIG_TRIANGLE_SIDE_LENGTH = 134
        private const val SMALL_TRIANGLE_SIDE_LENGTH = 67

        // The following are constants used for recording sections of the Layout metadata
        private const val SIDE_LENGTH_INDEX = 8
        private const val NUMBER_OF_PANELS_INDEX = 3
        private const val LAYOUT_LENGTH_INDEX = 11
        /**
         * The header is 13 bytes long. The indices are byte offsets of big-endian shorts within
         * it.
         */
        private const val LAYOUT_HEADER_LENGTH = 13
        private const val PANEL_ARRAY_LENGTH = 13
    }

    /**
     * The outer string is standard Base64 of ASCII JSON, and only its layoutData field, itself
     * URL-safe Base64, is parsed. Malformed JSON is logged and leaves the current layout
     * untouched.
     */
    override fun parseLayoutString(aLayoutString: String) {
        try {
            Log.d(TAG, "parsing $aLayoutString")
            val parser = JsonParser()
            val element = parser.parse(
                    String(Base64.decode(aLayoutString, Base64.DEFAULT), StandardCharsets.US_ASCII))
            var jObj = element.asJsonObject

            Log.d(TAG, "after parsing $jObj")
            if (jObj.get("layoutData") != null) {
                val str = jObj.get("layoutData").asString
                parseCanvasV2Layout(str)
            }
        }
        catch (e: JsonSyntaxException) {
            Log.e(TAG, e.toString())
        }
        catch (e: IllegalStateException) {
            Log.e(TAG, e.toString())
        }
    }

    override fun layoutStringIsValid(layoutString: String): Boolean {
        Log.e(TAG, "is Valid ${validateCanvasV2Layout(layoutString)}")
        return validateCanvasV2Layout(layoutString)
    }

    /**
     * A layout is valid only if the decoded byte length equals count * 13 + 13. For example, 5
     * panels need exactly 78 bytes. A missing layoutData or any exception, including fewer than 13
     * bytes, gives false.
     */
    private fun validateCanvasV2Layout(layoutString: String): Boolean {
        try {
            val parser = JsonParser()
            val element = parser.parse(
                    String(Base64.decode(layoutString, Base64.DEFAULT), StandardCharsets.US_ASCII))
            var jObj = element.asJsonObject

            if (jObj.get("layoutData") != null) {
                val str = jObj.get("layoutData").asString
                val bytes = Base64.decode(str, Base64.URL_SAFE)
                Log.w(TAG, "V2 layout: ${Arrays.toString(bytes)}")
                // ByteBuffer defaults to big-endian, so the panel count is bytes 3–4, high byte
                // first.
                val buf = ByteBuffer.wrap(bytes, 0, LAYOUT_HEADER_LENGTH)
                val matches = (
                        (buf.getShort(NUMBER_OF_PANELS_INDEX) * PANEL_ARRAY_LENGTH) + LAYOUT_HEADER_LENGTH
                        == bytes.size
                        )
                return(matches)
            }
        } catch (e: Exception) {
            Log.e(TAG, e.toString())
            return false
        }
        return false
    }

    // Reads the number of panels and the side length from the header,
    // then id, position, orientation and shape type of every panel
    private fun parseCanvasV2Layout(aLayoutString: String) {
        // Will contain the bytes decoded from aLayoutString
        val bytesArray = Base64.decode(aLayoutString, Base64.URL_SAFE)
        Log.w(TAG, "Decoded string: ${Arrays.toString(bytesArray)}")

        // Initialize variables for determining maximum and minimum coordinates of the panels
        var xCoordsMin = Float.MAX_VALUE
        var yCoordsMin = Float.MAX_VALUE
        var xCoordsMax = -Float.MAX_VALUE
        var yCoordsMax = -Float.MAX_VALUE

        // Initialize variable for storing colour of the first panels, for use in calibration mode
        // Only get the color if the mode is CALIBRATION_MODE, and if there is at least one panel
        // We only get the frist panel, because it is assumed that all panels are of the same color
        // However these checks are necessary to avoid IndexOutOfBounds error
        val color: Int = try {
            // This is read before panels is cleared below, so the previous layout's calibration
            // colour carries over to the rebuilt panels.
            if (mode == Panel.PanelMode.CALIBRATE_MODE && panels.size > 0) {
                panels[0].color
            } else {
                0
            }
        } catch (e: IndexOutOfBoundsException) { 0 }

        try {
            // Layout header: number of panels at NUMBER_OF_PANELS_INDEX, side length at
            // SIDE_LENGTH_INDEX, layout length at LAYOUT_LENGTH_INDEX
            val headerBuf = ByteBuffer.wrap(bytesArray, 0, LAYOUT_HEADER_LENGTH)
            val numOfPanels = headerBuf.getShort(NUMBER_OF_PANELS_INDEX)
            var sideLen = headerBuf.getShort(SIDE_LENGTH_INDEX).toFloat()
            val layoutLength = headerBuf.getShort(LAYOUT_LENGTH_INDEX)

            // Panel data, PANEL_ARRAY_LENGTH bytes per panel:
            // panelID (uint_16), xPos (int_32), yPos (int_32), orientation (int_16), shapeType (byte)
            val panelBuf = ByteBuffer.wrap(bytesArray, LAYOUT_HEADER_LENGTH, bytesArray.size - LAYOUT_HEADER_LENGTH)

            // Initialize a list of Ulp objects, to be created based on the parsed layout metadata
            val auroras = ArrayList<Ulp>(numOfPanels.toInt())

            // Get the black colour reference, to be used for initial draw of the panels
            val black = ContextCompat.getColor(this.context, R.color.black)

            // Parse new panels
            var i: Short = 0
            while (i < numOfPanels) {
                val panelID = (panelBuf.short).toInt() and 0xFFFF // Panel ID
                val xPos = panelBuf.int // x-position of panel
                var yPos = panelBuf.int // y-position of panel
                val orientation = panelBuf.short // orientation of panel
                val shapeTypeByte = panelBuf.get() // shape type of panel

                // Size handed to the panel: twice the side length for hexagon-based shapes,
                // the side length otherwise
                var panelWidth = sideLen

                // Side length per shape type; triangles also get their y-position centered
                if (Light.ShapeType.getShapeType(shapeTypeByte.toInt()) == Light.ShapeType.ULP_HEX ||
                    Light.ShapeType.getShapeType(shapeTypeByte.toInt()) == Light.ShapeType.APEX_HEX ||
                    Light.ShapeType.getShapeType(shapeTypeByte.toInt()) == Light.ShapeType.APEX_KITE) {
                    sideLen = HEXAGON_SIDE_LENGTH.toFloat()
                    // Hexagon shapes get a box twice the side length: 134 for 67.
                    panelWidth = sideLen * 2
                } else if (Light.ShapeType.getShapeType(shapeTypeByte.toInt()) == Light.ShapeType.ULP_BIG_TRIANGLE) {
                    sideLen = BIG_TRIANGLE_SIDE_LENGTH.toFloat()

                    // Manual calculation of the altitude of a big triangle with side length sideLen
                    val panelHeight = (sideLen * sqrt(3.0) / 2.0).toFloat()
                    val centerOffset = (sideLen - panelHeight) / 2

                    // Calculate y-axis centering offset, depending on the orientation of the panel
                    if (orientation / 60 % 2 != 0) {
                        yPos -= centerOffset.toInt()
                    } else {
                        yPos += centerOffset.toInt()
                    }

                    panelWidth = sideLen
                } else if (Light.ShapeType.getShapeType(shapeTypeByte.toInt()) == Light.ShapeType.ULP_SMALL_TRIANGLE) {
                    sideLen = SMALL_TRIANGLE_SIDE_LENGTH.toFloat()

                    // Manual calculation of the altitude of a small triangle with side length sideLen
                    val panelHeight = (sideLen * sqrt(3.0) / 2.0).toFloat()
                    val centerOffset = (sideLen - panelHeight) / 2

                    // Calculate y-axis centering offset, depending on the orientation of the panel
                    if (orientation / 60 % 2 != 0) {
                        yPos -= centerOffset.toInt()
                    } else {
                        yPos += centerOffset.toInt()
                    }

                    panelWidth = sideLen
                } else if (Light.ShapeType.getShapeType(shapeTypeByte.toInt()) == Light.ShapeType.ULP_CONTROLLER) {
                    sideLen = HEXAGON_SIDE_LENGTH.toFloat()
                    // Unlike the hexagons, the controller gets one side length, 67, rather than
                    // two.
                    panelWidth = sideLen
                }

                // Construct Ulp object based on parsed data and add it to list
                auroras.add(
                    Ulp(
                        this.context,
                        panelID.toInt(),
                        Point(xPos, yPos),
                        panelWidth,
                        orientation.toFloat(),
                        black,
                        100f,
                        i.toInt(),
                        Light.ShapeType.getShapeType(shapeTypeByte.toInt())!!
                    )
                )
                // The bounds use yPos after the triangle centering shift. With no panels, they
                // stay at ±Float.MAX_VALUE.
                if (xPos > xCoordsMax) {
                    xCoordsMax = xPos.toFloat()
                }
                if (xPos < xCoordsMin) {
                    xCoordsMin = xPos.toFloat()
                }
                if (yPos > yCoordsMax) {
                    yCoordsMax = yPos.toFloat()
                }
                if (yPos < yCoordsMin) {
                    yCoordsMin = yPos.toFloat()
                }
                Log.w(TAG, String.format(
                    "id: %d xPos: %d yPos: %d o: %d shape: %d",
                    panelID,
                    xPos,
                    yPos,
                    orientation,
                    shapeTypeByte
                ))

                i++
            }

            // Offsets used to shift all panels to positive coordinates. This is needed because we
            // want panel with the lowest x-coord to have an x-coord of sideLen (at least),
            // and the panel with the lowest y-coord to have a y-coord of sideLen (at least)

            // Offset (in mm) for x-coords
            val offsetXmm = sideLen - xCoordsMin
            // Offset (in mm) for y-coords
            val offsetYmm = sideLen - yCoordsMin

            // Size in mm of the rotation view container
            val rotationViewWidthMm = offsetXmm + xCoordsMax + sideLen
            val rotationViewHeightMm = offsetYmm + yCoordsMax + sideLen

            // rotationViewWidthMm^2 + rotationViewHeightMm^2 = diagonalMap^2
            val diagonalMm = sqrt(
                (rotationViewWidthMm * rotationViewWidthMm).toDouble() + rotationViewHeightMm * rotationViewHeightMm
            ).toFloat()

            // Size in px of the rotation view container
            width = Helpers.dpToPx(rotationViewWidthMm).toFloat()
            height = Helpers.dpToPx(rotationViewHeightMm).toFloat()
            diagonal = Helpers.dpToPx(diagonalMm).toFloat()

            // Get the proper width and height to apply to rotationView to avoid it being centered
            val rotationViewWidthPx = Helpers.dpToPx(rotationViewWidthMm)
            val rotationViewHeightPx = Helpers.dpToPx(rotationViewHeightMm)

            val layoutParams = RelativeLayout.LayoutParams(rotationViewWidthPx, rotationViewHeightPx)
            rotationView.layoutParams = layoutParams
            requestLayout()

            // A short delay is needed, because the request to update the rotationView is asynchronous
            val handler = Handler()
            handler.postDelayed(
                Runnable {
                    // The parent is made at least as large as the diagonal so rotating
                    // rotationView never clips it. rotationView is then centred inside it.
                    val parentWidth = (Helpers.dpToPx(diagonalMm)).coerceAtLeast((parent as View).width)
                    val parentHeight = (Helpers.dpToPx(diagonalMm)).coerceAtLeast((parent as View).height)
                    setLayoutParams(FrameLayout.LayoutParams(parentWidth, parentHeight))
                    rotationView.x = (parentWidth - Helpers.dpToPx(rotationViewWidthMm)) / 2f
                    rotationView.y = (parentHeight - Helpers.dpToPx(rotationViewHeightMm)) / 2f
                    if (parent is ZoomableLayout) {
                        (parent as ZoomableLayout).recenter()
                    }
                }, 100
            )

            panels.clear()

            borderPanels.clear()
            powerSupplyPanels.clear()

            borderPanels = ArrayList(numberOfPanels)

            rotationView.removeAllViews()

            numberOfPowerSupplies = 0

            // Order matters for kites. A kite attaches to the APEX_HEX that comes before it in the
            // layout, and a kite is skipped while no hex has set currentApexHexID.
            for (aurora in auroras) {
                Log.w(TAG, "drawing : ${aurora.shapeType} ${aurora.centre}")

                // Center and set the aurora element coordinates
                if (aurora.shapeType == Light.ShapeType.ULP_HEX || aurora.shapeType == Light.ShapeType.APEX_HEX) {
                    // This flips the y axis, turning the layout's upward y into the view's
                    // downward y after the shift to positive coordinates.
                    aurora.centre.set(
                        (aurora.centre.x + offsetXmm).toInt(),
                        (rotationViewHeightMm - (aurora.centre.y + offsetYmm)).toInt()
                    )

                    val panel: Panel = UlpPanel(this, aurora, this, shape = false, panelMode = mode)

                    // hitPanel (shape = true) is added before panel, so the visible panel is drawn
                    // on top of it.
                    val hitPanel: Panel = UlpPanel(this, aurora, this, shape = true, panelMode = mode)

                    if (aurora.shapeType == Light.ShapeType.APEX_HEX) {
                        val focusPaint = Paint()
                        @Suppress("DEPRECATION")
                        focusPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.OVERLAY)

                        // The count restarts per hexagon and is used as the index of each kite in
                        // that hexagon's apexKites.
                        currentApexKiteCount = 0
                        currentApexHexID = aurora.panelID
                        (panel as UlpPanel).apexKitesView.setLayerType(View.LAYER_TYPE_HARDWARE, focusPaint)

                        // Attach the container for the kites to the hexagon
                        panel.addView(panel.apexKitesView)

                        // Make sure to store the hexagon's current orientation somewhere where the kites can access it
                        // in order to determine the proper orientation of the kites
                        panel.rotation = -aurora.orientation
                    }

                    // add the panels to the view
                    rotationView.addView(hitPanel)
                    rotationView.addView(panel)

                    panels.add(panel)
                    borderPanels.add(hitPanel)

                    panelsMap[aurora.panelID] = panel
                    borderPanelsMap[aurora.panelID] = hitPanel

                    Log.d(TAG, "ULP_HEX: Pos ${aurora.centre}")
                } else if (aurora.shapeType == Light.ShapeType.ULP_BIG_TRIANGLE) {
                    // Determine the y-axis offset of the triangles, depending on the orientation of the panel
                    if (aurora.orientation / 60 % 2 == 0f) {
                        aurora.centre.set(
                            (aurora.centre.x + offsetXmm - 2).toInt(), (rotationViewHeightMm - (aurora.centre.y + offsetYmm) - 11).toInt()
                        )
                    } else {
                        aurora.centre.set(
                            (aurora.centre.x + offsetXmm - 2).toInt(), (rotationViewHeightMm - (aurora.centre.y + offsetYmm) + 9).toInt()
                        )
                    }

                    val panel: Panel = UlpPanel(panelView = this, aurora, this, shape = false, panelMode = mode)
                    val hitPanel: Panel = UlpPanel(panelView = this, aurora, this, shape = true, panelMode = mode)

                    rotationView.addView(hitPanel)
                    rotationView.addView(panel)

                    panels.add(panel)
                    borderPanels.add(hitPanel)

                    panelsMap[aurora.panelID] = panel
                    borderPanelsMap[aurora.panelID] = hitPanel
                } else if (aurora.shapeType == Light.ShapeType.ULP_SMALL_TRIANGLE) {
                    // Determine the y-axis offset of the triangles, depending on the orientation of the panel
                    if (aurora.orientation / 60 % 2 == 0f) {
                        aurora.centre.set(
                            (aurora.centre.x + offsetXmm - 2).toInt(),
                            (rotationViewHeightMm - (aurora.centre.y + offsetYmm)  - 4).toInt()
                        )
                    } else {
                        aurora.centre.set(
                            (aurora.centre.x + offsetXmm - 2).toInt(),
                            (rotationViewHeightMm- (aurora.centre.y + offsetYmm) + 6).toInt()
                        )
                    }

                    val panel: Panel = UlpPanel(panelView = this, aurora, this, shape = false, panelMode = mode)
                    val hitPanel: Panel = UlpPanel(panelView = this, aurora, this, shape = true, panelMode = mode)

                    rotationView.addView(hitPanel)
                    rotationView.addView(panel)

                    panels.add(panel)
                    borderPanels.add(hitPanel)

                    panelsMap[aurora.panelID] = panel
                    borderPanelsMap[aurora.panelID] = hitPanel
                } else if (aurora.shapeType == Light.ShapeType.ULP_CONTROLLER) {
                    // Controllers at 0 move down 3 and those at 180 move up 3. Other angles move x
                    // by +2 below 180 and by −2 from 180 up, and y by +2 for odd multiples of 60,
                    // otherwise −2. For example, 60 gives (+2, +2) and 240 gives (−2, −2).
                    var xCompensation = 0
                    var yCompensation = 0
                    if (aurora.orientation.toInt() % 180 == 0) {
                        yCompensation = if (aurora.orientation.toInt() == 0) 3 else -3
                    } else {
                        xCompensation = if (aurora.orientation < 180) 2 else -2
                        yCompensation = -2
                        if ((aurora.orientation / 60 % 2).toInt() != 0) {
                            yCompensation = 2
                        }
                    }

                    // Center and set the aurora element coordinates
                    aurora.centre.set(
                        (aurora.centre.x + offsetXmm).toInt() + xCompensation,
                        (rotationViewHeightMm - (aurora.centre.y + offsetYmm)).toInt() + yCompensation
                    )

                    // The controller goes into neither panels nor the maps, so it is not animated
                    // or addressable by ID.
                    val controller: Panel = UlpPanel(this, aurora, this, shape = false, panelMode = mode)

                    // add the UlpController to the scene
                    rotationView.addView(controller)
                } else if (aurora.shapeType == Light.ShapeType.POWER_SUPPLY_42W) {
                    // Power supplies are always built and counted, but only become visible in
                    // POWER_SUPPLY_MODE.
                    numberOfPowerSupplies++

                    // Center and set the aurora element coordinates
                    aurora.centre.set(
                        (aurora.centre.x + offsetXmm).toInt(),
                        (rotationViewHeightMm - (aurora.centre.y + offsetYmm)).toInt()
                    )

                    val powerSupply = UlpPanel(this, aurora, this, shape = false, panelMode = mode)

                    powerSupplyPanels.add(powerSupply)

                    // Outside POWER_SUPPLY_MODE, power supplies are kept in powerSupplyPanels but
                    // never added to the view.
                    if (mode == Panel.PanelMode.POWER_SUPPLY_MODE) rotationView.addView(powerSupply)
                } else if (aurora.shapeType == Light.ShapeType.APEX_KITE) {
                    @Suppress("KotlinConstantConditions")
                    if (currentApexHexID == null) {
                        continue
                    }

                    val currentApexHex = panelsMap[currentApexHexID!!]

                    currentApexHex?.let {
                        // Kites are attached to the most recently drawn apex hexagon
                        @Suppress("UNCHECKED_CAST")
                        currentApexHex as UlpPanel

                        // Center and set the aurora element coordinates
                        aurora.centre.set(HEXAGON_SIDE_LENGTH, HEXAGON_SIDE_LENGTH)

                        // Create the kite view
                        val panel: Panel = UlpPanel(this, aurora, this, shape = false, panelMode = mode)
                        val hitPanel: Panel = UlpPanel(this, aurora, this, shape = true, panelMode = mode)

                        // THIS COUNTER CLOCKWISE ROTATION MAY SEEM SUPERFLUOUS, BUT IT'S SOLELY TO COUNTERACT
                        // THE INTERNAL CLOCKWISE ROTATION OF THE CURRENT APEX HEXAGON. THIS GETS THE THINGS
                        // RIGHT IN THE DIRECTION THE USER FACES WHEN INTERACTING WITH THE APEX KITES
                        (panel as UlpPanel).rotation = -currentApexHex.rotation

                        // The kite's hit area lives in rotationView, while its visible view lives
                        // inside the hexagon's kite container and so rotates with it.
                        rotationView.addView(hitPanel)

                        currentApexHex.apexKitesView.addView(panel)

                        panels.add(panel)
                        borderPanels.add(hitPanel)

                        panelsMap[aurora.panelID] = panel
                        borderPanelsMap[aurora.panelID] = hitPanel

                        currentApexHex.apexKites[(currentApexKiteCount)] = panel

                        currentApexKiteCount++
                    }
                }
            }

            // We need to set the number of panels manually - filtering out power supplies
            numberOfPanels = numOfPanels - numberOfPowerSupplies

            // Reset the rotation of rotationView
            rotationAngle = 0f
        }
        catch (e: IndexOutOfBoundsException) {
            // A truncated layout stops parsing; the panels drawn so far are still shown
        }
        catch (e: BufferUnderflowException) {
            // A truncated layout stops parsing; the panels drawn so far are still shown
        }

        // Draw panel
        for (i in 0 until panels.size) {
            // borderPanels must stay index-aligned with panels, because panels[i] and
            // borderPanels[i] are shown together. Every branch that adds to one list adds to the
            // other, and controllers and power supplies go into neither.
            val panel = panels[i]
            val borderPanel = borderPanels[i]

            // Calibration mode post draw code
            if (mode == Panel.PanelMode.CALIBRATE_MODE && color != 0) {
                panel.color = color
            }

            panel.hide()
            borderPanel.hide()

            // Introduce this delay to give the effect of one-by-one panel addition
            Handler().postDelayed({
                panel.show()
                borderPanel.show()
            }, (i / 2f * 50L).toLong())
        }

        // In power supply mode, add power supplies to the end of the animation. This gives the effect
        // of power supplies appearing one after the other
        if (mode == Panel.PanelMode.POWER_SUPPLY_MODE) {
            for (i in 0 until numberOfPowerSupplies) {
                val panel = powerSupplyPanels[i]

                panel.hide()

                // Power supplies continue the same 25 ms cadence after the last panel. For
                // example, with 10 panels the first power supply appears at 250 ms.
                Handler().postDelayed({
                    panel.show()
                }, ((i + panels.size) / 2f * 50L).toLong())
            }
        }

        if (listener != null) {
            // Recentering fires once everything should be shown. For example, 10 panels and 2
            // power supplies give 300 ms. Power supplies are counted even outside
            // POWER_SUPPLY_MODE.
            Handler().postDelayed({ listener!!.auroraViewRecenter() },
                    ((panels.size + numberOfPowerSupplies) / 2f * 50L).toLong())
        }
    }
}
