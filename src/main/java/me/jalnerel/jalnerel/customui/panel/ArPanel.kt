/*
 * An abstract RelativeLayout base for placeable panels: subclasses supply a PanelType and the
 * show, hide and detachLightPanel behaviour, while the base holds the connected and selected
 * flags. PanelType is a sealed hierarchy whose members carry an integer typeValue, taken from the
 * companion constants, and a sort order used by compareTo. Each member is Parcelable, and
 * fromTypeValue turns a stored integer back into a member.
 */
package me.jalnerel.jalnerel.customui.panel

import android.content.Context
import android.graphics.Point
import android.os.Parcel
import android.os.Parcelable
import android.util.AttributeSet
import android.widget.RelativeLayout

abstract class ArPanel @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
        RelativeLayout(context, attrs, defStyleAttr) {

    abstract val panelType: PanelType

    open var isConnected = false
    open var panelSelected = false

    /**
     * The base only flags itself; ArLinesPuckPanel overrides this to pass the flag on to its
     * attached bars.
     */
    open fun markConnectedPanels() {
        isConnected = true
    }

    abstract fun show()

    abstract fun hide()

    abstract fun detachLightPanel()

    /**
     * Sorting uses order, not typeValue: Generic (-1) comes first, then Hexagon(false) (0),
     * Triangle, SmallTriangle, Hexagon(true) (3), LinesBar and LinesPuck.
     */
    sealed class PanelType(val typeValue: Int, val order: Int): Parcelable, Comparable<PanelType> {
        object Generic: PanelType(0, -1) {
            override fun describeContents() = 0

            override fun writeToParcel(parcel: Parcel, flags: Int) {
                // A singleton has no state, so only a non-zero marker is written; createFromParcel
                // returns the object for any non-zero int and null for zero, and the other
                // singletons follow the same pattern.
                parcel.writeInt(1)
            }

            @JvmField
            val CREATOR: Parcelable.Creator<Generic> = object : Parcelable.Creator<Generic> {
                override fun createFromParcel(input: Parcel): Generic? {
                    return if (input.readInt() != 0) Generic else null
                }

                override fun newArray(size: Int): Array<Generic?> = arrayOfNulls(size)
            }
        }
        object Triangle: PanelType(SHAPE_TYPE_TRIANGLE, 1) {
            override fun describeContents() = 0

            override fun writeToParcel(parcel: Parcel, flags: Int) {
                parcel.writeInt(1)
            }

            @JvmField
            val CREATOR: Parcelable.Creator<Triangle> = object : Parcelable.Creator<Triangle> {
                override fun createFromParcel(input: Parcel): Triangle? {
                    return if (input.readInt() != 0) Triangle else null
                }

                override fun newArray(size: Int): Array<Triangle?> = arrayOfNulls(size)
            }
        }
        object SmallTriangle: PanelType(SHAPE_TYPE_SMALL_TRIANGLE, 2) {
            override fun describeContents() = 0

            override fun writeToParcel(parcel: Parcel, flags: Int) {
                parcel.writeInt(1)
            }

            @JvmField
            val CREATOR: Parcelable.Creator<SmallTriangle> = object : Parcelable.Creator<SmallTriangle> {
                override fun createFromParcel(input: Parcel): SmallTriangle? {
                    return if (input.readInt() != 0) SmallTriangle else null
                }

                override fun newArray(size: Int): Array<SmallTriangle?> = arrayOfNulls(size)
            }
        }
        // Not a singleton: apex picks both the typeValue and the order, and data-class equality
        // makes any two Hexagon(true) instances equal.
        data class Hexagon(val apex: Boolean): PanelType(if (apex) SHAPE_TYPE_HEXAGON_APEX else SHAPE_TYPE_HEXAGON, if (apex) 3 else 0) {
            override fun describeContents() = 0

            override fun writeToParcel(parcel: Parcel, flags: Int) {
                // The parcel holds only the apex flag, which CREATOR reads back with any non-zero
                // int meaning true.
                parcel.writeInt(if (apex) 1 else 0)
            }

            companion object CREATOR : Parcelable.Creator<Hexagon> {
                override fun createFromParcel(input: Parcel): Hexagon {
                    return Hexagon(input.readInt() != 0)
                }

                override fun newArray(size: Int): Array<Hexagon?> = arrayOfNulls(size)
            }
        }
        object LinesBar: PanelType(LINES_BAR, 4) {
            override fun describeContents() = 0

            override fun writeToParcel(parcel: Parcel, flags: Int) {
                parcel.writeInt(1)
            }

            @JvmField
            val CREATOR: Parcelable.Creator<LinesBar> = object : Parcelable.Creator<LinesBar> {
                override fun createFromParcel(input: Parcel): LinesBar? {
                    return if (input.readInt() != 0) LinesBar else null
                }

                override fun newArray(size: Int): Array<LinesBar?> = arrayOfNulls(size)
            }
        }
        object LinesPuck: PanelType(LINES_PUCK, 5) {
            override fun describeContents() = 0

            override fun writeToParcel(parcel: Parcel, flags: Int) {
                parcel.writeInt(1)
            }

            @JvmField
            val CREATOR: Parcelable.Creator<LinesPuck> = object : Parcelable.Creator<LinesPuck> {
                override fun createFromParcel(input: Parcel): LinesPuck? {
                    return if (input.readInt() != 0) LinesPuck else null
                }

                override fun newArray(size: Int): Array<LinesPuck?> = arrayOfNulls(size)
            }
        }

        override fun compareTo(other: PanelType) = order.compareTo(other.order)

        // fromTypeValue uses Kotlin reflection over the sealed subclasses; Hexagon has no
        // objectInstance, so it never matches in the search and falls through to the when. For
        // example, 16 returns LinesPuck, 14 returns Hexagon(true), and an unknown value returns
        // null.
        companion object {
            // Singleton subtypes are matched by their type value; hexagons are not singletons and are built here
            fun fromTypeValue(typeValue: Int) = PanelType::class.sealedSubclasses.find { it.objectInstance?.typeValue == typeValue }?.objectInstance ?:
                when(typeValue) {
                    SHAPE_TYPE_HEXAGON_APEX -> Hexagon(true)
                    SHAPE_TYPE_HEXAGON -> Hexagon(false)
                    else -> null
                }
        }
    }

    /**
     * Callbacks a panel's owner implements; the started-moving, moved and selected events pass the
     * panel and a Point, while two methods return a value to the caller instead of reporting an
     * event.
     */
    interface LightPanelListener {
        fun lightPanelStartedMoving(arPanel: ArPanel, currentPoint: Point)
        fun lightPanelMoved(arPanel: ArPanel, currentPoint: Point)
        fun lightPanelSelected(arPanel: ArPanel, currentPoint: Point)
        fun lightPanelReleased(arPanel: ArPanel)
        fun lightPanelGetRotationAngle(): Int
        fun lightPanelIsInEditMode(): Boolean
        fun lightPanelStartedAnimating(arPanel: ArPanel)
        fun lightPanelFinishedAnimating(arPanel: ArPanel)
    }

    companion object {
        /**
         * These are the typeValue codes that fromTypeValue matches; if two were equal, the first
         * matching singleton would win, so each must stay distinct.
         */
        const val SHAPE_TYPE_TRIANGLE = 8
        const val SHAPE_TYPE_SMALL_TRIANGLE = 9
        const val SHAPE_TYPE_HEXAGON = 7
        const val SHAPE_TYPE_HEXAGON_APEX = 14
        const val LINES_PUCK = 16
        const val LINES_BAR = 17
    }
}
