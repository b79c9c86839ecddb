/*
 * Builds and edits an interactive layout of hexagon and triangle light panels: it places them on a
 * zoomable rotation view, snaps dragged or randomly added panels onto open sides of existing ones,
 * and reads or writes the layout as a space-separated string. Each panel calls back through
 * ArUlpBasePanel.AuroraPanelListener when moved, released or pressed. The callbacks share
 * panelList, the scratch filteredPanelList and the pending panelTypes queue. Placement always
 * checks a hidden probe panel for circle-based collisions and for neighbours before the real panel
 * moves. Either initWithPanel or initWithLayoutString must run first, because both create
 * zoomableCreatorLayout and rotationView, which every later method uses.
 */
package me.jalnerel.jalnerel.customui.panel

import android.content.Context
import android.graphics.Point
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.view.ViewTreeObserver
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import kotlin.math.abs
import kotlin.math.sin
import kotlin.random.Random
import me.jalnerel.jalnerel.Constants
import me.jalnerel.jalnerel.Helpers
import me.jalnerel.jalnerel.JalnerelLog

/**
 * Panel editor view for the ULP product that also receives the per-panel drag and press callbacks.
 */
class ArUlpView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ArPanelView(context, attrs, defStyleAttr), ArUlpBasePanel.AuroraPanelListener {

    companion object {
        private const val TAG = "ARULPPanelView"
        /**
         * Upper bound used both by addPanel's early return and by the panel-count limits below.
         */
        private const val MAX_PANELS = 500
        const val INITIAL_NUMBER_OF_PANELS = 9
    }

    /**
     * Radius of the circle used to approximate a panel in collision tests: the dp length times sin
     * 30° (0.5), converted to pixels, e.g. 93.75 dp gives 46.875 dp. The integer result is what
     * isInPanel compares against.
     */
    private val HEX_INTERNAL_RADIUS = Helpers.dpToPx(93.75f * sin(Math.toRadians(30.0)))

    private val TRIANGLE_INTERNAL_RADIUS = Helpers.dpToPx(75.0f * sin(Math.toRadians(30.0)))

    private val SMALL_TRIANGLE_INTERNAL_RADIUS = Helpers.dpToPx(37.5f * sin(Math.toRadians(30.0)))


    /**
     * Queue of panel types for the next addNumberOfPanels call, one entry per panel in order. When
     * it is non-empty it overrides the single type passed in, and it is cleared after every add.
     */
    private val panelTypes: ArrayList<ArPanel.PanelType> by lazy {
        ArrayList()
    }

    /**
     * Returns the rotationAngle property inherited from the base view, set to 0 on parse and on
     * clear.
     */
    override fun getRotationAngle(): Float {
        return rotationAngle
    }

    /**
     * Shared scratch result of filterPanelList, overwritten on every call and read straight
     * afterwards by panelMoved and getNeighbours.
     */
    var filteredPanelList: List<ArPanel> = ArrayList()

    /**
     * A press on a panel only selects it, which also publishes its type through selectedPanelType.
     */
    override fun panelButtonPressed(panel: ArUlpBasePanel) {
        setSelectedArPanel(panel)
    }

    /**
     * Backing store for selectedPanelType, written only in setSelectedArPanel.
     */
    private val _selectedPanelType = MutableLiveData<ArPanel.PanelType>()

