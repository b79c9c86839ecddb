/*
 * Builds a panel view from a layout string, accepted either as plain space-separated text or as
 * Base64-encoded JSON whose "layoutData" field holds that text. The text is a panel count, a side
 * length, then one group of four tokens per panel, whose second and third tokens are x and y.
 * layoutStringIsValid checks this shape, and parseLayoutString calls it before touching any state.
 * parseLayoutString then sizes the view and its rotationView from the coordinate bounds and fills
 * the parallel panels and borderPanels lists with one panel and one border panel per group,
 * reusing existing entries by index. Finally it hides all panels and shows them again with a
 * staggered delay.
 */
package me.jalnerel.jalnerel.customui.panel

import android.content.Context
import android.graphics.Point
import android.os.Handler
import android.util.AttributeSet
import android.util.Base64
import android.util.Log
import android.widget.FrameLayout
import android.widget.RelativeLayout
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonSyntaxException
import java.nio.charset.StandardCharsets
import kotlin.math.sqrt
import me.jalnerel.jalnerel.Helpers
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.models.Aurora

class AuroraView(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0, defStyleRes: Int = 0) : PanelView(context, attrs, defStyleAttr, defStyleRes) {
    companion object {
        private const val TAG = "AuroraView"
    }
    override fun parseLayoutString(aLayoutString: String) {
        JalnerelLog.d(TAG, "Parsing layout string: $aLayoutString")

        // Captured only in calibrate mode, and only when a new layout is applied; zero means no
        // colour was captured, so the final loop leaves colours alone.
        var colour = 0 // For recolouring based on mode
        if (layoutStringIsValid(aLayoutString) && currentLayoutString != aLayoutString) {
            currentLayoutString = aLayoutString
            // Recenter the panel
            Handler().post { listener?.auroraViewRecenter() }
            val string: String
            if (mode == Panel.PanelMode.CALIBRATE_MODE && panels.isNotEmpty()) {
                colour = panels[0].color
            }
            // A string containing a space is taken as raw layout text and wrapped in a JSON
            // object, so both input forms are read through the same "layoutData" field.
            if (aLayoutString.contains(" ")) {
                string = JsonParser().parse("{\"layoutData\":\"$aLayoutString\"}").asJsonObject["layoutData"]
                        .asString
            } else {
                string = JsonParser()
                        .parse(String(Base64.decode(aLayoutString, Base64.DEFAULT), StandardCharsets.US_ASCII))
                        .asJsonObject["layoutData"]
                        .asString
            }
            var tokens: Array<String> = string.split(" ".toRegex()).toTypedArray()

            val panels = tokens[0].toInt()
            val sideLength = tokens[1].toFloat()

            var minX = Float.MAX_VALUE
            var maxX = -Float.MAX_VALUE
            var minY = Float.MAX_VALUE
            var maxY = -Float.MAX_VALUE
            // Steps over each four-token group; since validation requires size % 4 == 2, the last
            // group starts at size - 4 and index + 2 stays in bounds.
            for (index in 2..tokens.size - 2 step 4) {
                val col = tokens[index + 1].toFloat()
                val row = tokens[index + 2].toFloat()
                if (col > maxX) {
                    maxX = col
                }

                if (col < minX) {
                    minX = col
                }

                if (row > maxY) {
                    maxY = row
                }

                if (row < minY) {
                    minY = row
                }
            }

            // Shifts coordinates so the smallest one lands at 150 dp, leaving a 150 dp margin on
            // each side. For x from -74 to 74: xOffset = 224 and width = 74 + 150 + 224 = 448.
            var xOffset = 0 - minX + 150
            val yOffset = 0 - minY + 150

            var width = maxX + 150 + xOffset
            val height = maxY + 150 + yOffset

            // A square whose side is the rectangle's diagonal contains that rectangle at any
            // rotation about its centre, so the outer view is sized by the diagonal.
            val diagonal = sqrt((width * width).toDouble() + height * height).toFloat()

            this.width = Helpers.dpToPx(width).toFloat()
            this.height = Helpers.dpToPx(height).toFloat()
            this.diagonal = Helpers.dpToPx(diagonal).toFloat()
            this.numberOfPanels = panels

            rotationView.layoutParams = RelativeLayout.LayoutParams(Helpers.dpToPx(width), Helpers.dpToPx(height))

            this.layoutParams = FrameLayout.LayoutParams(Helpers.dpToPx(diagonal), Helpers.dpToPx(diagonal))
            this.requestLayout()


            // Centres rotationView inside the diagonal-sized square.
            rotationView.x = (Helpers.dpToPx(diagonal) - Helpers.dpToPx(width)) / 2f
            rotationView.y = (Helpers.dpToPx(diagonal) - Helpers.dpToPx(height)) / 2f

            JalnerelLog.d(TAG, "======================================")
            JalnerelLog.d(TAG, "Offset: $xOffset, $yOffset")
            JalnerelLog.d(TAG, "Original w/h: $width, $height d: $diagonal")
            JalnerelLog.d(TAG, "Rotation view: w:${Helpers.dpToPx(width)}, h:${Helpers.dpToPx(height)}")
            JalnerelLog.d(TAG, "Rotation view margins: ${Helpers.dpToPx(((diagonal - width)/2).toFloat())}, ${Helpers.dpToPx(((diagonal - height)/2).toFloat())}")

            val metrics = resources.displayMetrics
            JalnerelLog.d(TAG, "Screen dimensions: ${metrics.widthPixels}, ${metrics.heightPixels}")
            JalnerelLog.d(TAG, "Dpi: ${metrics.densityDpi}")
            JalnerelLog.d(TAG, "Density: ${metrics.density}")
            JalnerelLog.d(TAG, "Bulb width(px): ${Helpers.dpToPx(150f)}")

            JalnerelLog.d(TAG, "======================================")

            // Panel count before this parse, used afterwards to trim entries the new layout no
            // longer needs.
            val preNumOfPanels = this.panels.size + this.borderPanels.size

            var index = 0
            tokens.indices.forEachIndexed { i, _ ->
                if (i < 2 || i % 4 != 2)
                    return@forEachIndexed

                // x is shifted by the offset, while y is also flipped (height minus shifted y),
                // because layout y grows upward and view y grows downward.
                val xMedian = tokens[i + 1].toFloat() + xOffset
                val yMedian = height - (tokens[i + 2].toFloat() + yOffset)
                JalnerelLog.d(TAG, "Added aurora at: $xMedian, $yMedian, ${index}, $preNumOfPanels")
                // The last argument is true only for the panel whose raw coordinates are exactly
                // (-74, 43), compared after truncating them to Int.
                val aurora = Aurora(context,
                        tokens[i].toInt(),
                        Point(xMedian.toInt(), yMedian.toInt()),
                        sideLength,
                        tokens[i + 3].toFloat(),
                        context.resources.getColor(R.color.white),
                        100f,
                        index,
                        Point(-74, 43)
                        == Point(tokens[i + 1].toInt(), tokens[i + 2].toInt()))

                var panel: Panel
                var borderPanel: Panel

                // The index-th entries of panels and borderPanels belong together, so an existing
                // pair is reused and only given the new Aurora.
                if (index < this.panels.size) {
                    panel = this.panels[index]
                    borderPanel = this.borderPanels[index]
                    panel.aurora = aurora
                    borderPanel.aurora = aurora
                } else {
                    JalnerelLog.d(TAG, "New panel")
                    panel = AuroraPanel(this, aurora)
                    borderPanel = AuroraPanel(this, aurora)
                    // The border is added before its panel, so the panel is drawn on top of it.
                    rotationView.addView(borderPanel)
                    rotationView.addView(panel)
                    this.panels.add(panel)
                    this.borderPanels.add(borderPanel)
                }

                //setup the panel
                panel.listener = this
                panel.isBorder = false
                panel.mode = mode

                //setup for Border
                borderPanel.listener = this
                borderPanel.isBorder = true
                borderPanel.mode = mode

                index++
            }

            // Removes the trailing pairs the shorter layout no longer uses, from both lists and
            // from rotationView. The sublists are copied first because removeAll on the live
            // subList view would change the backing list during iteration.
            if (index < preNumOfPanels) {
                val subList = ArrayList<Panel>()
                subList.addAll(this.panels.subList(index, this.panels.size))
                this.panels.removeAll(subList)

                val subList1 = ArrayList<Panel>()
                subList1.addAll(this.borderPanels.subList(index, this.borderPanels.size))
                this.borderPanels.removeAll(subList1)

                subList.indices.forEach { j ->
                    rotationView.removeView(subList[j]);
                    rotationView.removeView(subList1[j]);
                }
            }

            rotationAngle = 0f
        }

        // Runs on every call, even when the layout string was unchanged or invalid, so the
        // hide-and-show animation replays each time.
        for (index in 0 until this.panels.size) {
            val panel = this.panels[index]
            val borderPanel = this.borderPanels[index]

            // In calibrate mode, give every panel the first panel's colour
            if (mode == Panel.PanelMode.CALIBRATE_MODE && colour != 0) {
                panel.color = colour
            }

            // Hide all panels first
            panel.hide()
            borderPanel.hide()

            // Then show them again one after another
            Handler().postDelayed({
                run {
                    panel.show()
                    borderPanel.show()
                }
            }, (50 * (index / 2f)).toLong())
        }

        // Readjust view
        if (listener != null) {
            // Scheduled for panels.size * 25 ms, the delay just after the last panel's show, so
            // recentering uses the fully shown layout.
            Handler().postDelayed({
                run {
                    listener!!.auroraViewRecenter()
                }
            }, (50 * (panels.size / 2f)).toLong())
        }
    }

