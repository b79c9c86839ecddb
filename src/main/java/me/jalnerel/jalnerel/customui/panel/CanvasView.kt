/*
 * Draws a panel layout from a two-level encoded string: Base64 text holding JSON whose
 * "layoutData" field is itself Base64 of a big-endian byte layout, a 13-byte header followed by
 * 13-byte panel records. layoutStringIsValid only checks that the record count in the header
 * matches the byte length. parseLayoutString then decodes the records into Canvas models, sizes
 * the inner rotationView to the layout's bounding box, and replaces the inherited panel lists and
 * maps with CanvasPanel views. Square-type panels get a border view plus a fill view, while power
 * supplies are kept apart and only drawn in power-supply mode. Views are revealed one by one on
 * short staggered delays.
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
import com.google.gson.JsonParser
import com.google.gson.JsonSyntaxException
import me.jalnerel.jalnerel.Helpers
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.customui.panel.Panel.PanelMode
import me.jalnerel.jalnerel.models.Light.ShapeType
import me.jalnerel.jalnerel.models.Light.ShapeType.Companion.getShapeType
import java.nio.BufferUnderflowException
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets
import java.util.Arrays
import kotlin.experimental.and

class CanvasView : PanelView {

    /**
     * Fixed margin in layout units added around the panel bounds when sizing the view; nothing in
     * this class assigns it, and the loop in parseCanvasV2Layout uses a local of the same name
     * instead.
     */
    private var sideLength : Float = 100f

    /**
     * Rebuilt on each parse; these views join rotationView only in POWER_SUPPLY_MODE and are left
     * out of numberOfPanels.
     */
    private var powerSupplyPanels = mutableListOf<Panel>()
    private var numberOfPowerSupplies = 0

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0, defStyleRes: Int = 0) : super(context, attrs, defStyleAttr, defStyleRes)

    override fun parseLayoutString(aLayoutString: String) {
        try {
            val parser = JsonParser()
            // Outer layer: the whole string is Base64 of ASCII JSON. A missing "layoutData" key
            // leaves the current panels untouched, and bad JSON or a value of the wrong JSON type
            // is only logged.
            val dataInfo = parser.parse(String(Base64.decode(aLayoutString, Base64.DEFAULT), StandardCharsets.US_ASCII)).asJsonObject
            if (dataInfo.get("layoutData") != null) {
                val layoutData = dataInfo.get("layoutData").asString
                parseCanvasV2Layout(layoutData)
            }
        } catch (e: JsonSyntaxException) {
            Log.e(TAG, e.toString())
        } catch (e: IllegalStateException) {
            Log.e(TAG, e.toString())
        }

    }

    override fun layoutStringIsValid(layoutString: String): Boolean {
        return validateCanvasV2Layout(layoutString)
    }

    /**
     * Returns false for any decoding failure as well as for a length mismatch, so callers never
     * see an exception from it.
     */
    private fun validateCanvasV2Layout(layoutString: String) : Boolean {
        try {
            val parser = JsonParser()
            val dataInfo = parser.parse(String(Base64.decode(layoutString, Base64.DEFAULT), StandardCharsets.US_ASCII)).asJsonObject
            if (dataInfo.get("layoutData") != null) {
                val layoutData = dataInfo.get("layoutData").asString
                val decodedLayout = Base64.decode(layoutData, Base64.NO_PADDING)
                Log.w(TAG, "V2 layout: " + Arrays.toString(decodedLayout))

                // The count is the signed big-endian short at header bytes 3 and 4.
                val numberOfPanels = ByteBuffer.wrap(decodedLayout, 0, LAYOUT_HEADER_LENGTH).getShort(NUMBER_OF_PANELS_INDEX).toInt()

                // Each record is exactly 13 bytes, so 5 panels need 5 * 13 + 13 = 78 bytes; any
                // extra or missing bytes fail validation.
                if ((numberOfPanels * PANEL_ARRAY_LENGTH + LAYOUT_HEADER_LENGTH) == decodedLayout.size) {
                    return true
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, e.toString())
        }
        return false
    }

    private fun parseCanvasV2Layout(aLayoutString: String) {
        val decodedLayout = Base64.decode(aLayoutString, Base64.NO_PADDING)

        Log.w(TAG, "Decoded string: " + Arrays.toString(decodedLayout))

        var savedColor = Color.TRANSPARENT
        try {
            // topMostYPos / topMostXPos hold the largest x / y, bottomMostXPos / bottomMostYPos the smallest x / y
            var topMostYPos = -Float.MAX_VALUE
            var topMostXPos = -Float.MAX_VALUE
            var bottomMostYPos = Float.MAX_VALUE
            var bottomMostXPos = Float.MAX_VALUE

            // In calibrate mode the colour of the old first panel is kept so it can be reapplied
            // to the rebuilt panels further down.
            savedColor = if (mode == PanelMode.CALIBRATE_MODE && !panels.isEmpty()) panels[0].color else Color.TRANSPARENT
            val layoutHeader = ByteBuffer.wrap(decodedLayout, 0, LAYOUT_HEADER_LENGTH)
            val numberOfPanels = layoutHeader.getShort(NUMBER_OF_PANELS_INDEX)
            val sizeOfLayout = layoutHeader.getShort(LAYOUT_LENGTH_INDEX)
            // Wrapping with an offset starts the position at byte 13 but keeps absolute indexes
            // counted from the start of the array, which is why getShort(SIDE_LENGTH_INDEX) below
            // reaches header bytes.
            val panelArray = ByteBuffer.wrap(decodedLayout, LAYOUT_HEADER_LENGTH, decodedLayout.size - LAYOUT_HEADER_LENGTH)
            val color = context.resources.getColor(R.color.white)
            val canvasList = ArrayList<Canvas>(numberOfPanels.toInt())

            var shapeType: ShapeType?
            var sideLength : Float
            for (i in 0 until numberOfPanels) {
                // Masking reads the id as unsigned, so bytes FF FF give 65535 rather than -1; the
                // orientation short stays signed.
                val id = panelArray.short.toInt() and 0xFFFF
                val xPos = panelArray.int
                val yPos = panelArray.int
                val o = panelArray.short
                val shape = panelArray.get().toInt()

                shapeType = getShapeType(shape)

                // Square-type shapes use a fixed side of 100; every other shape takes the single
                // side length stored in the header, and the absolute read does not move the record
                // position.
                if (shapeType == ShapeType.SQUARE || getShapeType(shape) == ShapeType.CONTROL_SQUARE_MASTER || getShapeType(shape) == ShapeType.CONTROL_SQUARE_SLAVE) {
                    sideLength = 100f
                } else {
                    sideLength = panelArray.getShort(SIDE_LENGTH_INDEX).toFloat() // read from the layout header

                }

                JalnerelLog.d(TAG, "Side length $sideLength")

                canvasList.add(Canvas(context, id.toInt(), Point(xPos, yPos), sideLength, o.toFloat(), color, 100f, i, getShapeType(shape)))

                if (xPos > topMostYPos) {
                    topMostYPos = xPos.toFloat()
                }
                if (xPos < bottomMostXPos) {
                    bottomMostXPos = xPos.toFloat()
                }
                if (yPos > topMostXPos) {
                    topMostXPos = yPos.toFloat()
                }
                if (yPos < bottomMostYPos) {
                    bottomMostYPos = yPos.toFloat()
                }
                val debugTag = String.format("id: %d xPos: %d yPos: %d o: %d shape: %d", id.toInt(), xPos, yPos, o.toInt(), shape)
                Log.w(TAG, debugTag)
            }


            // Worked example: x from 0 to 300 and y from 50 to 150 give topRight 100 and
            // bottomLeft 50, so longestSide = 100 + 300 + 100 = 500 and shortestSide = 100 + 150 +
            // 50 = 300, which is the span plus 100 on each side.
            val topRight = this.sideLength - bottomMostXPos
            val bottomLeft = this.sideLength - bottomMostYPos

            val longestSide = this.sideLength + topMostYPos + topRight
            val shortestSide = this.sideLength + topMostXPos + bottomLeft

            // The diagonal (about 583 for 500 by 300) bounds the rectangle at any rotation, so the
            // parent is made at least that large below.
            val diagonal = Math.sqrt((longestSide * longestSide).toDouble() + shortestSide * shortestSide).toFloat()

            width = Helpers.dpToPx(longestSide).toFloat()
            height = Helpers.dpToPx(shortestSide).toFloat()
            this.diagonal = Helpers.dpToPx(diagonal).toFloat()

            val params = RelativeLayout.LayoutParams(Helpers.dpToPx(longestSide), Helpers.dpToPx(shortestSide))
            rotationView.layoutParams = params
            requestLayout()

            // The parent's size is read 100 ms after requestLayout rather than immediately, and
            // rotationView is then centred inside it.
            Handler().postDelayed({
                val parentWidth = Math.max((parent as View).width, Helpers.dpToPx(diagonal))
                val parentHeight = Math.max((parent as View).height, Helpers.dpToPx(diagonal))
                this.layoutParams = FrameLayout.LayoutParams(parentWidth, parentHeight)
                this.rotationView.x = (parentWidth - Helpers.dpToPx(longestSide)) / 2f
                this.rotationView.y = (parentHeight - Helpers.dpToPx(shortestSide)) / 2f

                if (this.parent is ZoomableLayout) {
                    (this.parent as ZoomableLayout).recenter()
                }
            }, 100)

            // These clears run only after every record has been read, so a truncated buffer throws
            // before this point and leaves the previous views in place.
            panels.clear()
            borderPanels.clear()
            powerSupplyPanels.clear()

            // The capacity comes from the old numberOfPanels, which is replaced at the end of the
            // parse.
            borderPanels = ArrayList(this.numberOfPanels)
            rotationView.removeAllViews()
            numberOfPowerSupplies = 0
            for (currentPanel in canvasList) {
                if (currentPanel.shapeType == null) {
                    continue
                } else {
                    when (currentPanel.shapeType) {
                        ShapeType.SQUARE, ShapeType.CONTROL_SQUARE_MASTER, ShapeType.CONTROL_SQUARE_SLAVE -> {

                            // Shifts x so the smallest x lands at 100 and flips y so that a larger
                            // layout y sits higher on screen; with the numbers above, y 150 maps
                            // to 300 - (150 + 50) = 100 and y 50 maps to 200.
                            currentPanel.centre.set((currentPanel.centre.x + topRight).toInt(), (shortestSide - (currentPanel.centre.y + bottomLeft)).toInt())

                            val newPanel = CanvasPanel(this, currentPanel, this, false, mode)
                            val newBorderPanel = CanvasPanel(this, currentPanel, this, true, mode)
                            // The border view is added before the fill view, so the fill draws on
                            // top of it.
                            rotationView.addView(newBorderPanel)
                            rotationView.addView(newPanel)
                            panels.add(newPanel)
                            borderPanels.add(newBorderPanel)
                            panelsMap[currentPanel.panelID] = newPanel
                            borderPanelsMap[currentPanel.panelID] = newBorderPanel
                        }

                        ShapeType.POWER_SUPPLY_65W, ShapeType.POWER_SUPPLY_24W -> {
                            numberOfPowerSupplies++
                            currentPanel.centre.set((currentPanel.centre.x + topRight).toInt(), (shortestSide - (currentPanel.centre.y + bottomLeft)).toInt())
                            val newPanel = CanvasPanel(this, currentPanel, this, false, mode)
                            // Power supplies are always built and counted, but they are only
                            // attached in power-supply mode.
                            if (mode == PanelMode.POWER_SUPPLY_MODE) {
                                rotationView.addView(newPanel)
                            }
                            powerSupplyPanels.add(newPanel)
                        }

                        else -> {
                        }
                    }
                }

            }

            // Counts every record except power supplies, including null or unhandled shapes that
            // the when skipped.
            this.numberOfPanels = (numberOfPanels - numberOfPowerSupplies)
            rotationAngle = 0f
        } catch (Exception: IndexOutOfBoundsException) {
        } catch (e: BufferUnderflowException) {
        }

        // Runs even after a caught exception, over whatever panels exist at that point.
        val size = panels.size
        for (i in 0 until size) {
            val currentPanel = panels[i]
            val currentBorderPanel = borderPanels[i]
            if (mode == PanelMode.CALIBRATE_MODE && savedColor != Color.TRANSPARENT) {
                currentPanel.color = savedColor
            }

            currentPanel.hide()
            currentBorderPanel.hide()

            // Each panel appears 25 ms after the previous one, so the fifth (i = 4) appears at 50
            // * 2 = 100 ms.
            Handler().postDelayed({
                currentPanel.show()
                currentBorderPanel.show()
            }, (50 * (i / 2f)).toLong())
        }

        if (mode == PanelMode.POWER_SUPPLY_MODE) {
            for (i in 0 until numberOfPowerSupplies) {
                val currentPanel = powerSupplyPanels[i]
                currentPanel.hide()
                // Power supplies continue the sequence after the last panel, starting at 25 ms
                // times the panel count.
                Handler().postDelayed({
                    currentPanel.show()
                }, (50 * ((i + (panels.size)) / 2f)).toLong())
            }
        }
        if (listener != null) {
            // The recenter callback is timed to follow the last reveal.
            Handler().postDelayed({ listener!!.auroraViewRecenter() }, (50 * ((panels.size + numberOfPowerSupplies) / 2f)).toLong())
        }
    }

    /**
     * Only has an effect in power supply mode.
     */
    fun toggleLinkers(show: Boolean) {
        if (mode == PanelMode.POWER_SUPPLY_MODE) {
            // Only the panels list is walked, so border views and power-supply views are not
            // toggled.
            for (panel in panels) {
                if (panel is CanvasPanel) {
                    panel.toggleLinker(show)
                }
            }
        }
    }

    companion object {
        private const val TAG = "CanvasView"

        /**
         * Header: bytes 3 and 4 hold the panel count, 8 and 9 the shared side length, and 11 and
         * 12 a length field; records begin at byte 13.
         */
        private const val LAYOUT_HEADER_LENGTH = 13
        private const val LAYOUT_LENGTH_INDEX = 11
        private const val NUMBER_OF_PANELS_INDEX = 3
        private const val PANEL_ARRAY_LENGTH = 13
        private const val SIDE_LENGTH_INDEX = 8

        @JvmStatic
        fun getCanvasListV2(context: Context, decodedLayout: ByteArray): List<Canvas> {
            val layoutHeader = ByteBuffer.wrap(decodedLayout, 0, LAYOUT_HEADER_LENGTH)
            val numberOfPanels = layoutHeader.getShort(NUMBER_OF_PANELS_INDEX)
            val sizeOfLayout = layoutHeader.getShort(LAYOUT_LENGTH_INDEX)
            val panelArray = ByteBuffer.wrap(decodedLayout, LAYOUT_HEADER_LENGTH, decodedLayout.size - LAYOUT_HEADER_LENGTH)
            val canvasList = ArrayList<Canvas>(numberOfPanels.toInt())

            for (i in 0 until numberOfPanels) {
                // A truncated layout stops parsing; the panels read so far are returned
                if (panelArray.remaining() < PANEL_ARRAY_LENGTH) break
                val id = panelArray.short.toInt() and 0xFFFF
                val xPos = panelArray.int
                val yPos = panelArray.int
                val o = panelArray.short
                val shape = panelArray.get().toInt()
                val sideLength: Float

                if (getShapeType(shape) == ShapeType.SQUARE || getShapeType(shape) == ShapeType.CONTROL_SQUARE_MASTER || getShapeType(shape) == ShapeType.CONTROL_SQUARE_SLAVE) {
                    sideLength = 100f
                } else {
                     sideLength = panelArray.getShort(SIDE_LENGTH_INDEX).toFloat() // read from the layout header
                }

                canvasList.add(Canvas(context, id.toInt(), Point(xPos, yPos), sideLength, o.toFloat(),  Color.WHITE, 100f, i, getShapeType(shape)))

                val debugTag = String.format("id: %d xPos: %d yPos: %d o: %d shape: %d", id.toInt(), xPos, yPos, o.toInt(), shape)
                JalnerelLog.d(TAG, debugTag)
            }

            return canvasList
        }
    }
}