    /**
     * Sets up the view, then waits for the first layout pass so the container has a real size
     * before adding INITIAL_NUMBER_OF_PANELS panels of the given type.
     */
    fun initWithPanel(panelType: ArPanel.PanelType) {
        initialize() // adding the rotation view which holds the panels
        zoomableCreatorLayout.layoutParams = ConstraintLayout.LayoutParams(
            ConstraintLayout.LayoutParams.MATCH_PARENT,
            ConstraintLayout.LayoutParams.MATCH_PARENT
        )

        this.layoutParams = ConstraintLayout.LayoutParams(
            ConstraintLayout.LayoutParams.MATCH_PARENT,
            ConstraintLayout.LayoutParams.MATCH_PARENT
        )
        this.requestLayout()

        val viewTreeObserver = zoomableCreatorLayout.viewTreeObserver
        // If the observer is no longer alive, no listener is registered and no panels are added.
        if (viewTreeObserver.isAlive) {
            viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // Removing the listener first makes the callback run once, because later
                    // layout passes would otherwise add another batch of panels.
                    zoomableCreatorLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    // The computed centre is only logged and is not used for placement.
                    val center = Point(
                        zoomableCreatorLayout.x.toInt() + (zoomableCreatorLayout.width / 2),
                        zoomableCreatorLayout.y.toInt() + (zoomableCreatorLayout.height / 2)
                    )
                    JalnerelLog.d(
                        TAG, "x: ${zoomableCreatorLayout.x} width: ${zoomableCreatorLayout.width} y: ${zoomableCreatorLayout.y} height: ${zoomableCreatorLayout.height}"
                    )
                    JalnerelLog.d(TAG, "Center: $center")
                    addNumberOfPanels(INITIAL_NUMBER_OF_PANELS, panelType)
                }
            })
        }
    }

    /**
     * Replaces zoomableCreatorLayout and rotationView with new instances and attaches them. It
     * runs before any panel is added, since addPanel and parseLayoutString add their panels to
     * rotationView.
     */
    private fun initialize() {
        lightPanelSideLength = 150f

        zoomableCreatorLayout = ZoomableCreatorLayout(context)
        rotationView = zoomableCreatorLayout.zoomableCreatorLayoutInner
        zoomableCreatorLayout.setProduct(Constants.PRODUCT_TYPE.ULP)

        zoomableCreatorLayout.x = 0f
        zoomableCreatorLayout.y = 0f
        // Clipping is turned off so panels that extend past the container's bounds are still
        // drawn.
        zoomableCreatorLayout.clipChildren = false
        zoomableCreatorLayout.clipToPadding = false
        addView(zoomableCreatorLayout)
    }

    /**
     * Same setup as initWithPanel, but once the first layout pass is done it rebuilds the panels
     * from a layout string instead of adding default ones.
     */
    fun initWithLayoutString(aLayoutString: String) {
        initialize() // adding the rotation view which holds the panels
        zoomableCreatorLayout.layoutParams = ConstraintLayout.LayoutParams(
            ConstraintLayout.LayoutParams.MATCH_PARENT,
            ConstraintLayout.LayoutParams.MATCH_PARENT
        )

        this.layoutParams = ConstraintLayout.LayoutParams(
            ConstraintLayout.LayoutParams.MATCH_PARENT,
            ConstraintLayout.LayoutParams.MATCH_PARENT
        )
        this.requestLayout()

        val viewTreeObserver = zoomableCreatorLayout.viewTreeObserver
        if (viewTreeObserver.isAlive) {
            viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    zoomableCreatorLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    val center = Point(
                        zoomableCreatorLayout.x.toInt() + (zoomableCreatorLayout.width / 2),
                        zoomableCreatorLayout.y.toInt() + (zoomableCreatorLayout.height / 2)
                    )
                    JalnerelLog.d(
                        TAG, "x: ${zoomableCreatorLayout.x} width: ${zoomableCreatorLayout.width} y: ${zoomableCreatorLayout.y} height: ${zoomableCreatorLayout.height}"
                    )
                    JalnerelLog.d(TAG, "Center: $center")
                    parseLayoutString(aLayoutString)
                }
            })
        }
    }

    /**
     * Returns false as soon as any overlap is found and true when nothing overlaps. A point counts
     * as overlapping when it lies inside the other panel's approximating circle, and the test runs
     * in both directions between the panel and each candidate.
     */
    private fun checkForCollisions(panel: ArUlpBasePanel, filteredPanels: MutableList<ArUlpBasePanel>): Boolean {
        // Hexagon vertices are left out of this side of the test, so a hexagon is judged only by
        // its side points.
        val vertices = if (panel.panelType is ArPanel.PanelType.Hexagon) emptyList<Point>() else panel.vertices
        val sides = panel.sides
        // The radius is chosen by type: Hexagon uses the hex radius, Triangle the triangle radius,
        // and any other type the small-triangle radius.
        val panel1InternalRadius = if (panel.panelType is ArPanel.PanelType.Hexagon) HEX_INTERNAL_RADIUS
        else if (panel.panelType is ArPanel.PanelType.Triangle) TRIANGLE_INTERNAL_RADIUS
        else SMALL_TRIANGLE_INTERNAL_RADIUS
        Log.d(TAG, "points of target panel: $vertices $panel1InternalRadius")
        filteredPanels.forEach { otherPanel ->
            val panelInternalRadius = if (otherPanel.panelType is ArPanel.PanelType.Hexagon) HEX_INTERNAL_RADIUS
            else if (otherPanel.panelType is ArPanel.PanelType.Triangle) TRIANGLE_INTERNAL_RADIUS
            else SMALL_TRIANGLE_INTERNAL_RADIUS

            // if any vertices or sides of the panel we are moving are inside the area of another panel, that's a collision
            // also check the other way, taking the vertices / sides of the target panel and seeing if they intersect with the test panel's area
            vertices.forEach { point ->
                if (isInPanel(point, otherPanel.centre, panelInternalRadius)) {
                    return false
                }
            }
            sides.forEach { point ->
                if (isInPanel(point, otherPanel.centre, panelInternalRadius)) {
                    return false
                }
            }

            // The same rule applies when the other panel is a hexagon: its vertices are skipped
            // and only its side points are tested.
            if (otherPanel.panelType !is ArPanel.PanelType.Hexagon) {
                otherPanel.vertices.forEach { point ->
                    if (isInPanel(point, panel.centre, panel1InternalRadius)) {
                        return false
                    }
                }
            }
            otherPanel.sides.forEach { point ->
                if (isInPanel(point, panel.centre, panel1InternalRadius)) {
                    return false
                }
            }
        }

        // An empty candidate list yields true, which means no collision.
        return true
    }

    /**
     * Uses a strict comparison, so a point exactly on the circle is outside. For a radius of 47
     * px, a distance of 47 is not inside and 46.9 is.
     */
    private fun isInPanel(point: Point, center: Point, radius: Int): Boolean {
        val distance = Helpers.getDistance(point, center)
        Log.d(TAG, "distance: $distance, point: $point, center: $center ")
        return distance < radius // point inside the panel
    }

    /**
     * On release, the panel tries the nearest panels that still have open sides, one at a time.
     * The first one that gives a snap point free of collisions and with at least one neighbour
     * wins, and the panel moves there.
     */
    override fun panelReleased(panel: ArUlpBasePanel) {
        JalnerelLog.d(TAG, "Panel released")
        // Sort panels by their distances to the current panel.
        // This way, we can inspect each panel in increasing order of distance
        val sortedPanels = panelList.filter { it != panel }.map { it as ArUlpBasePanel }.map { Pair(it, Helpers.getDistance(panel.centre, it.centre)) }.filter { it.first.hasOpenSides() }.sortedBy { it.second }.map { it.first }

        // The label lets a successful snap return@loop out of the forEach, so no later candidates
        // are tried.
        run loop@{
            sortedPanels.forEach bigloop@{
                if (!it.hasOpenSides()) {
                    return@bigloop
                }
                // Candidates without a closest side are skipped.
                val closestSide = panel.findClosestSide(it) ?: return@bigloop
                // Orientation is set before canReleaseSnap so the snap point is computed for the
                // orientation that fits the candidate's side.
                panel.setAppropriateOrientation(closestSide.second, it.panelType, it.orientation) // side of other panel it is snapping to
                Log.d(TAG, "closest side: $closestSide")
                // panel is the panel that the user is dragging
                val snapLocation = panel.canReleaseSnap(it, closestSide.second, closestSide.first)
                // Inside apply the receiver is the snap Point, so the bare x and y below,
                // including those in the posted block, are the snap coordinates.
                snapLocation?.apply {
                    val locationPanel: ArUlpBasePanel = when (panel.panelType) {
                        is ArPanel.PanelType.Hexagon -> {
                            if ((panel.panelType as ArPanel.PanelType.Hexagon).apex) ArUlpApexHexPanel(context)
                            else ArUlpHexPanel(context)
                        } is ArPanel.PanelType.Triangle -> {
                            ArUlpTrianglePanel(context)
                        } else -> {
                            ArUlpSmallTrianglePanel(context)
                        }
                    }
                    // An invisible probe of the same concrete class sits at the snap point, so
                    // collisions and neighbours can be tested without moving the dragged panel.
                    locationPanel.visibility = View.INVISIBLE // HIDE THE PANEL
                    locationPanel.x=this.x.toFloat()
                    locationPanel.y=this.y.toFloat()
                    Log.d(TAG, "snapLocation center: ${locationPanel.centre}, snap to point: $this")
                    locationPanel.orientation = panel.orientation
                    // A null result means a collision, and an empty map means no contact. In both
                    // cases the next candidate is tried.
                    val neighbours = getNeighbours(panel, locationPanel)
                    if (!neighbours.isNullOrEmpty()) {
                        // The move and the validation are posted to the handler, so they run after
                        // this callback returns, while the neighbours are set right away.
                        handler.post {
                            panel.x = x.toFloat()
                            panel.y = y.toFloat()
                            validateLayoutAndNotifyDelegate()
                        }
                        panel.setNeighboursOnSnap(neighbours)
                        return@loop
                    }
                }
            }
        }
        // Runs whether or not a snap happened, and the rotation frame is refreshed 100 ms later.
        validateLayoutAndNotifyDelegate()
        delayedSetRotationFrame()
    }

    /**
     * The 100 ms delay lets the posted snap move apply before the frame is recomputed and the
     * layout checked again.
     */
    private fun delayedSetRotationFrame() {
        handler.postDelayed({
            setRotationViewFrame()
            isLayoutValid()
        }, 100)
    }

    /**
     * Keeps only the panels whose centre is closer than filterRange to the given panel and whose
     * id differs from both that panel's id and filterOutId. With one panel or none, the list is
     * copied as is, so nothing is excluded.
     */
    private fun filterPanelList(panel: ArUlpBasePanel, filterOutId: Int, filterRange: Int = 1200) {
        if (panelList.size > 1) filteredPanelList = panelList.filter {
            (it as ArUlpBasePanel).run {
                Helpers.getDistance(centre, panel.centre) < (filterRange)
                        && panelId != panel.panelId
                        && panelId != filterOutId
            }
        }
        else filteredPanelList = panelList
    }

    /**
     * While a panel is dragged, it finds the nearest other panel within the filter range and,
     * except for hexagons, turns the dragged panel to match that panel's closest side. It then
     * selects the dragged panel.
     */
    override fun panelMoved(panel: ArUlpBasePanel) {
        JalnerelLog.d(TAG, "Panel moved")
        // filter out the panel from the list of panels and check the remaining panels
        filterPanelList(panel, panel.panelId)
        var panel2: ArUlpBasePanel? = null
        var minDistance = Double.POSITIVE_INFINITY
        filteredPanelList.forEach {
            if (it == panel) return@forEach
            val calculatedDist = Helpers.getDistance(panel.centre, (it as ArUlpBasePanel).centre)
            // A distance of exactly 0 is ignored, so a panel sitting on the same centre is never
            // picked as the nearest.
            if (calculatedDist < minDistance && calculatedDist > 0) {
                minDistance = calculatedDist
                panel2 = it
            }
        }
        JalnerelLog.d(TAG, "Closest distance: $minDistance")
        // hexagons skip the orientation adjustment to the closest panel
        if (panel.panelType !is ArPanel.PanelType.Hexagon){
            // With no nearby panel, a non-hexagon returns here without being selected, while a
            // hexagon always reaches the selection below.
            if (minDistance == Double.POSITIVE_INFINITY || panel2==null) {
                return
            }
            val closestSide = panel.findClosestSide(panel2!!) ?: return
            panel.setAppropriateOrientation(closestSide.second, panel2!!.panelType, panel2!!.orientation) // side of other panel it is snapping to
        }
        setSelectedArPanel(panel)

    }

    /**
     * Rebuilds the panels from a layout string of the form count, side length, then five fields
     * per panel: id, type, x, y and orientation. For example, "1 150.0 0 1 10.0 -20.0 0" gives one
     * panel at x 10 and y 20.
     */
    private fun parseLayoutString(aLayoutString: String) {
        JalnerelLog.d(TAG, "Parsing layout string: $aLayoutString")
        if (layoutStringIsValid(aLayoutString)) { // check the element counts and header values before parsing
            JalnerelLog.d(TAG, "string is valid")
            isAdding = true
            layoutString = aLayoutString
            // Trailing empty tokens are dropped, but empty tokens from repeated spaces are kept
            // and will fail the numeric parses below.
            val elements = aLayoutString.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

            // 1. take the next value which should be a float as the light panel size
            val lightPanelSize = elements[1].toFloat()
            // A side length of 0 keeps the 150 value set in initialize. layoutStringIsValid
            // already rejects anything at or below 1.
            if (lightPanelSize != 0f) {
                lightPanelSideLength = Helpers.dpToPxDecimal(lightPanelSize)
            }
            requestLayout()
            var lastParsedPanel: ArUlpBasePanel? = null

            // 2. From there every panel takes 5 elements: id, type, x, y and orientation
            var i = 2
            // Any field that fails to parse stops the loop with break, so panels parsed before it
            // stay in the layout. The id field at i is not read.
            while (i < elements.size) {
                val aParsedX = elements[i + 2].toFloatOrNull() ?: break
                // getLayoutString writes y negated, and negating it again restores the view y.
                val aParsedY = -(elements[i + 3].toFloatOrNull() ?: break)
                val aParsedOrientation = elements[i + 4].toFloatOrNull() ?: break
                val aPanelTypeValue = elements[i + 1].toIntOrNull() ?: break
                val aPanelType = ArPanel.PanelType.fromTypeValue(aPanelTypeValue)

                JalnerelLog.d(TAG, "Added panel at: $aParsedX, $aParsedY, orientation: $aParsedOrientation type: $aPanelTypeValue, shape: $aPanelType")
                val newPanel: ArUlpBasePanel = when (aPanelType) {
                    is ArPanel.PanelType.Hexagon -> {
                        if (aPanelType.apex) ArUlpApexHexPanel(context)
                        else ArUlpHexPanel(context)
                    } is ArPanel.PanelType.Triangle -> {
                        ArUlpTrianglePanel(context)
                    } else -> {
                        ArUlpSmallTrianglePanel(context)
                    }
                }

                // when rendering ar, y is from bottom to top but here it is the opposite, flipping the y axis
                newPanel.setOrigin(aParsedX, aParsedY)
                // Ids here are assigned from 0 in list order, so the ids stored in the string are
                // not kept.
                newPanel.panelId = panelList.size
                newPanel.panelView = this
                newPanel.listener = this
                newPanel.orientation = aParsedOrientation.toInt()
                lastParsedPanel = newPanel

                rotationView.addView(newPanel)
                panelList.add(newPanel)
                i += 5
            }

            // update the rotation view frame and all the neighbours
            addParsedPanels(0)
            // The angle is reset, and the last parsed panel becomes the selection, which also sets
            // selectedPanelType.
            setRotationAngle(0F)
            lastParsedPanel?.let { setSelectedArPanel(it) }
        }
    }

    /**
     * Chains one handler post per panel index until the last one, so the neighbour pass runs
     * several message-loop turns later, after the added views have had a chance to lay out. With 9
     * panels, indices 0 to 8 are posted and the work runs in the ninth post.
     */
    private fun addParsedPanels(index: Int) {
        handler.post {
            // Every panel's neighbours are computed against all the others, because during parsing
            // none were set while the panels were added.
            if (index + 1 >= panelList.size) {
                updateRotationViewFrame(true)
                panelList.forEach { panel ->
                    panel as ArUlpBasePanel
                    getNeighbours(panel, panel)?.let {
                        panel.setNeighboursOnSnap(it)
                    }

                }
                // isAdding, which parseLayoutString set to true, is cleared only here, once the
                // neighbours are set and the view is recentred.
                isAdding = false
                zoomableCreatorLayout.recenter()
            } else addParsedPanels(index + 1)
        }
    }

    /**
     * Returns true only when the string has at least 6 tokens, the token count is 2 more than a
     * multiple of 5, the side length is above 1 and the declared count times 5 equals the tokens
     * after the header. For example, 12 tokens with count 2 pass, since 2 × 5 = 10.
     */
    private fun layoutStringIsValid(layoutString: String): Boolean {
        val elements = layoutString.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        // Rejects fewer than 6 tokens. Together with the next test, the smallest accepted string
        // has 7 tokens.
        if (elements.size < 6) {
            Log.e(TAG, "Error parsing layout string, as the number of elements ${elements.size} is less than 6. Terminating.")
        } else if (elements.size % 5 != 2) {
            Log.e(TAG, "Error parsing layout string, as the number of elements ${elements.size} is not 2 mod 4. Terminating.")
        } else {
            // The count and side length are converted without a fallback, unlike the per-panel
            // fields in parseLayoutString.
            val numberOfPanels = elements[0].toInt()
            val sideLength = elements[1].toFloat()
            if (sideLength <= 1) {
                Log.e(TAG, "Error parsing layout string, as the side length $sideLength is less than 1. Terminating.")
            } else if (numberOfPanels * 5 == elements.size - 2) {
                return true
            } else {
                Log.e(TAG, "Error parsing layout string, as the number of panels $numberOfPanels is not equal to ${elements.size}, the number of elements in the layout string . Terminating.")
            }
        }

        return false
    }

    /**
     * Writes the header as the panel count and a fixed 150.0, then appends each panel's id, type
     * value, centre x in dp, negated centre y in dp and orientation, in list order.
     */
    override fun getLayoutString(): String {
        // The side length is always written as 150.0, and coordinates are written in dp. y is
        // negated here and restored by negating again when parsed.
        var layoutString = "${panelList.size} ${150.0f}"
        panelList.forEach { panel ->
            val layoutPanel = panel as ArUlpBasePanel
            layoutString += " ${layoutPanel.panelId} ${layoutPanel.panelType.typeValue} ${Helpers.pxToDp(layoutPanel.centre.x)} ${Helpers.pxToDp(layoutPanel.centre.y * -1)} ${layoutPanel.orientation}"
        }
        JalnerelLog.d(TAG, "layoutString: $layoutString")
        return layoutString
    }

    /**
     * Computes the neighbours that targetPanel would have if placed where the probe newLocation
     * sits. The candidates are panels in range of the probe, excluding targetPanel's id and the
     * probe's own id.
     */
    private fun getNeighbours(targetPanel: ArUlpBasePanel, newLocation: ArUlpBasePanel): MutableMap<Int, Pair<Int, ArUlpBasePanel>>? { // to check if you are near any panels and if so on which side
        // returns null on a collision, otherwise the neighbours keyed by side

        filterPanelList(newLocation, targetPanel.panelId)

        // Any collision cancels the whole placement, so the caller gets null rather than a partial
        // neighbour map.
        if (!checkForCollisions(newLocation, filteredPanelList.filterIsInstance<ArUlpBasePanel>().toMutableList())) {
            Log.d(TAG, "collision found")
            return null
        }
        val newNeighbours = mutableMapOf<Int, Pair<Int, ArUlpBasePanel>>()

        Log.d(TAG, "list size: ${filteredPanelList.size}")
        filteredPanelList.forEach { nearbyPanel ->
            nearbyPanel as ArUlpBasePanel
            Log.d(TAG, "nearby panel: ${nearbyPanel.panelId}")
            val foundNeighbour = targetPanel.isNeighbour(nearbyPanel, newLocation)
            foundNeighbour?.let {
                Log.d(TAG, "nearby panel is a neighbour panel: ${nearbyPanel.panelId}, side; $it")
                // Keys come from isNeighbour's first value, so a later panel that reports the same
                // key replaces the earlier entry.
                newNeighbours[it.first] = Pair(it.second, nearbyPanel)
            }
        }
        return newNeighbours
    }

    override fun getPanelSizeLimit(): Int {
        return MAX_PANELS
    }

    /**
     * Returns how many panels of the given type can still be added. The other types' counts are
     * subtracted from MAX_PANELS, and each apex hexagon takes 5 extra slots from any non-apex
     * type. Apex hexagons count 6 slots each, hence the division. With 2 apex hexagons and 8
     * triangles, Triangle gives 500 − 2 − 10 = 488 and apex hexagon gives (500 − 8) / 6 = 82.
     */
    fun getPanelSizeLimit(panelType: ArPanel.PanelType): Int {
        // Apex hexagons are found by equality with Hexagon(true), not by type check, so ordinary
        // hexagons are not counted here.
        val topHexagons = panelList.count { it.panelType == ArPanel.PanelType.Hexagon(true) }
        val panelLimit = if (topHexagons == 0) {
            getPanelSizeLimit() - panelList.count { it.panelType != panelType }
        } else getPanelSizeLimit() - panelList.count { it.panelType != panelType } - (if (panelType == ArPanel.PanelType.Hexagon(true)) 0 else topHexagons * 5)

        return if(panelType== ArPanel.PanelType.Hexagon(true)) (panelLimit/6) else panelLimit
    }

    /**
     * Adds the panels one after another with addPanel. When panelTypes is filled, entry i is used
     * for panel i, so the count passed in must not exceed its size. generateRandomLayout passes
     * exactly that size.
     */
    override fun addNumberOfPanels(numberOfPanelsToAdd: Int, panelType: ArPanel.PanelType) {
        Log.d(TAG, "adding number of panels $numberOfPanelsToAdd")
        isAdding = true
        val shouldAddSeparate = panelTypes.isNotEmpty()
        for (i in 0 until numberOfPanelsToAdd) {
            if (shouldAddSeparate) {
                val panelTypeToUse = panelTypes[i]
                addPanel(panelTypeToUse)
            } else {
                addPanel(panelType)
            }
        }
        // The queue is consumed here, so a later direct call falls back to the single panelType
        // argument.
        panelTypes.clear()
        // isAdding stays true for 100 ms after the synchronous adds finish.
        handler.postDelayed({
            isAdding = false
        }, 100)

        isLayoutValid()
        setRotationViewFrameAndRecenter()
        validateLayoutAndNotifyDelegate()
    }

    /**
     * Weighs each apex hexagon as 6 panels against MAX_PANELS. With 10 panels including 2 apex
     * hexagons, the total is 8 + 12 = 20, so adding is allowed.
     */
    override fun canAddPanels(): Boolean {
        val numberOfTopHexagons = panelList.count { it.panelType == ArPanel.PanelType.Hexagon(true) }
        val totalSize = if (numberOfTopHexagons == 0) panelList.size else (panelList.size - numberOfTopHexagons) + (numberOfTopHexagons * 6)
        return !(totalSize >= getPanelSizeLimit())
    }

    /**
     * Creates one panel of the given type and, if others exist, attaches it to a random open side
     * of a random existing panel. It keeps retrying random picks until a placement has no
     * collisions and at least one neighbour.
     */
    private fun addPanel(panelType: ArPanel.PanelType) {
        // Past the cap the call does nothing, and the caller's loop still counts the attempt.
        if (panelList.size >= MAX_PANELS) return

        val locationPanel: ArUlpBasePanel = when (panelType) {
            is ArPanel.PanelType.Hexagon -> {
                if (panelType.apex) ArUlpApexHexPanel(context)
                else ArUlpHexPanel(context)
            } is ArPanel.PanelType.Triangle -> {
                ArUlpTrianglePanel(context)
            } else -> {
                ArUlpSmallTrianglePanel(context)
            }
        }
        locationPanel.panelView = this
        locationPanel.listener = this
        // The id is set to the list size plus one before the panel is appended, so ids here start
        // at 1.
        locationPanel.panelId = panelList.size + 1
        rotationView.addView(locationPanel)
        // The panel stays hidden while its position is searched, and it is shown only at the end.
        locationPanel.visibility = View.INVISIBLE
        locationPanel.shouldSetAuroraLocation = false

        // The first panel is appended without any snap search and keeps its default position.
        if (panelList.isNotEmpty()) {
            var addedPanel = false
            // No attempt limit: the loop ends only when some random panel and side yield a valid
            // placement.
            while (!addedPanel) {
                // get a random available panel
                val randPanelPosition = Random.nextInt(panelList.size)
                var randPanel = panelList[randPanelPosition] as ArUlpBasePanel
                // The casts leave the declared type as ArUlpBasePanel, so the later calls resolve
                // exactly as they would without this block.
                randPanel = when (randPanel.panelType) {
                    is ArPanel.PanelType.Hexagon -> (if((randPanel.panelType as ArPanel.PanelType.Hexagon).apex) randPanel as ArUlpApexHexPanel
                    else randPanel as ArUlpHexPanel)
                    is ArPanel.PanelType.Triangle -> randPanel as ArUlpTrianglePanel
                    is ArPanel.PanelType.SmallTriangle -> randPanel as ArUlpSmallTrianglePanel
                    else -> randPanel
                }

                // select a random side
                val randSide = Random.nextInt(randPanel.sides.size)
                JalnerelLog.d(TAG, "Random panel id: ${randPanel.panelId} side: $randSide")
                if (randPanel.hasOpenSides()) {
                    // canAddSnap returns the position for attaching to that side, or null if the
                    // side can't take this panel.
                    val point = locationPanel.canAddSnap(randPanel, randSide)
                    if (point != null) {// we have a potential snap. check if there are any collisions if so another random panel will be taken
                        Log.d(TAG, "snap to point: $point")
                        // A separate hidden probe at the candidate point is used for the collision
                        // and neighbour test, so locationPanel moves only once a spot is accepted.
                        val hiddenPanel: ArUlpBasePanel = when (locationPanel.panelType) {
                            is ArPanel.PanelType.Hexagon -> {
                                if ((locationPanel.panelType as ArPanel.PanelType.Hexagon).apex) ArUlpApexHexPanel(context)
                                else ArUlpHexPanel(context)
                            } is ArPanel.PanelType.Triangle -> {
                                ArUlpTrianglePanel(context)
                            } else -> {
                                ArUlpSmallTrianglePanel(context)
                            }
                        }

                        hiddenPanel.visibility = View.INVISIBLE
                        hiddenPanel.x = point.x.toFloat()
                        hiddenPanel.y = point.y.toFloat()
                        hiddenPanel.orientation = locationPanel.orientation

                        val neighbours = getNeighbours(locationPanel, hiddenPanel)
                        // Only on success is the panel positioned, added to panelList and given
                        // its neighbours. A failed attempt leaves it outside the list for the next
                        // try.
                        if (!neighbours.isNullOrEmpty()) {
                            addedPanel = true
                            // can snap
                            locationPanel.x = point.x.toFloat()
                            locationPanel.y = point.y.toFloat()
                            panelList.add(locationPanel)
                            locationPanel.setNeighboursOnSnap(neighbours)
                        }
                    }
                }
            }
        } else panelList.add(locationPanel) // is first panel

        // The new panel becomes the selection, which also deselects every other panel.
        setSelectedArPanel(locationPanel)
        zoomableCreatorLayout.recenter()
        isLayoutValid()
        locationPanel.show()
        locationPanel.visibility=View.VISIBLE
    }

    /**
     * Read-only view of the selected panel's type, for observers outside this class.
     */
    val selectedPanelType: LiveData<ArPanel.PanelType> = _selectedPanelType

    /**
     * Deselects every other panel, then publishes the new panel's type before delegating. Setting
     * a LiveData value must happen on the main thread.
     */
    override fun setSelectedArPanel(arPanel: ArPanel?) {
        // A null argument deselects all panels and leaves the published type unchanged.
        panelList.forEach { panel ->
            if (arPanel !== panel) panel.panelSelected = false
        }

        (arPanel as ArUlpBasePanel?)?.panelType?.run { _selectedPanelType.value = this }

        super.setSelectedArPanel(arPanel)
    }

    /**
     * Selects the first remaining panel of the same type as the current selection, or selects
     * nothing if none is left.
     */
    override fun selectPanelAfterRemoval() {
        val panel = panelList.find {
            it.panelType == selectedArPanel?.panelType
        }
        setSelectedArPanel(panel)
    }

    /**
     * Hides all panels now, then after a delay clears the list and replaces the zoomable container
     * with a new empty one. The rebuild in generateRandomLayout must wait for this.
     */
    private fun clearLayout() {
        panelList.forEach { panel ->
            (panel as ArUlpBasePanel).hide()
        }
        // The delay scales at 10 ms per panel, counting the queued types when any are pending.
        // Nine queued types give 90 ms, plus the 200 below.
        val toDelay = ((if (panelTypes.isNotEmpty()) panelTypes.size else panelList.size) * 10L)
        // The existing panel views are dropped together with the old container, which is removed
        // from this view.
        handler.postDelayed({
            panelList.clear()
            setRotationAngle(0F)
            removeView(zoomableCreatorLayout)
            zoomableCreatorLayout = ZoomableCreatorLayout(context)
            rotationView = zoomableCreatorLayout.zoomableCreatorLayoutInner
            zoomableCreatorLayout.setProduct(Constants.PRODUCT_TYPE.ULP)
            addView(zoomableCreatorLayout)
            isAdding = false
        }, toDelay + 200)
    }

    /**
     * Builds the type queue so the new layout has exactly numPanels of panelType and keeps every
     * panel of any other type. For existing [T, H, T, T] and panelType T, numPanels 2 gives [T, H,
     * T], and numPanels 5 gives [T, H, T, T, T, T].
     */
    fun generateRandomLayoutWithNumberOfPanels(numPanels: Int, panelType: ArPanel.PanelType) {
        panelTypes.clear()
        val currentPanels = panelList.map { it.panelType }.toMutableList()
        var newPanelsToAdd = numPanels
        // Existing panels of the requested type are kept until the quota is used up, and the rest
        // are dropped.
        currentPanels.forEach {
            if (it == panelType) {
                if (newPanelsToAdd != 0) {
                    panelTypes.add(panelType)
                    newPanelsToAdd--
                }
            } else {
                panelTypes.add(it)
            }
        }
        // If fewer of the requested type already exist, the shortfall is appended at the end of
        // the queue.
        if (newPanelsToAdd > 0) for (x in 0 until newPanelsToAdd) panelTypes.add(panelType)

        JalnerelLog.d(TAG, "Generating random layout with $numPanels panels of $panelType")
        generateRandomLayout()
    }

    /**
     * Clears the layout, then adds one panel per queued type. An empty queue leaves the layout
     * untouched.
     */
    private fun generateRandomLayout() {
        if (panelTypes.isEmpty()) return
        clearLayout()
        // This matches the delay clearLayout uses while the queue is non-empty. The clear is
        // posted first with an equal delay, so the adding callback is queued after the container
        // has been replaced.
        val toDelay = panelTypes.size * 10L + 200L
        handler.postDelayed({
            addNumberOfPanels(panelTypes.size, panelTypes[0])
        }, toDelay)
    }

    /**
     * Regenerates a random arrangement with the same panel types as now. The numPanels argument is
     * not used.
     */
    override fun generateRandomLayoutWithNumberOfPanels(numPanels: Int) {
        panelTypes.clear()
        panelTypes.addAll(panelList.map { it.panelType }.toMutableList())
        JalnerelLog.d(TAG, "Generating random layout")
        generateRandomLayout()
    }
}
