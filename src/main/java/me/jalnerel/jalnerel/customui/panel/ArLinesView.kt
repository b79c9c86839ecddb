/*
 * Lays out bar panels joined end to end through puck panels inside a zoomable, rotatable
 * container. The layout comes either from a space-separated layout string or from bars added at
 * random open puck sides. Each bar has a TOP and a BOTTOM end, and each end attaches to one of a
 * puck's six named sides. Two lookup methods convert between a puck side and the bar's orientation
 * in multiples of 60 degrees. The placement methods move a bar or puck to a fixed centre-to-centre
 * spacing, record the attachment on both panels, and create companion pucks for ends that are
 * still open. These methods keep panelList, barPanels, puckPanels and openPuckPanels in step, and
 * adding, loading and removing finish by recentring and calling validateLayoutAndNotifyDelegate.
 */
package me.jalnerel.jalnerel.customui.panel

import android.content.Context
import android.graphics.Point
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.view.ViewTreeObserver
import androidx.constraintlayout.widget.ConstraintLayout
import java.util.stream.Collectors
import kotlin.math.abs
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan
import kotlin.random.Random
import me.jalnerel.jalnerel.Constants
import me.jalnerel.jalnerel.Helpers
import me.jalnerel.jalnerel.JalnerelLog

class ArLinesView: ArPanelView {

    var filteredPanelList: List<ArPanel> = ArrayList()
    /**
     * Every bar in the layout. Bars are the only panels counted by numberOfPanels and
     * getNumberOfEachPanel, and the last bar is selected after adding or loading.
     */
    var barPanels: ArrayList<ArLinesBarPanel> = ArrayList()
    /**
     * Every puck, including companions created by addCompanionPucks; getLayoutString writes these
     * before the bars.
     */
    var puckPanels: ArrayList<ArLinesPuckPanel> = ArrayList()
    /**
     * Pucks that are candidates for new attachments. The attach paths drop a puck from here once
     * its openSides is empty, and addCompanionPucks rebuilds the list using that same test.
     */
    var openPuckPanels: ArrayList<ArLinesPuckPanel> = ArrayList()
    /**
     * Holds the count requested by addNumberOfPanels only while that call runs, and -1 otherwise.
     */
    private var numberOfBarsToAdd = -1
    /**
     * Next id handed to a newly built bar or companion puck. initialize resets it to 1, while
     * parseLayoutString sets it to the number of loaded panels because it numbers those from 0.
     */
    private var nextAssignableId: Int = 1 // panel IDs start from 1
    companion object {
        /**
         * Number of bars built by initWithPanel once layout has finished.
         */
        const val INITIAL_NUMBER_OF_LINES_BARS = 9
        private const val MAX_LINES = 250
        /**
         * Centre-to-centre spacing between a bar and an attached puck, in the units dpToPx
         * returns: a quarter of dpToPx(65) divided by tan 30° (about 0.577), plus half of
         * dpToPx(130). If dpToPx returned its input, this would be 16.25 / 0.577 ≈ 28.1 plus 65,
         * about 93.1. Snapping places panels at exactly this distance, and the attachment checks
         * accept 5 or 10 either side of it.
         */
        private var distanceBetweenBarCentreAndPuckCentre =
            (Helpers.dpToPx(65f)/4)/tan(Math.toRadians(30.0)) + (Helpers.dpToPx(130f)/2)
        private const val TAG = "ArLinesView"
    }

    /**
     * Every constructor ends in the three-argument one, which leaves the view empty until
     * initWithLayoutString or initWithPanel is called.
     */
    constructor(context: Context) : this(context, null, 0) {}

