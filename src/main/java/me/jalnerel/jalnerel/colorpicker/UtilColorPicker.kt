/*
 * Geometry helpers for the wheel picker. They move touch pixels into a centered y-up frame,
 * compute degrees and radius, test which ring a radius falls in, and map angles or square values
 * to indicator pixels. The circle/square mappings let a disc act as a saturation-brightness
 * square.
 */
package me.jalnerel.jalnerel.colorpicker

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

class UtilColorPicker {

    companion object {
        /**
         * Fractions of the half-width: the hue ring spans 0.61..1.0 and the inner disc reaches
         * 0.5, e.g. width 400 gives ring radii 122..200 and disc radius up to 100.
         */
        const val OUTER_WHEEL_START_RADIUS_RATIO = 0.610f
        const val INNER_WHEEL_END_RADIUS_RATIO = 0.500f

        /**
         * E.g. a 400x400 view and a touch at (300, 100) give (100, 100).
         */
        fun mapXYOrigin(x: Int, y: Int, width: Int, height: Int): IntArray {
            val w = x - width / 2
            val h = height / 2 - y
            return intArrayOf(w, h)
        }

        /**
         * E.g. (100, 100) gives angle 45 and radius 141, both truncated to Int.
         */
        fun calculateAngleRadius(x: Int, y: Int): IntArray {
            val rad = atan2(y.toDouble(), x.toDouble())
            val radius = Math.sqrt(x * x + y * y.toDouble())

            val angle = radToDegree(rad)

            return intArrayOf(angle, radius.toInt())
        }

        /**
         * Puts the point at 0.805 of the half-width, midway between the ring's 0.61 and 1.0 edges,
         * with angles measured in screen orientation (y down).
         */
        fun calculateOuterPositionFromAngle(angle: Float, width: Int): FloatArray {
            val rad = Math.toRadians(angle.toDouble())
            return floatArrayOf(
                (width / 2 + cos(rad) * (width / 2 * (OUTER_WHEEL_START_RADIUS_RATIO + 0.195f))).toFloat(),
                (width / 2 + sin(rad) * (width / 2 * (OUTER_WHEEL_START_RADIUS_RATIO + 0.195f))).toFloat()
            )
        }

        /**
         * Maps -1..1 square values onto a disc of radius width/4 centered at width/2 on both axes,
         * e.g. (1, 0) on width 400 gives (300, 200).
         */
        fun calculateInnerPositionFromTwoValues(horizontalValue: Float, verticalValue: Float, width: Int): FloatArray {
            val offset = mappingSquareToCircle(horizontalValue, verticalValue)
            val wheelRadius = width * 0.25f
            val centerX = (width / 2).toFloat()
            val centerY = centerX

            return floatArrayOf(
                centerX + offset[0] * wheelRadius,
                centerY + offset[1] * wheelRadius
            )
        }

        fun calculateInnerPositionFromLinearValue(value: Float, width: Int): FloatArray {
            val wheelRadius = width * 0.5f
            val centerX = width / 2f
            val centerY = width * 0.25f + (1f - value) * wheelRadius

            return floatArrayOf(
                centerX,
                centerY
            )
        }

        fun isOuterWheelTouched(radius: Int, width: Int): Boolean {
            return radius <= width / 2 && radius >= OUTER_WHEEL_START_RADIUS_RATIO * (width / 2)
        }

        fun isInnerWheelTouched(radius: Int, width: Int): Boolean {
            return radius <= INNER_WHEEL_END_RADIUS_RATIO * width / 2
        }

        /**
         * E.g. 0.25 mapped from 0..1 to -1..1 gives -0.5; a reversed target range flips direction.
         */
        fun linearMap(value: Float, fromMin: Float, fromMax: Float, toMin: Float, toMax: Float): Float {
            return (value - fromMin) / (fromMax - fromMin) * (toMax - toMin) + toMin
        }

        // Maps a point in the unit disc to the square, scaled to 0..1 on both axes
        fun mappingCircleToSquare(u: Double, v: Double): DoubleArray {
            val sqrt2 = sqrt(2.toDouble()).toFloat()
            // E.g. u = 1, v = 0 gives x = (0.5 * (2.414 - 0.414) + 1) / 2 = 1.
            var x = (0.5f * Math.sqrt(2 + sqrt2 * 2 * u + Math.pow(u, 2.0) - Math.pow(v, 2.0))
                    - 0.5f * sqrt(2 - sqrt2 * 2 * u + Math.pow(u, 2.0) - Math.pow(v, 2.0))
                    + 1) / 2
            var y = (0.5 * sqrt(2 + sqrt2 * 2 * v - Math.pow(u, 2.0) + Math.pow(v, 2.0))
                    - 0.5 * sqrt(2 - sqrt2 * 2 * v - Math.pow(u, 2.0) + Math.pow(v, 2.0))
                    + 1) / 2
            return doubleArrayOf(x, y)
        }

        /**
         * E.g. corner (1, 1) becomes about (0.707, 0.707) on the circle edge, while (0, 0) stays
         * put.
         */
        fun mappingSquareToCircle(x: Float, y: Float): FloatArray {
            return floatArrayOf(
                x * sqrt(1f - (y * y) / 2f),
                y * sqrt(1f - (x * x) / 2f)
            )
        }

        /**
         * atan2 gives -180..180 degrees; negatives get 360 added, e.g. -90 becomes 270.
         */
        private fun radToDegree(rad: Double): Int {
            return if (rad >= 0) {
                (rad * 180 / Math.PI).toInt()
            } else {
                (rad * 180 / Math.PI).toInt() + 360
            }
        }
    }

    /**
     * NOTHING means no drag is in progress.
     */
    enum class TouchTarget {
        OUTER_WHEEL, INNER_WHEEL, NOTHING
    }
}