    /**
     * Returns false for any malformed input rather than throwing. NumberFormatException from toInt
     * or toFloat and Base64 decode errors are both IllegalArgumentExceptions and land in the
     * catches below.
     */
    override fun layoutStringIsValid(layoutString: String): Boolean {
        try {
            val data: JsonObject
            if (layoutString.contains(" ")) {
                data = JsonParser().parse("{\"layoutData\":\"$layoutString\"}").asJsonObject
            } else {
                data = JsonParser()
                        .parse(String(Base64.decode(layoutString, Base64.DEFAULT), StandardCharsets.US_ASCII))
                        .asJsonObject
            }

            if (data["layoutData"] == null) {
                return false
            }

            val tokens: Array<String> = data["layoutData"]
                    .asString
                    .split(" ".toRegex())
                    .toTypedArray()

            // Six tokens is the minimum: count, side length and one four-token group.
            if (tokens.size < 6) {
                Log.e(TAG, "Error parsing layout string, as the number of elements ${tokens.size} is less than 6. Terminating.")
                return false
            }

            if (tokens.size % 4 != 2) {
                Log.e(TAG, "Error parsing layout string, as the number of elements ${tokens.size} is not 2 mod 4. Terminating.")
                return false
            }

            val panels = tokens[0].toInt()
            val side = tokens[1].toFloat()

            // A side length of exactly 1 is rejected as well.
            if (side <= 1) {
                Log.e(TAG, "Error parsing layout string, as the side length $side is less than 1. Terminating.")
                return false
            }

            // The declared count must match the groups present. For example, "2 150 1 0 0 0 2 10
            // 20 60" has 10 tokens, and 2 * 4 == 10 - 2 passes.
            if (panels * 4 != (tokens.size - 2)) {
                Log.e(TAG, "Error parsing layout string, as the number of panels $panels is not equal to ${tokens.size}, the number of elements in the layout string . Terminating.")
                return false
            }

            return true
        } catch (e: JsonSyntaxException) {
            Log.e(TAG, e.toString())
        } catch (e: IllegalStateException) {
            Log.e(TAG, e.toString())
        } catch (e: IllegalArgumentException) {
            Log.e(TAG, e.toString())
        }
        return false
    }

}