    constructor(context: Context, set: AttributeSet?) : this(context, set, 0) {}

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int): super(context, attrs, defStyleAttr) {}

    /**
     * Builds a fresh container and defers parsing to the first global layout pass, so the
     * container has been measured before panels are placed. The listener removes itself, so it
     * runs only once. If the observer is no longer alive, no listener is added and the string is
     * never parsed.
     */
    fun initWithLayoutString(aLayoutString: String) {
        initialize()

        zoomableCreatorLayout.layoutParams = ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT)
        layoutParams = ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT)

        requestLayout()

        val viewTreeObserver = zoomableCreatorLayout.viewTreeObserver
        if (viewTreeObserver.isAlive) {
            viewTreeObserver.addOnGlobalLayoutListener(object :
                ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    zoomableCreatorLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    // The centre is only logged; placement does not use it.
                    val center = Point(zoomableCreatorLayout.x.toInt() + zoomableCreatorLayout.width/2, zoomableCreatorLayout.y.toInt() + zoomableCreatorLayout.height/2)
                    JalnerelLog.d(TAG, "x: ${zoomableCreatorLayout.x} width: ${zoomableCreatorLayout.width} y: ${zoomableCreatorLayout.y} height: ${zoomableCreatorLayout.height}")
                    JalnerelLog.d(TAG, "Center: $center")
                    parseLayoutString(aLayoutString)
                }
            })
        }
    }

    /**
     * Same deferred set-up as initWithLayoutString, but it fills the empty container with
     * INITIAL_NUMBER_OF_LINES_BARS randomly placed bars instead of parsing a string.
     */
    fun initWithPanel() {
        initialize()
        zoomableCreatorLayout.layoutParams = ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT)
        layoutParams = ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT)
        requestLayout()

        val viewTreeObserver = zoomableCreatorLayout.viewTreeObserver
        if (viewTreeObserver.isAlive) {
            viewTreeObserver.addOnGlobalLayoutListener(object :
                ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    zoomableCreatorLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    val center = Point(zoomableCreatorLayout.x.toInt() + zoomableCreatorLayout.width/2, zoomableCreatorLayout.y.toInt() + zoomableCreatorLayout.height/2)
                    JalnerelLog.d(TAG, "x: ${zoomableCreatorLayout.x} width: ${zoomableCreatorLayout.width} y: ${zoomableCreatorLayout.y} height: ${zoomableCreatorLayout.height}")
                    JalnerelLog.d(TAG, "Center: $center")
                    addNumberOfPanels(INITIAL_NUMBER_OF_LINES_BARS, ArPanel.PanelType.LinesBar)
                }
            })
        }
    }

    /**
     * Replaces the container with a new ZoomableCreatorLayout whose inner view becomes
     * rotationView, the parent of every panel view. Both init paths call this first because all
     * later add and remove calls go through rotationView.
     */
    private fun initialize() {
        lightPanelSideLength = 100f

        zoomableCreatorLayout = ZoomableCreatorLayout(context)
        rotationView = zoomableCreatorLayout.zoomableCreatorLayoutInner

        zoomableCreatorLayout.setProduct(Constants.PRODUCT_TYPE.LINES)

        zoomableCreatorLayout.x = 0f
        zoomableCreatorLayout.y = 0f

        // With clipping off, panels placed outside the container's bounds still draw.
        zoomableCreatorLayout.clipChildren = false
        zoomableCreatorLayout.clipToPadding = false

        addView(zoomableCreatorLayout)

        nextAssignableId = 1
    }

    // Checks if a layout is valid
    override public fun isLayoutValid(): Boolean {
        // Valid means one connected group. An empty layout is invalid; otherwise every panel must
        // have isConnected set after markConnectedPanels runs from the first panel. Several
        // callers ignore the result and call this only to refresh those flags.
        if (panelList.size == 0) {
            return false
        }

        // reset connection state
        for (panel in panelList) {
            // Without this reset, flags left over from a previous check would let a panel that is
            // now detached pass.
            panel.isConnected = false
        }

        val panel1 = panelList[0]

        panel1.markConnectedPanels()

        for (panel in panelList) {
            if (!panel.isConnected) {
                return false
            }
        }

        return true
    }

    override fun getRotationAngle(): Float {
        return rotationAngle
    }

    //validate the layout string
    private fun layoutStringIsValid(layoutString: String): Boolean {
        // Expects a panel count, a side length, then five tokens per panel. At least 17 tokens
        // means at least three panels, and the count must satisfy 2 + 5 × count = tokens; for
        // example, 22 tokens pass only with a count of 4. Only trailing empty tokens are dropped,
        // so empty tokens between doubled spaces still count. A non-numeric count or side length
        // throws NumberFormatException from parseInt or parseFloat instead of returning false.
        val panelStrings = layoutString.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

        if (panelStrings.size < 17) {
            Log.e(TAG, "Error parsing layout string, as the number of elements " + panelStrings.size.toString() + " is less than 17. Terminating.")
            return false
        }

        if (panelStrings.size % 5 != 2) {
            Log.e(TAG, "Error parsing layout string, as the number of elements " + panelStrings.size.toString() + " is not 2 mod 5. Terminating.")
            return false
        }

        val numberOfPanels = Integer.parseInt(panelStrings[0])
        val sideLength = java.lang.Float.parseFloat(panelStrings[1])

        // Rejects 1 as well as anything smaller; getLayoutString always writes 100.0.
        if (sideLength <= 1) {
            Log.e(TAG, "Error parsing layout string, as the side length " + sideLength.toString() + " is less than 1. Terminating.")
            return false
        }

        if (numberOfPanels * 5 != panelStrings.size - 2) {
            Log.e(TAG, "Error parsing layout string, as the number of panels " + numberOfPanels.toString() + " is not equal to " + panelStrings.size.toString() + ", the number of elements in the layout string . Terminating.")
            return false
        }

        return true
    }

    //parsing a layout string into usable layout data
    private fun parseLayoutString(aLayoutString: String) {
        // Runs from the layout listener. Each five-token group after the first two becomes one
        // panel. The group's own id token at loop+0 is ignored, and panels are numbered by their
        // position in panelList instead. A group with any token that fails to parse is skipped,
        // and the stored count is not checked again.
        JalnerelLog.d(TAG, "ArLinesView Parsing layout string: $aLayoutString")
        if (!layoutStringIsValid(aLayoutString)) {
            return
        }
        JalnerelLog.d(TAG, "string is valid")

        // isAdding stays true until the delayed reset 100 ms after the panels are placed.
        isAdding = true
        layoutString = aLayoutString

        var panelStrings = aLayoutString.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        // Each group of 5 strings represents (panelId, panelType, xPosition, yPosition, panelOrientation)

        requestLayout()

        for (loop in 2 until panelStrings.size step 5) {

            // x and y must be whole numbers; a token such as 12.5 makes toIntOrNull return null,
            // and the whole group is skipped.
            val x = panelStrings[loop+2].toIntOrNull() ?: continue
            // getLayoutString writes centre.y negated; negating it again restores the screen y.
            val y = -(panelStrings[loop+3].toIntOrNull() ?: continue)
            val panelOrientation = panelStrings[loop+4].toFloatOrNull() ?: continue
            val panelType = panelStrings[loop+1].toIntOrNull() ?: continue
            val panelTypeValue = ArPanel.PanelType.fromTypeValue(panelType)
            JalnerelLog.d(TAG, "Added panel at: $x, $y, orientation: $panelOrientation type: $panelType, shape: $panelTypeValue")

            // Only the bar type builds a bar; every other result of fromTypeValue builds a puck.
            if (panelTypeValue == ArPanel.PanelType.LinesBar) {
                val aPanel = ArLinesBarPanel(context)
                aPanel.centre = Point(Helpers.dpToPx(x), Helpers.dpToPx(y))
                aPanel.setPanelId(panelList.size)
                aPanel.setPanelView(this)
                // This orientation is replaced when panelMoved runs on the bar further down.
                aPanel.setOrientation(panelOrientation.toInt())
                rotationView.addView(aPanel)
                barPanels.add(aPanel)
                panelList.add(aPanel)
            } else {
                // A puck's orientation token must parse but is not applied. The puck starts in
                // openPuckPanels, and attach calls close its sides.
                val aPanel = ArLinesPuckPanel(context)
                aPanel.centre = Point(Helpers.dpToPx(x), Helpers.dpToPx(y))
                aPanel.panelId = panelList.size
                aPanel.panelView = this
                rotationView.addView(aPanel)
                puckPanels.add(aPanel)
                openPuckPanels.add(aPanel)
                panelList.add(aPanel)
            }
        }
        // New ids continue after the loaded ones: with five panels loaded as ids 0 to 4, the next
        // id is 5.
        nextAssignableId = panelList.size
        // Bars are placed only after all pucks exist, because panelMoved searches puckPanels.
        // panelMoved sets the orientation and attaches the TOP end to the nearest puck with an
        // open side. snapToNearestPuck then moves the bar into place, attaches its BOTTOM end and
        // adds pucks for ends still open.
        for (panel in barPanels) {
            panelMoved(panel)
            snapToNearestPuck(panel)
        }

        // Clears isAdding 100 ms later on the view's handler rather than immediately.
        handler.postDelayed({ isAdding = false }, 100)

        if (!barPanels.isEmpty()) {
            setSelectedArPanel(barPanels[barPanels.size - 1])
        }
        // The result is ignored; the call refreshes every panel's isConnected flag before the
        // delegate is notified.
        isLayoutValid()
        zoomableCreatorLayout.recenter()
        setRotationViewFrameAndRecenter()
        validateLayoutAndNotifyDelegate()
    }


    /**
     * Writes the format that layoutStringIsValid and parseLayoutString read: the panel count and
     * side length 100.0, then id, type value, x, y and orientation for each puck, followed by each
     * bar. Coordinates go through pxToDp and y is negated, so a panel above the origin gets a
     * positive y. Two bars and three pucks give 5 100.0 plus 25 tokens, 27 in all, which is 2 mod
     * 5.
     */
    override fun getLayoutString(): String {
        var layoutString = "${panelList.size} ${100f}"

        for (panel in puckPanels) {
            layoutString += " ${panel.panelId} ${panel.panelType.typeValue} ${Helpers.pxToDp(panel.centre.x)} ${Helpers.pxToDp(panel.centre.y * -1)} ${panel.orientation}"
        }
        for (panel in barPanels) {
            layoutString += " ${panel.getPanelId()} ${panel.panelType.typeValue} ${Helpers.pxToDp(panel.centre.x)} ${Helpers.pxToDp(panel.centre.y * -1)} ${panel.getOrientation()}"
        }

        JalnerelLog.d(TAG, "ArLinesView getLayoutString, layoutString: $layoutString")

        return layoutString
    }

    /**
     * Fills each open end of the bar with a puck: first an existing open puck that canAttach
     * accepts, otherwise a new puck placed at the spacing. Both panels record the attachment, with
     * the puck side taken from the bar's orientation. The method returns as soon as both ends are
     * filled.
     */
    private fun addCompanionPucks(barPanel: ArLinesBarPanel) {
        var addTopPuck = barPanel.isSideOpen(ArLinesBarPanel.Side.TOP)
        var addBottomPuck = barPanel.isSideOpen(ArLinesBarPanel.Side.BOTTOM)
        if (!addTopPuck && !addBottomPuck) {
            return
        }
        // Each open puck is tried for both ends. One puck cannot take both, because canAttach
        // refuses a puck already attached to either end of this bar.
        for (openPuckPanel in openPuckPanels) {
            if (!addTopPuck && !addBottomPuck) {
                return
            }
            if (addTopPuck) {
                if (canAttach(barPanel, openPuckPanel, ArLinesBarPanel.Side.TOP)) {
                    barPanel.attach(openPuckPanel, ArLinesBarPanel.Side.TOP)
                    openPuckPanel.attach(barPanel, getPuckSideFromBarOrientation(barPanel.getOrientation(), ArLinesBarPanel.Side.TOP))
                    addTopPuck = false
                }
            }
            if (addBottomPuck) {
                if (canAttach(barPanel, openPuckPanel, ArLinesBarPanel.Side.BOTTOM)) {
                    barPanel.attach(openPuckPanel, ArLinesBarPanel.Side.BOTTOM)
                    openPuckPanel.attach(barPanel, getPuckSideFromBarOrientation(barPanel.getOrientation(), ArLinesBarPanel.Side.BOTTOM))
                    addBottomPuck = false
                }
            }
        }

        // Full pucks are filtered out after the loop into a new list; removing them from
        // openPuckPanels while iterating it would throw ConcurrentModificationException.
        openPuckPanels = ArrayList(openPuckPanels.filter { it.openSides.size > 0 })

        // A new puck takes the next id and stays invisible while snapPuckSideToBarSide moves it to
        // the bar end and attaches both ways. Only then is it listed, recentred, shown and made
        // visible.
        if (addTopPuck) {
            val topPuck = ArLinesPuckPanel(context)
            topPuck.panelView = this
            topPuck.panelId = nextAssignableId
            nextAssignableId++
            rotationView.addView(topPuck)
            topPuck.visibility = View.INVISIBLE

            snapPuckSideToBarSide(topPuck, barPanel, getPuckSideFromBarOrientation(barPanel.getOrientation(), ArLinesBarPanel.Side.TOP), ArLinesBarPanel.Side.TOP)
            panelList.add(topPuck)
            puckPanels.add(topPuck)
            openPuckPanels.add(topPuck)

            zoomableCreatorLayout.recenter()
            topPuck.show()
            topPuck.visibility = View.VISIBLE
        }
        // Same steps for the BOTTOM end.
        if (addBottomPuck) {
            val bottomPuck = ArLinesPuckPanel(context)
            bottomPuck.panelView = this
            bottomPuck.panelId = nextAssignableId
            nextAssignableId++
            rotationView.addView(bottomPuck)
            bottomPuck.visibility = View.INVISIBLE

            snapPuckSideToBarSide(bottomPuck, barPanel, getPuckSideFromBarOrientation(barPanel.getOrientation(), ArLinesBarPanel.Side.BOTTOM), ArLinesBarPanel.Side.BOTTOM)
            panelList.add(bottomPuck)
            puckPanels.add(bottomPuck)
            openPuckPanels.add(bottomPuck)

            zoomableCreatorLayout.recenter()
            bottomPuck.show()
            bottomPuck.visibility = View.VISIBLE
        }
    }

    /**
     * Removes an empty puck from the layout
     *
     * @param puckPanel empty puck to remove
     */
    private fun removePuckPanel(puckPanel: ArLinesPuckPanel) {
        // Removes the puck from all three lists and from rotationView; this method calls detach on
        // no bar.
        puckPanel.hide()
        puckPanels.remove(puckPanel)
        openPuckPanels.remove(puckPanel)
        panelList.remove(puckPanel)
        rotationView.removeView(puckPanel)
    }

    /**
     * Removes a bar from the layout
     *
     * @param barPanel bar to remove
     */
    private fun removeBarPanel(barPanel: ArLinesBarPanel) {
        // The bar leaves the lists and the view first; afterwards each attached puck for which
        // isFloatingPuck is true is removed as well. detach is not called on either side here.
        barPanel.hide()
        barPanels.remove(barPanel)
        panelList.remove(barPanel)
        rotationView.removeView(barPanel)
        val topPuck = barPanel.getPuckAttached(ArLinesBarPanel.Side.TOP)
        val bottomPuck = barPanel.getPuckAttached(ArLinesBarPanel.Side.BOTTOM)
        if (topPuck != null && topPuck.isFloatingPuck()) {
            removePuckPanel(topPuck)
        }
        if (bottomPuck != null && bottomPuck.isFloatingPuck()) {
            removePuckPanel(bottomPuck)
        }
    }

    override fun numberOfPanels(type: ArPanel.PanelType): Int {
        // The type is ignored; only bars are counted, never pucks.
        return numberOfPanels()
    }

    override fun numberOfPanels(): Int {
        return barPanels.size
    }

    override fun removeSelectedPanel() {
        if (!barPanels.isEmpty()) {
            // The cast requires the selection to be a bar; a null or puck selection throws. The
            // bar is captured before super.removeSelectedPanel runs.
            val selectedBarPanel = selectedArPanel as ArLinesBarPanel

            super.removeSelectedPanel()

            removeBarPanel(selectedBarPanel)

            // After removal, the first remaining bar, if any, becomes selected.
            setSelectedBarPanel()
            zoomableCreatorLayout.recenter()
            setRotationViewFrameAndRecenter()
            validateLayoutAndNotifyDelegate()
        }
    }

    /**
     * Returns a HashMap containing the number of bar panels in the layout keyed by panel type.
     *
     * @return a HashMap containing number of each panel type in the Ar Layout keyed by panel type
     */
    override fun getNumberOfEachPanel(): HashMap<ArPanel.PanelType, Int> {
        // Counts bars only, grouped by panelType. Nine bars of one type give a single entry mapped
        // to 9, and no bars give an empty map.
        return HashMap(barPanels.stream().collect(Collectors.groupingBy({it.panelType}, Collectors.summingInt { 1 })))
    }

    /**
     * Sets the selected bar panel to the first bar panel in the barPanels array.
     */
    fun setSelectedBarPanel() {
        if (!barPanels.isEmpty()) {
            setSelectedArPanel(barPanels[0])
        }
    }

    /**
     * Adds a number of panels to the layout.
     *
     * @param numberOfBarsToAdd number of bars to add to the layout
     */
    override fun addNumberOfPanels(numberOfBarsToAdd: Int, panelType: ArPanel.PanelType) {
        // panelType is ignored; every added panel is a bar. The new bars are built invisible and
        // are made visible here only after all of them are placed, with the last bar selected.
        Log.d(TAG, "adding number of panels $numberOfBarsToAdd")
        this.numberOfBarsToAdd = numberOfBarsToAdd
        isAdding = true
        addBarPanels(numberOfBarsToAdd)
        handler.postDelayed({
            isAdding = false
        }, 100)

        if (!barPanels.isEmpty()) {
            setSelectedArPanel(barPanels[barPanels.size - 1])
        }
        for (barPanel in barPanels) {
            if (barPanel.visibility == View.INVISIBLE) {
                barPanel.show()
                barPanel.visibility = View.VISIBLE
            }
        }

        isLayoutValid()

        zoomableCreatorLayout.recenter()
        setRotationViewFrameAndRecenter()
        validateLayoutAndNotifyDelegate()
        this.numberOfBarsToAdd = -1
    }

    /**
     * Adds a number of bar panels to the layout
     *
     * @param numberOfPanels number of bars to add to the layout
     */
    private fun addBarPanels(numberOfPanels: Int) {
        // Ids are given to all new bars up front, in order. Each bar then attaches its TOP end to
        // a random open side of a random open puck. When there are no open pucks, as for the very
        // first bar, the bar is added where it stands, unattached. addCompanionPucks then gives
        // each still open end a puck, so the first bar leaves pucks for the next bars to use.
        val barsToAdd = ArrayList<ArLinesBarPanel>()
        for (i in 0 until numberOfPanels) {
            val newBarPanel = ArLinesBarPanel(context)
            newBarPanel.setPanelView(this)
            newBarPanel.setPanelId(nextAssignableId)
            nextAssignableId++
            newBarPanel.visibility = View.INVISIBLE
            barsToAdd.add(newBarPanel)
        }
        for (aBarPanel in barsToAdd) {
            if (!openPuckPanels.isEmpty()) {
                //Select an open puck with an open side
                var snapped = false
                // A pick whose openSides is empty is retried with another random puck until one
                // with an open side comes up.
                while (!snapped) {
                    val openPuckPanel = openPuckPanels[Random.nextInt(openPuckPanels.size)]
                    val puckSides = openPuckPanel.openSides
                    if (puckSides.isEmpty()) {
                        continue
                    }
                    val puckSideToSnap = puckSides[Random.nextInt(puckSides.size)]
                    snapBarSideToPuckSide(aBarPanel, openPuckPanel, ArLinesBarPanel.Side.TOP, puckSideToSnap)
                    panelList.add(aBarPanel)
                    barPanels.add(aBarPanel)
                    snapped = true
                }
            } else {
                //open puck panel array is empty
                panelList.add(aBarPanel)
                barPanels.add(aBarPanel)
            }
            addCompanionPucks(aBarPanel)
            // The bar view is added after its companion pucks and stays invisible until
            // addNumberOfPanels shows it.
            rotationView.addView(aBarPanel)
        }
    }

    // Bar orientation in degrees for a bar whose given side is attached to the given puck side
    private fun puckSideToBarOrientation(puckSide: ArLinesPuckPanel.Side, barSide: ArLinesBarPanel.Side): Int {
        // A bar attached by its TOP end points away from the puck, so its orientation is the puck
        // side's angle plus 180. Attached by any other end, its orientation equals that angle. For
        // example, a TOP end at BOTTOM_RIGHT (120) gives 300.
        if (barSide == ArLinesBarPanel.Side.TOP) {
            return when (puckSide) {
                // top: 0
                ArLinesPuckPanel.Side.TOP -> 180
                // top right: 60
                ArLinesPuckPanel.Side.TOP_RIGHT -> 240
                // bottom right: 120
                ArLinesPuckPanel.Side.BOTTOM_RIGHT -> 300
                // bottom: 180
                ArLinesPuckPanel.Side.BOTTOM -> 0
                // bottom left: 240
                ArLinesPuckPanel.Side.BOTTOM_LEFT -> 60
                // top left: 300
                else -> 120
            }
        }
        else {

            return when (puckSide) {
                // top: 0
                ArLinesPuckPanel.Side.TOP -> 0
                // top right: 60
                ArLinesPuckPanel.Side.TOP_RIGHT -> 60
                // bottom right: 120
                ArLinesPuckPanel.Side.BOTTOM_RIGHT -> 120
                // bottom: 180
                ArLinesPuckPanel.Side.BOTTOM -> 180
                // bottom left: 240
                ArLinesPuckPanel.Side.BOTTOM_LEFT -> 240
                // top left: 300
                else -> 300
            }

        }

    }

    /**
     * Inverse of puckSideToBarOrientation: for the TOP end the puck side lies at the orientation
     * plus 180, for any other end at the orientation itself. Orientation 0 with TOP gives BOTTOM.
     * Any value not among 0, 60, 120, 180 and 240, such as 45, falls to the last case.
     */
    private fun getPuckSideFromBarOrientation(barPanelOrientation: Int, barPanelSide: ArLinesBarPanel.Side): ArLinesPuckPanel.Side {
        if (barPanelSide == ArLinesBarPanel.Side.TOP) {
            return when (barPanelOrientation) {
                0 -> ArLinesPuckPanel.Side.BOTTOM
                60 -> ArLinesPuckPanel.Side.BOTTOM_LEFT
                120 -> ArLinesPuckPanel.Side.TOP_LEFT
                180 -> ArLinesPuckPanel.Side.TOP
                240 -> ArLinesPuckPanel.Side.TOP_RIGHT
                else -> ArLinesPuckPanel.Side.BOTTOM_RIGHT
            }
        }

        return when (barPanelOrientation) {
            0 -> ArLinesPuckPanel.Side.TOP
            60 -> ArLinesPuckPanel.Side.TOP_RIGHT
            120 -> ArLinesPuckPanel.Side.BOTTOM_RIGHT
            180 -> ArLinesPuckPanel.Side.BOTTOM
            240 -> ArLinesPuckPanel.Side.BOTTOM_LEFT
            else -> ArLinesPuckPanel.Side.TOP_LEFT
        }

    }

    // Re-snaps the bar to its top puck, if any, then attaches the bottom side to a
    // puck lying at the bar-to-puck distance and adds pucks for still open sides.
    fun snapToNearestPuck(barPanel: ArLinesBarPanel) {
        // Re-snapping moves the bar to the exact spacing from its top puck before distances to
        // other pucks are measured.
        val topPuck = barPanel.getPuckAttached(ArLinesBarPanel.Side.TOP)
        if (topPuck != null) {
            snapBarSideToPuckSide(barPanel, topPuck, ArLinesBarPanel.Side.TOP, getPuckSideFromBarOrientation(barPanel.getOrientation(), ArLinesBarPanel.Side.TOP));
        }

        var nearestBottomPuck: ArLinesPuckPanel? = null
        for (aPuckPanel in puckPanels) {
            // The top puck is skipped by id, since after the re-snap it also sits at the spacing.
            if (topPuck != null && aPuckPanel.panelId == topPuck.panelId) {
                continue
            }
            var distanceBetweenPucks = getDistanceBetweenPoints(barPanel.centre, aPuckPanel.centre)
            // Accepts the first puck in puckPanels order within 5 of the spacing, which need not
            // be the closest one.
            if (Math.abs(distanceBetweenPucks - distanceBetweenBarCentreAndPuckCentre) < 5) {
                nearestBottomPuck = aPuckPanel
                break
            }
        }
        if (nearestBottomPuck != null) {
            val bottomPuck = nearestBottomPuck
            bottomPuck.attach(barPanel, getPuckSideFromBarOrientation(barPanel.getOrientation(), ArLinesBarPanel.Side.BOTTOM))
            barPanel.attach(bottomPuck, ArLinesBarPanel.Side.BOTTOM)
            if (bottomPuck.openSides.size == 0) {
                openPuckPanels.remove(bottomPuck)
            }
        }


        addCompanionPucks(barPanel)
        // The result is ignored; the call refreshes the isConnected flags.
        isLayoutValid()
        updateRotationViewFrame(false)
        validateLayoutAndNotifyDelegate()

    }

    /**
     * An end may join a puck only if four things hold: that end is open, the puck side facing it
     * (derived from the bar's orientation) is open, the puck is not already on either end of this
     * bar, and the centres lie within 10 of the spacing. This is a wider tolerance than the 5 used
     * by snapToNearestPuck.
     */
    private fun canAttach(barPanel: ArLinesBarPanel, puckPanel: ArLinesPuckPanel, barSide: ArLinesBarPanel.Side): Boolean {
        val isThisPuckTopOfBar = barPanel.getPuckAttached(ArLinesBarPanel.Side.TOP)
                ?.let { it.panelId == puckPanel.panelId } ?: false
        val isThisPuckBottomOfBar = barPanel.getPuckAttached(ArLinesBarPanel.Side.BOTTOM)
                ?.let { it.panelId == puckPanel.panelId } ?: false

        var puckSideToCheck = getPuckSideFromBarOrientation(barPanel.getOrientation(), barSide)

        return barPanel.isSideOpen(barSide) &&
                puckPanel.openSides.contains(puckSideToCheck) &&
                !isThisPuckTopOfBar &&
                !isThisPuckBottomOfBar &&
                abs(distanceBetweenBarCentreAndPuckCentre - sqrt(((barPanel.centre.x - puckPanel.centre.x) * (barPanel.centre.x - puckPanel.centre.x) + (barPanel.centre.y - puckPanel.centre.y) * (barPanel.centre.y - puckPanel.centre.y)).toDouble())) < 10
    }

    /**
     * Moves and turns the bar so the given end meets the given puck side. With orientation o,
     * cos(90 − o) and sin(90 − o) give offset sizes |D sin o| and |D cos o|, where D is the
     * spacing; the puck side alone then sets the signs, and negative y means up on screen. For TOP
     * with a TOP end, o is 180, the offset is (0, −D) and the bar sits straight above the puck.
     * For TOP_RIGHT, o is 240 and the offset is about (0.87D, −0.5D), truncated to whole numbers.
     */
    private fun snapBarSideToPuckSide(barPanel: ArLinesBarPanel, puckPanel: ArLinesPuckPanel, barSide: ArLinesBarPanel.Side, puckSide: ArLinesPuckPanel.Side) {
        val xDiff = abs(distanceBetweenBarCentreAndPuckCentre * cos(Math.toRadians(90.0 - puckSideToBarOrientation(puckSide, barSide)))).toInt()
        val yDiff = abs(distanceBetweenBarCentreAndPuckCentre * sin(Math.toRadians(90.0 - puckSideToBarOrientation(puckSide, barSide)))).toInt()

        val diffFromPuckSide = Point(xDiff, yDiff)
        // BOTTOM and BOTTOM_RIGHT keep both signs positive, placing the bar below or to the lower
        // right of the puck.
        when( puckSide ) {
            ArLinesPuckPanel.Side.TOP -> {diffFromPuckSide.x *= 1; diffFromPuckSide.y *= -1}
            ArLinesPuckPanel.Side.TOP_RIGHT -> {diffFromPuckSide.x *= 1; diffFromPuckSide.y *= -1}
            ArLinesPuckPanel.Side.BOTTOM_LEFT -> diffFromPuckSide.x *= -1
            ArLinesPuckPanel.Side.TOP_LEFT -> {diffFromPuckSide.x *= -1; diffFromPuckSide.y *= -1}
            else -> {}
        }

        val pointToMoveTo = Point(puckPanel.centre.x + diffFromPuckSide.x, puckPanel.centre.y + diffFromPuckSide.y)

        barPanel.setOrientation(puckSideToBarOrientation(puckSide, barSide))
        barPanel.centre = pointToMoveTo
        barPanel.attach(puckPanel, barSide)
        puckPanel.attach(barPanel, puckSide)
        // A puck with no open side left stops being a candidate for new bars.
        if (puckPanel.openSides.size == 0) {
            openPuckPanels.remove(puckPanel)
        }
    }

    /**
     * Mirror of snapBarSideToPuckSide: it moves the puck rather than the bar, so each sign is
     * flipped and the puck lands beyond the bar end. For example, the TOP end of a bar at
     * orientation 0 faces puck side BOTTOM, so o is 0 and the offset (0, D) is negated to (0, −D),
     * which puts the puck above the bar. The bar's orientation is left unchanged.
     */
    private fun snapPuckSideToBarSide(puckPanel: ArLinesPuckPanel, barPanel: ArLinesBarPanel, puckSide: ArLinesPuckPanel.Side, barSide: ArLinesBarPanel.Side) {
        val xDiff = abs(distanceBetweenBarCentreAndPuckCentre * cos(Math.toRadians(90.0 - puckSideToBarOrientation(puckSide, barSide)))).toInt()
        val yDiff = abs(distanceBetweenBarCentreAndPuckCentre * sin(Math.toRadians(90.0 - puckSideToBarOrientation(puckSide, barSide)))).toInt()

        var point = Point(xDiff, yDiff)
        // TOP_LEFT keeps both signs positive, putting the puck below and to the right of the bar.
        when( puckSide ) {
            ArLinesPuckPanel.Side.TOP -> {point.x *= 1; point.y *= 1}
            ArLinesPuckPanel.Side.TOP_RIGHT -> point.x *= -1
            ArLinesPuckPanel.Side.BOTTOM -> point.y *= -1
            ArLinesPuckPanel.Side.BOTTOM_LEFT -> {point.x *= 1; point.y *= -1}
            ArLinesPuckPanel.Side.BOTTOM_RIGHT -> {point.x *= -1; point.y *= -1}
            else -> {}
        }

        puckPanel.centre = Point(barPanel.centre.x + point.x, barPanel.centre.y + point.y)
        puckPanel.attach(barPanel, puckSide)
        barPanel.attach(puckPanel, barSide)
        if (puckPanel.openSides.size == 0) {
            openPuckPanels.remove(puckPanel)
        }
    }

    /**
     * Detach bar panel from puck panel on both the top and bottom side
     *
     * @param barPanel bar to be detached from puck
     */
    fun detachBar(barPanel: ArLinesBarPanel) {
        // Each puck drops the bar before isFloatingPuck is asked, so that check sees the puck
        // without this bar. The bar then drops each puck, whether or not that puck was removed.
        val pucksAttachedToBar: MutableList<ArLinesPuckPanel> = ArrayList()
        val topPuck = barPanel.getPuckAttached(ArLinesBarPanel.Side.TOP)
        val bottomPuck = barPanel.getPuckAttached(ArLinesBarPanel.Side.BOTTOM)
        topPuck?.detach(barPanel)
        bottomPuck?.detach(barPanel)
        topPuck?.let { pucksAttachedToBar.add(it) }
        bottomPuck?.let { pucksAttachedToBar.add(it) }
        for (aPuck in pucksAttachedToBar) {
            if (aPuck.isFloatingPuck()) {
                removePuckPanel(aPuck)
            }
            barPanel.detach(aPuck)
        }
    }

    /**
     * The bar is not moved; only its orientation and its TOP attachment change, and only the bar
     * records the attachment. parseLayoutString follows this with snapToNearestPuck, whose re-snap
     * moves the bar and attaches the puck back.
     */
    fun panelMoved(barPanel: ArLinesBarPanel) {
        // With no pucks, the bar is left untouched.
        if (puckPanels.isEmpty()) {
            return
        }

        // Check which is the nearest puck to the bar, and also has a side open
        var nearestPuck = puckPanels[0]
        // If no puck has an open side, the first puck is kept as the fallback.
        var minDistance = Double.MAX_VALUE
        for (aPuckPanel in puckPanels) {
            val distanceBetweenPucks = getDistanceBetweenPoints(aPuckPanel.centre, barPanel.centre)
            if (distanceBetweenPucks < minDistance && aPuckPanel.openSides.size != 0) {
                minDistance = distanceBetweenPucks
                nearestPuck = aPuckPanel
            }
        }

        // The angle below is the clockwise heading from the puck to the bar, with 0 straight up on
        // screen, where y grows downward. For example, xDiff 52 and yDiff −30 give atan(52/30) ≈
        // 60; the top-right case makes that 240, and the bar attaches at BOTTOM_LEFT.
        val xDiff: Int = nearestPuck.centre.x - barPanel.centre.x
        val yDiff: Int = nearestPuck.centre.y - barPanel.centre.y

        var angle = 0.0
        // With xDiff 0 the atan step is skipped: a puck straight below keeps 0, and one straight
        // above gets 180 further down.
        if (xDiff != 0) {
            angle = Math.toDegrees(atan(abs(xDiff / yDiff.toDouble())))
        }
        if (xDiff > 0 && yDiff < 0) {
            // + + Top right
            angle = 180 + angle
        } else if (xDiff < 0 && yDiff < 0) {
            // - + Top left
            angle = 180 - angle
        } else if (xDiff > 0 && yDiff > 0) {
            // + - Bottom Right
            angle = 360 - angle
        } else {
            // - - Bottom left
            // don't have to do anything for bottom left
            // angle = angle
            if (yDiff == 0) {
                // on the right and on the left
                if (xDiff > 0) {
                    // A level puck to the right means the bar lies to its left, heading 270. A
                    // level puck to the left, or one at the same point, gives 90.
                    angle = 270.0
                } else if (xDiff <= 0) {
                    angle = 90.0
                }
            } else if (xDiff == 0) {
                if (yDiff <= 0) {
                    angle = 180.0
                }
            }
        }

        var puckSide: ArLinesPuckPanel.Side
        // Six 60-degree sectors centred on 0, 60 and so on up to 300 pick the puck side. A
        // boundary value goes to the lower sector, so exactly 30 is TOP.
        if (angle <= 30 || angle > 330) {
            puckSide = ArLinesPuckPanel.Side.TOP
        } else if (angle > 30 && angle <= 90) {
            puckSide = ArLinesPuckPanel.Side.TOP_RIGHT
        } else if (angle > 90 && angle <= 150) {
            puckSide = ArLinesPuckPanel.Side.BOTTOM_RIGHT
        } else if (angle > 150 && angle <= 210) {
            puckSide = ArLinesPuckPanel.Side.BOTTOM
        } else if (angle > 210 && angle <= 270) {
            puckSide = ArLinesPuckPanel.Side.BOTTOM_LEFT
        } else {
            puckSide = ArLinesPuckPanel.Side.TOP_LEFT
        }

        val openSides = nearestPuck.openSides
        if (openSides.contains(puckSide)) {
            // No need to do anything
        } else {
            //select the next closest open side to puckSide
            for (aPuckSide in openSides) {
                // Fallback: take the first open side, in openSides order, whose enum ordinal is
                // higher than the computed side's; otherwise take the first open side.
                if (aPuckSide.ordinal > puckSide.ordinal) {
                    puckSide = aPuckSide
                    break
                }
            }

            if (!openSides.contains(puckSide)) {
                puckSide = openSides[0]
            }
        }

        barPanel.setOrientation(puckSideToBarOrientation(puckSide, ArLinesBarPanel.Side.TOP))
        barPanel.attach(nearestPuck, ArLinesBarPanel.Side.TOP)
    }

    /**
     * The squares are summed in Int before conversion to Double.
     */
    private fun getDistanceBetweenPoints(pointA: Point, pointB: Point): Double {
        val xDiff = pointA.x - pointB.x
        val yDiff = pointA.y - pointB.y
        return sqrt((xDiff * xDiff + yDiff * yDiff).toDouble())
    }

    /**
     * Marks the given panel selected and every other bar unselected, then calls setDrawable on
     * each bar; pucks are not touched. A null argument leaves every bar unselected.
     */
    override fun setSelectedArPanel(arPanel: ArPanel?) {
        if (arPanel != null) {
            arPanel.panelSelected = true
        }
        for (panel in barPanels) {
            if (arPanel != panel) {
                panel.panelSelected = false
            }
            panel.setDrawable()
        }

        super.setSelectedArPanel(arPanel)
    }

    /**
     * Empties all lists, resets rotation to 0 and swaps in a new container as initialize does, but
     * nextAssignableId and lightPanelSideLength are left as they were.
     */
    private fun clearLayout() {
        // reset to a fresh, empty layout
        panelList.clear()
        puckPanels.clear()
        openPuckPanels.clear()
        barPanels.clear()

        setRotationAngle(0f)

        rotationView.removeAllViews()
        removeView(zoomableCreatorLayout)
        zoomableCreatorLayout = ZoomableCreatorLayout(context)
        rotationView = zoomableCreatorLayout.zoomableCreatorLayoutInner

        zoomableCreatorLayout.setProduct(Constants.PRODUCT_TYPE.LINES)
        addView(zoomableCreatorLayout)
        isAdding = false
    }

    /**
     * Local lists and views are cleared before the superclass clear runs.
     */
    override fun clear() {
        clearLayout()
        super.clear()
    }

    /**
     * Starts from an empty layout. addNumberOfPanels then places the bars at random open puck
     * sides, with the first bar standing alone with its companion pucks.
     */
    override fun generateRandomLayoutWithNumberOfPanels(numPanels: Int) {
        clearLayout()
        JalnerelLog.d(TAG, "Adding $numPanels panels")
        addNumberOfPanels(numPanels, ArPanel.PanelType.LinesBar)
    }

    override fun getPanelSizeLimit(): Int {
        return MAX_LINES
    }
}
