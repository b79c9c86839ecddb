/*
 * Decodes a Lines layout into bar, puck and zone panel views on the inherited rotation view, and
 * moves zone colours to and from a space-separated animation string. The layout arrives as Base64
 * JSON whose layoutData field is itself Base64 binary. parseLayoutString unwraps the JSON and
 * hands the binary to parseLinesLayout, which reads a 13-byte header and 13-byte panel records,
 * then shifts and flips their coordinates into a padded drawing area. It then clears and refills
 * the panel lists, and a staggered timer reveals the panels. animationData,
 * loadColoursFromAnimationDataString and setTransparentPanels all walk the zone list filled there,
 * so they only see zones after a layout has been parsed.
 */
package me.jalnerel.jalnerel.customui.panel

import android.content.Context
import android.graphics.Color
import android.graphics.Point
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
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets
import java.util.Arrays
import me.jalnerel.jalnerel.Helpers
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.models.Light

class LinesView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0, defStyleRes: Int = 0) :
    PanelView(context, attrs, defStyleAttr, defStyleRes) {
    /**
     * Overwritten from the system night-mode setting at the start of every parseLinesLayout call.
     */
    var isDarkMode: Boolean = false

    var isControlPanelPreview = false

    /**
     * Counts power pucks and PSU pucks in the last parsed layout; in power supply mode it bounds
     * the index into powerSupplyPanels, so it must match that list's size.
     */
    private var numberOfPowerSupplies = 0

    /**
     * Power pucks and PSU pucks, which are also stored in panels and puckPanels.
     */
    private var powerSupplyPanels = mutableListOf<Panel>()
    private var puckPanels = mutableListOf<LinesPuckPanel>()
    /**
     * Bars are kept only here and in rotationView, not in panels or borderPanels, so the shared
     * per-panel loops skip them and fillAllPanels colours them separately.
     */
    private var barPanels = mutableListOf<LinesBarPanel>()
    /**
     * Zones in layout order; every animation-string method walks this list.
     */
    private var zonePanels = mutableListOf<LinesZonePanel>()

    /**
     * Only JSON syntax errors and wrong-type access, such as a non-object root, are caught and
     * logged; without a layoutData key nothing is parsed and the current panels stay.
     */
    override fun parseLayoutString(aLayoutString: String) {
        try {
            Log.d(TAG, "parsing $aLayoutString")
            val data = JsonParser().parse(String(Base64.decode(aLayoutString, Base64.DEFAULT), StandardCharsets.US_ASCII)).asJsonObject
            Log.d(TAG, "after parsing $data")

            data["layoutData"]?.let {
                parseLinesLayout(it.asString)
            }

        } catch (e: JsonSyntaxException) {
            Log.e(TAG, e.toString())
        } catch (e: IllegalStateException) {
            Log.e(TAG, e.toString())
        }
    }

    /**
     * Logged at error level even when the layout is valid.
     */
    override fun layoutStringIsValid(layoutString: String): Boolean {
        return validateLinesV2Layout(layoutString).also {
            Log.e(TAG, "layout is Valid $it")
        }
    }

    /**
     * Checks only that the binary length matches the header's panel count: 13 header bytes plus 13
     * per panel, so a count of 2 needs exactly 39 bytes. A missing layoutData key or any exception
     * yields false.
     */
    private fun validateLinesV2Layout(layoutString: String): Boolean {
        try {
            val data = JsonParser().parse(String(Base64.decode(layoutString, Base64.DEFAULT), StandardCharsets.US_ASCII)).asJsonObject
            data["layoutData"]?.let {
                val decoded = Base64.decode(it.asString, Base64.NO_PADDING)
                Log.w(TAG, "V2 layout: ${Arrays.toString(decoded)}")
                val headerBuffer: ByteBuffer = ByteBuffer.wrap(decoded, 0, LAYOUT_HEADER_LENGTH)
                val panelCount: Short
                // ByteBuffer reads big-endian by default, so byte 3 is the high byte of the count.
                panelCount = headerBuffer.getShort(NUMBER_OF_PANELS_INDEX)
                if (LAYOUT_HEADER_LENGTH + PANEL_ARRAY_LENGTH*panelCount == decoded.size) {
                    return true
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, e.toString())
        }
        return false
    }


    /**
     * Bars are not in the inherited panel list, so the base fill misses them and they are coloured
     * here along with both zone drawables.
     */
    override fun fillAllPanels(colorInt: Int) {
        super.fillAllPanels(colorInt)

        // Also color each bar and both of its zones
        for (panel in barPanels) {
            panel.color = colorInt
            panel.setDrawableForZone(LinesBarPanel.Side.TOP, colorInt)
            panel.setDrawableForZone(LinesBarPanel.Side.BOTTOM, colorInt)
        }
    }

    /**
     * Yields the zone count followed by each opaque zone's own fields, joined by single spaces.
     * The count is inserted at the front after the loop because only then is it known, and with no
     * opaque zones the result is just "0".
     */
    override fun animationData(): String {
        var noOfZones = 0
        val animData = StringBuilder()
        for (panel in zonePanels) {
            if (!panel.isTransparent) {
                noOfZones++
                // each zone contributes 7 fields, starting with its id
                animData.append(" ")
                animData.append(panel.animationData())
            }
        }
        animData.insert(0,noOfZones)

        return animData.toString()
    }

    /**
     * Each zone scans the entries at indexes 1, 8, 15 and so on for its id and takes red, green
     * and blue from the second, third and fourth fields after it; with "1 12 0 255 0 0 0 10", zone
     * 12 turns pure red. Border zones never match, and zones without an entry keep their colour.
     */
    override fun loadColoursFromAnimationDataString(animationData: String?, isOverlay: Boolean) {
        Log.d(TAG, "Loading colors from animation Data string: $animationData")
        // Splitting on one space means doubled or leading spaces add empty fields that shift the
        // id positions; a null string returns without changes.
        val colorString = animationData?.split(" ".toRegex())?.toTypedArray() ?: return
        // For example 15 fields pass (a count plus two entries) but 14 do not.
        if ((colorString.size-1) % 7 != 0) {  // First element is number of total zones
            Log.e(TAG, "Could not load colors from animation data string. Incorrect number of elements: $animationData")
            return
        }

        for (panel in zonePanels) {
            // In overlay mode every zone is made transparent first, so zones without an entry stay
            // transparent.
            if (isOverlay) panel.setTransparent()
            var panelIndex = 1;
            while (panelIndex < colorString.size) {
                if (!panel.isBorder && panel.lines!!.panelID == colorString[panelIndex].toInt()) {
                    val red = colorString[panelIndex + 2].toInt()
                    val green = colorString[panelIndex + 3].toInt()
                    val blue = colorString[panelIndex + 4].toInt()
                    panel.color = Color.rgb(red, green, blue)
                    panel.setDrawable()
                    break
                }
                panelIndex += 7
            }
        }
    }

    /**
     * Only zones still white are touched. With checkPreviouslyTransparent, zones flagged
     * wasTransparent go transparent again and lose the flag; otherwise white zones whose id has no
     * entry in animData go transparent.
     */
    override fun setTransparentPanels(animData: String, checkPreviouslyTransparent: Boolean) {
        for (panel in zonePanels) {
            // Only zones still white are touched; the check against animData compares the zone id
            // with each entry's id field.
            if (panel.color == Color.WHITE) {
                if (checkPreviouslyTransparent and panel.wasTransparent) {
                    panel.setTransparent()
                    panel.wasTransparent = false
                } else if (!checkPreviouslyTransparent) {
                    if (!animDataHasZone(animData, panel.lines.panelID.toString())) {
                        panel.setTransparent()
                    }
                }
            }
        }
    }

    /**
     * Unlike loadColoursFromAnimationDataString, this trims and splits on whitespace runs, so
     * extra spaces do not shift positions; in a 15-field string only fields 1 and 8 are compared
     * with the id.
     */
    private fun animDataHasZone(animData: String, panelID: String): Boolean {
        // First element is the zone count; each entry is 7 fields starting with its id.
        val fields = animData.trim().split("\\s+".toRegex())
        return (1 until fields.size step 7).any { fields[it] == panelID }
    }

    private fun parseLinesLayout(aLayoutString: String) {
        val decodedLayout = Base64.decode(aLayoutString, Base64.NO_PADDING)
        Log.w(TAG, "Decoded string: ${Arrays.toString(decodedLayout)}")
        isDarkMode = Helpers.isNightMode(context)

        var totalPanels: Short
        var widthCm: Float
        var buffer: ByteBuffer

        val widthData: Float
        val heightData: Float
        var fullWidth: Float
        var fullHeight: Float
        var diagonal: Float
        var xMax: Float
        var xMin: Float
        var yMax: Float
        var yMin: Float

        var id: Short
        var xPos: Int
        var yPos: Int
        var o: Short
        var shape: Byte
        var sideLength: Float
        var offSetX: Float
        var offSetY: Float
        var color: Int
        var shapeType: Light.ShapeType?
        var lines: Lines?
        var auxBar: LinesBarPanel? = null
        var zonesOnBar = 0
        val createdLines = mutableListOf<Lines>()
        val data = arrayOfNulls<Any>(5)
        var previousPowerSupplyColor = 0

        try {
            // Captured before the lists are cleared below, so calibrate mode can reapply the old
            // colour to the new panels.
            if (mode === Panel.PanelMode.CALIBRATE_MODE && panels.size > 0) {
                previousPowerSupplyColor = panels[0].color
            }

            // wrap throws IndexOutOfBoundsException when the payload is shorter than 13 bytes, so
            // the catch stops the build before any list is cleared and the previous panels remain.
            val headerBuffer: ByteBuffer = ByteBuffer.wrap(decodedLayout, 0, LAYOUT_HEADER_LENGTH)
            totalPanels = headerBuffer.getShort(NUMBER_OF_PANELS_INDEX)
            widthCm = headerBuffer.getShort(SIDE_LENGTH_INDEX).toFloat()
            // The layout length is read and discarded.
            headerBuffer.getShort(LAYOUT_LENGTH_INDEX)

            // Relative reads start at byte 13, right after the header, and each record takes
            // 2+4+4+2+1 = 13 bytes: id, x, y, orientation and shape.
            buffer = ByteBuffer.wrap(decodedLayout, LAYOUT_HEADER_LENGTH, decodedLayout.size - LAYOUT_HEADER_LENGTH)
            color = ContextCompat.getColor(context, R.color.black)

            // The bounds start at opposite extremes so the first record sets all four.
            xMax = -Float.MAX_VALUE
            xMin = Float.MAX_VALUE
            yMax = -Float.MAX_VALUE
            yMin = Float.MAX_VALUE

            var i = 0
            while (i < totalPanels) {

                // The unsigned round trip returns the same short; the id only becomes unsigned
                // below through and 0xFFFF, so bytes FF FE give 65534 rather than -2.
                id = buffer.short.toUShort().toShort()
                xPos = buffer.int
                yPos = buffer.int
                o = buffer.short
                shape = buffer.get()

                // Side length depends on the shape type
                sideLength = when {
                    Light.ShapeType.getShapeType(shape.toInt()) == Light.ShapeType.LINES_BAR -> LINES_BAR_SIDE_LENGTH
                    Light.ShapeType.getShapeType(shape.toInt()) == Light.ShapeType.LINES_PUCK || Light.ShapeType.getShapeType(shape.toInt()) == Light.ShapeType.LINES_POWER_PUCK -> LINES_PUCK_SIDE_LENGTH
                    Light.ShapeType.getShapeType(shape.toInt()) == Light.ShapeType.LINES_ZONE -> LINES_ZONE_SIDE_LENGTH
                    else -> widthCm
                }

                shapeType = Light.ShapeType.getShapeType(shape.toInt())
                if (shapeType != null) {
                    // Orientation is negated before it is stored, and every panel starts with the
                    // black colour resource.
                    lines = Lines(
                        context,
                        id.toInt() and 0xFFFF,
                        Point(xPos, yPos),
                        sideLength,
                        -o.toFloat(),
                        color,
                        100f,
                        i,
                        shapeType
                    )
                    createdLines.add(lines)
                }

                // keep track of the bounds of all panels
                if (xPos > xMax) xMax = xPos.toFloat()
                if (xPos < xMin) xMin = xPos.toFloat()

                if (yPos > yMax) yMax = yPos.toFloat()
                if (yPos < yMin) yMin = yPos.toFloat()


                data[0] = id.toInt()
                data[1] = xPos
                data[2] = yPos
                data[3] = o.toInt()
                data[4] = shape.toInt()
                Log.w(TAG, String.format("id: %d xPos: %d yPos: %d o: %d shape: %d", *data))

                i++
            }

            // The offsets move the smallest coordinate to 150, giving 150 of padding on each side:
            // xMin -200 and xMax 400 give offSetX 350 and fullWidth 400 + 150 + 350 = 900, the 600
            // span plus 300.
            offSetX = LINES_BAR_SIDE_LENGTH - xMin
            offSetY = LINES_BAR_SIDE_LENGTH - yMin
            fullWidth = xMax + LINES_BAR_SIDE_LENGTH + offSetX
            fullHeight = yMax + LINES_BAR_SIDE_LENGTH + offSetY

            widthData = fullWidth
            heightData = fullHeight

            // The diagonal lets the rotation view turn to any angle inside this view; the delayed
            // task below sizes the view from it.
            diagonal = Math.sqrt((fullWidth * fullWidth).toDouble() + fullHeight * fullHeight).toFloat()
            width = Helpers.dpToPx(fullWidth).toFloat()
            height = Helpers.dpToPx(fullHeight).toFloat()
            this.diagonal = Helpers.dpToPx(diagonal).toFloat()


            // Size the rotation view to the layout bounds
            rotationView.layoutParams =
                RelativeLayout.LayoutParams(Helpers.dpToPx(fullWidth), Helpers.dpToPx(fullHeight))
            requestLayout()

            // Runs 100 ms later on the current thread's looper, making this view the larger of the
            // parent size and the diagonal in each direction and centring the rotation view inside
            // it; a 1000 px width around 900 px of content gives x = 50.
            Handler().postDelayed(object : Runnable {
                override fun run() {
                    val calculatedWidth = (parent as View).width.coerceAtLeast(Helpers.dpToPx(diagonal))
                    val calculatedHeight =
                        (parent as View).height.coerceAtLeast(Helpers.dpToPx(diagonal))
                    this@LinesView.layoutParams = FrameLayout.LayoutParams(
                        calculatedWidth, calculatedHeight

                    )
                    rotationView.x = ((calculatedWidth) - Helpers.dpToPx(widthData)) / 2f
                    rotationView.y = ((calculatedHeight) - Helpers.dpToPx(heightData)) / 2f

                    if (parent is ZoomableLayout) {
                        (parent as ZoomableLayout).recenter()
                    }
                }
            }, 100L)

            //clear all panel lists
            panels.clear()
            zonePanels.clear()
            puckPanels.clear()
            barPanels.clear()
            borderPanels.clear()
            powerSupplyPanels.clear()

            // The new list is sized from the previous panel count, which is reset to 0 just below.
            borderPanels = ArrayList(numberOfPanels)
            rotationView.removeAllViews()
            numberOfPowerSupplies = 0
            numberOfPanels = 0

            zonesOnBar = 0
            // Record order matters: a button can only mark a puck created before it, and each zone
            // attaches to the latest bar seen.
            for (l in createdLines) {
                Log.w(TAG, "drawing : " + l.shapeType + " " + l.centre)
                if (l.shapeType == Light.ShapeType.LINES_BAR) {
                    zonesOnBar = 2
                    numberOfPanels = numberOfPanels!!.toInt() + 1
                    // Every kept shape gets this transform: x is shifted and y is shifted then
                    // flipped against the full height. With yMin 0 and yMax 300, y 0 maps to 450
                    // and y 300 to 150.
                    l.centre.set(
                        (l.centre.x + offSetX).toInt(),
                        (heightData - (l.centre.y + offSetY)).toInt()
                    )

                    // Bars get no border twin and no map entry, which keeps panels and
                    // borderPanels index-aligned for the reveal loop.
                    val bar = LinesBarPanel(this, l, this, false, mode)
                    auxBar = bar
                    barPanels.add(bar)
                } else if (l.shapeType == Light.ShapeType.LINES_PUCK) {
                    numberOfPanels = numberOfPanels!!.toInt() + 1
                    l.centre.set(
                        (l.centre.x + offSetX).toInt(),
                        (heightData - (l.centre.y + offSetY)).toInt()
                    )

                    val puck = LinesPuckPanel(this, l, this, false, mode)
                    // The border twin goes at the same index in borderPanels as the puck in
                    // panels; the reveal loop pairs them by that index.
                    val puckBorder = LinesPuckPanel(this, l, this, true, mode)

                    panels.add(puck)
                    borderPanels.add(puckBorder)

                    panelsMap[l.panelID] = puck
                    borderPanelsMap[l.panelID] = puckBorder

                    puckPanels.add(puck)
                } else if (l.shapeType == Light.ShapeType.LINES_POWER_PUCK) {
                    numberOfPowerSupplies = numberOfPowerSupplies!!.toInt() + 1
                    numberOfPanels = numberOfPanels!!.toInt() + 1
                    l.centre.set(
                        (l.centre.x + offSetX).toInt(),
                        (heightData - (l.centre.y + offSetY)).toInt()
                    )

                    val powerSupplyPuck = LinesPuckPanel(this, l, this, false, mode)
                    val powerSupplyPuckBorder = LinesPuckPanel(this, l, this, true, mode)

                    powerSupplyPanels.add(powerSupplyPuck)
                    panels.add(powerSupplyPuck)
                    borderPanels.add(powerSupplyPuckBorder)

                    panelsMap[l.panelID] = powerSupplyPuck
                    borderPanelsMap[l.panelID] = powerSupplyPuckBorder

                    puckPanels.add(powerSupplyPuck)
                } else if (l.shapeType == Light.ShapeType.LINES_BUTTON) {
                    l.centre.set(
                        (l.centre.x + offSetX).toInt(),
                        (heightData - (l.centre.y + offSetY)).toInt()
                    )

                    // a button sits on the puck with the same centre
                    for (puck in puckPanels) {
                        if ((puck.lines.centre.x == l.centre.x) && (puck.lines.centre.y == l.centre.y)) {
                            puck.isButton = true
                            puck.setDrawable()
                            break
                        }
                    }
                } else if (l.shapeType == Light.ShapeType.LINES_PSU_PUCK) {
                    numberOfPowerSupplies = numberOfPowerSupplies!!.toInt() + 1
                    numberOfPanels = numberOfPanels!!.toInt() + 1
                    l.centre.set(
                        (l.centre.x + offSetX).toInt(),
                        (heightData - (l.centre.y + offSetY)).toInt()
                    )

                    val powerSupplyPuck = LinesPuckPanel(this, l, this, false, mode)
                    val powerSupplyPuckBorder = LinesPuckPanel(this, l, this, true, mode)

                    powerSupplyPanels.add(powerSupplyPuck)
                    panels.add(powerSupplyPuck)
                    borderPanels.add(powerSupplyPuckBorder)

                    panelsMap[l.panelID] = powerSupplyPuck
                    borderPanelsMap[l.panelID] = powerSupplyPuckBorder

                    puckPanels.add(powerSupplyPuck)
                } else if (l.shapeType == Light.ShapeType.LINES_ZONE) {
                    // each bar takes the next two zones
                    if (auxBar != null) {
                        if (zonesOnBar > 0) {
                            zonesOnBar--

                            l.centre.set(
                                (l.centre.x + offSetX).toInt(),
                                (heightData - (l.centre.y + offSetY)).toInt()
                            )

                            val zone = LinesZonePanel(this, l, this, false, mode)
                            val zoneBorder = LinesZonePanel(this, l, this, true, mode)

                            panels.add(zone)
                            borderPanels.add(zoneBorder)

                            panelsMap[l.panelID] = zone
                            borderPanelsMap[l.panelID] = zoneBorder

                            zonePanels.add(zone)

                            // The bar reports which side the zone took, and the zone records the
                            // bar and that side.
                            val side = auxBar!!.addZone(zone)

                            zone.addBar(auxBar!!, side)
                        }
                    }
                }

            }
            // Only bars and pucks become child views here.
            for (barPanel in barPanels) {
                rotationView.addView(barPanel)
            }
            for (puckPanel in puckPanels) {
                rotationView.addView(puckPanel)
            }
        } catch (e: IndexOutOfBoundsException) {
            // malformed layout: keep whatever was parsed so far
        }

        // Panels are revealed in pairs: index i shows after 50 × i/2 ms truncated, so the first
        // four appear at 0, 25, 50 and 75 ms, each together with the border at its index. In
        // calibrate mode a captured colour is reapplied to every panel, but a captured colour of 0
        // is not.
        val sizePanels = panels.size
        for (i in 0 until sizePanels) {
            val location = (i / 2.0f    )
            val panelHandler = Handler()
            val distance: Long = (50L*location).toLong()
            val panel : Panel = panels[i]
            val overlayPanel: Panel = borderPanels[i]
            if (mode === Panel.PanelMode.CALIBRATE_MODE && previousPowerSupplyColor != 0) {
                panel.color = previousPowerSupplyColor
            }
            panel.hide()
            overlayPanel.hide()
            panelHandler.postDelayed(object : Runnable {
                override fun run() {
                    panel.show()
                    overlayPanel.show()
                }
            }, distance)
        }

        // Power supplies are hidden again and shown after every other panel; with 6 panels the
        // first one shows at 50 × 6/2 = 150 ms.
        if (mode === Panel.PanelMode.POWER_SUPPLY_MODE) {
            for (i in 0 until numberOfPowerSupplies) {
                val location = ((i+ panels.size) / 2.0f)
                val panelHandler = Handler()
                val distance: Long = (50L*location).toLong()
                val panel : Panel = powerSupplyPanels[i]
                panel.hide()
                panelHandler.postDelayed(object : Runnable {
                    override fun run() {
                        panel.show()
                    }

                }, distance)
            }
        }


        // Uses the same 100 ms delay as the resize task posted above.
        if (listener != null) {
            Handler().postDelayed(object : Runnable {
                override fun run() {
                    listener!!.auroraViewRecenter()
                }
            }, 100.toLong())
        }


    }



    companion object {
        private const val TAG = "LinesView"
        /**
         * Byte positions within the 13-byte header: panel count at 3, side length at 8 and layout
         * length at 11, each read as a two-byte short.
         */
        private const val LAYOUT_HEADER_LENGTH = 13
        private const val NUMBER_OF_PANELS_INDEX = 3
        private const val SIDE_LENGTH_INDEX = 8
        private const val LAYOUT_LENGTH_INDEX = 11
        private const val PANEL_ARRAY_LENGTH = 13 // byte size of each panel entry
        /**
         * Side lengths per shape; the bar side also sets the padding around the layout.
         */
        private const val LINES_BAR_SIDE_LENGTH = 150F
        private const val LINES_PUCK_SIDE_LENGTH = 65F
        private const val LINES_ZONE_SIDE_LENGTH = 75F

        /**
         * Evaluates to about 104 / 0.5774 + 75 ≈ 255.1.
         */
        val distanceBetweenPuckCenterAndBarCenter = 104.0 / Math.tan(Math.toRadians(30.0)) + (LINES_ZONE_SIDE_LENGTH)
    }
}
