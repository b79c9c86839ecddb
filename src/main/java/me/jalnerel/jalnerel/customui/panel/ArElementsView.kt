/*
 * Lays out and edits a board of apex hexagon panels inside a zoomable, rotatable container. It
 * either rebuilds the board from a space-separated layout string or seeds a number of randomly
 * snapped panels. Both entry points create the container, wait for its first global layout, then
 * fill panelList, from which filteredPanelList and every neighbour map are drawn. Drag callbacks
 * from the panels come back through the listener methods: panelMoved picks the nearest panel and
 * adjusts orientation, and panelReleased searches nearby open sides for a snap point free of
 * collisions. Much of the work is deferred through the view handler so that panels are measured
 * before positions, neighbours and the rotation frame are computed.
 */
package me.jalnerel.jalnerel.customui.panel

import android.content.Context
import android.graphics.Point
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.view.ViewTreeObserver
import androidx.constraintlayout.widget.ConstraintLayout
import kotlin.math.absoluteValue
import kotlin.math.sin
import kotlin.random.Random
import me.jalnerel.jalnerel.Constants
import me.jalnerel.jalnerel.Helpers
import me.jalnerel.jalnerel.JalnerelLog

/**
 * Acts as the panel listener itself, so every panel it creates reports presses, moves and releases
 * back to this view.
 */
class ArElementsView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ArPanelView(context, attrs, defStyleAttr), ArUlpBasePanel.AuroraPanelListener {

    /**
     * Holds the count from the latest addNumberOfPanels call; it stays -1 until that method runs.
     */
    private var numberOfPanelsToAdd: Int = -1
    /**
     * Shared result of filterPanelList. Every call overwrites it, and getNeighbours and panelMoved
     * read it straight after their own call, so no other filtering may run in between.
     */
    var filteredPanelList: List<ArPanel> = ArrayList()
    /**
     * Evaluates to 93.75 × sin 30° = 46.875 dp, converted to pixels. checkForCollisions uses it as
     * the distance below which a side point counts as inside another panel.
     */
    private val hexInternalRadius = Helpers.dpToPx(93.75f * sin(Math.toRadians(30.0)))

    /**
     * Sets the shared side length, builds a fresh zoomable container and adds it as this view's
     * child. Panels later go into rotationView, the container's inner layout, so they pan, zoom
     * and rotate together. Must run before anything touches zoomableCreatorLayout or rotationView.
     */
    private fun initialize() {
        // Assigned through the class, so the value is shared by every panel view rather than held
        // per instance.
        ArPanelView.lightPanelSideLength = 150f

        zoomableCreatorLayout = ZoomableCreatorLayout(context)
        rotationView = zoomableCreatorLayout.zoomableCreatorLayoutInner
        zoomableCreatorLayout.setProduct(Constants.PRODUCT_TYPE.ELEMENTS)
        zoomableCreatorLayout.setX(0f)
        zoomableCreatorLayout.setY(0f)
        // Clipping is off so that panels placed or rotated past the container's bounds still draw.
        zoomableCreatorLayout.clipChildren = false
        zoomableCreatorLayout.clipToPadding = false

        addView(zoomableCreatorLayout)
    }

    /**
     * Builds the container, then parses aLayoutString once the container has been laid out. If the
     * observer is not alive, nothing is parsed.
     */
    fun initWithLayoutString(aLayoutString: String) {
        initialize()

        zoomableCreatorLayout.setLayoutParams(
            ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_PARENT,
                ConstraintLayout.LayoutParams.MATCH_PARENT
            )
        )

        this.layoutParams = ConstraintLayout.LayoutParams(
            ConstraintLayout.LayoutParams.MATCH_PARENT,
            ConstraintLayout.LayoutParams.MATCH_PARENT
        )

        this.requestLayout()

        val vto = zoomableCreatorLayout.viewTreeObserver
        if (vto.isAlive) {
            // The listener removes itself first, so parsing happens once even though global layout
            // fires on every later layout pass.
            vto.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    zoomableCreatorLayout.viewTreeObserver
                        .removeOnGlobalLayoutListener(this)

                    // The centre is computed only for the debug log below.
                    val center = Point(
                        zoomableCreatorLayout.x.toInt() +
                                (zoomableCreatorLayout.width / 2),
                        zoomableCreatorLayout.y.toInt() +
                                (zoomableCreatorLayout.height / 2)
                    )

                    val x = zoomableCreatorLayout.x
                    val width = zoomableCreatorLayout.width
                    val y = zoomableCreatorLayout.y
                    val height = zoomableCreatorLayout.height

                    JalnerelLog.d(TAG, "x: $x width: $width y: $y height: $height")
                    JalnerelLog.d(TAG, "Center: $center")

                    // Runs only after measuring, so the positions from the string land in a
                    // container with a real width and height.
                    parseLayoutString(aLayoutString)
                }
            })
        }
    }

    /**
     * Same setup as initWithLayoutString, but after the first layout it seeds
     * INITIAL_NUMBER_OF_PANELS (9) apex hexagons instead of parsing.
     */
    fun initWithPanel() {
        initialize()

        zoomableCreatorLayout.setLayoutParams(
            ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_PARENT,
                ConstraintLayout.LayoutParams.MATCH_PARENT
            )
        )

        this.layoutParams = ConstraintLayout.LayoutParams(
            ConstraintLayout.LayoutParams.MATCH_PARENT,
            ConstraintLayout.LayoutParams.MATCH_PARENT
        )

        this.requestLayout()

        val vto = zoomableCreatorLayout.viewTreeObserver
        if (vto.isAlive) {
            vto.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    zoomableCreatorLayout.viewTreeObserver
                        .removeOnGlobalLayoutListener(this)

                    val center = Point(
                        zoomableCreatorLayout.x.toInt() +
                                (zoomableCreatorLayout.width / 2),
                        zoomableCreatorLayout.y.toInt() +
                                (zoomableCreatorLayout.height / 2)
                    )

                    val x = zoomableCreatorLayout.x
                    val width = zoomableCreatorLayout.width
                    val y = zoomableCreatorLayout.y
                    val height = zoomableCreatorLayout.height

                    JalnerelLog.d(TAG, "x: $x width: $width y: $y height: $height")
                    JalnerelLog.d(TAG, "Center: $center")

                    addNumberOfPanels(INITIAL_NUMBER_OF_PANELS,
                        ArPanel.PanelType.Hexagon(true)
                    )
                }
            })
        }
    }

    override fun getRotationAngle(): Float {
        return rotationAngle
    }

    /**
     * A tap on a panel's button only selects it, and setSelectedArPanel below then deselects every
     * other panel.
     */
    override fun panelButtonPressed(panel: ArUlpBasePanel) {
        setSelectedArPanel(panel)
    }

    /**
     * Returns true when there is no overlap and false on the first hit. A hit is a side point of
     * panel within hexInternalRadius of another panel's centre, or a side point of another panel
     * within that radius of panel's centre. Both directions are tested because either hexagon's
     * corner may reach into the other. An empty list yields true.
     */
    private fun checkForCollisions(
        panel: ArUlpApexHexPanel,
        filteredPanels: List<ArUlpApexHexPanel>
    ): Boolean {

        val points: List<Point> = panel.sides

        filteredPanels.forEach { otherPanel ->
            points.forEach {
                if (isInPanel(it, otherPanel.centre, hexInternalRadius)) {
                    return false
                }
            }
            otherPanel.sides.forEach {
                if (isInPanel(it, panel.centre, hexInternalRadius)) {
                    return false
                }
            }
        }
        return true
    }

    /**
     * The comparison is strict: with a radius of 47, a distance of 46.9 is inside and 47.0 is not.
     */
    private fun isInPanel(point: Point, otherPanelCentre: Point, contactRadius: Int): Boolean {
        val distance =
            Helpers.getDistance(point, otherPanelCentre)
        Log.d(
            TAG,
            "distance: $distance, point: $point, center: $otherPanelCentre "
        )
        return distance < contactRadius
    }


    /**
     * Tries to snap the released panel to the nearest panel that still has an open side.
     * Candidates are sorted by centre distance, so the closest is tried first. The first candidate
     * whose snap point is free of collisions and has at least one neighbour wins, and the loop
     * stops. If none qualifies, the panel stays where it was dropped.
     */
    override fun panelReleased(panel: ArUlpBasePanel) {
        JalnerelLog.d(TAG, "Panel released")

        val distances =
            panelList.filter { s -> s != panel }.map { it as ArUlpBasePanel }.map {
                Pair(it, Helpers.getDistance(panel.centre, it.centre))
            }.filter {
                it.first.hasOpenSides()
            }.sortedBy {
                it.second
            }

        val sides = distances.map { it.first }

        for (it in sides) {
            if (it.hasOpenSides()) {
                val closestSide = panel.findClosestSide(it)
                if (closestSide != null) {

                    val side = closestSide.second

                    panel.setAppropriateOrientation(
                        side,
                        it.panelType,
                        it.orientation
                    )


                    Log.d(TAG, "closest side: $closestSide")
                    // canReleaseSnap returns the target position, or null when the chosen side
                    // cannot take the panel.
                    val snapLocation: Point? = panel.canReleaseSnap(
                        it,
                        side,
                        closestSide.first
                    )

                    if (snapLocation != null) {

                        // An invisible probe panel stands in at the snap point, so getNeighbours
                        // can test collisions and adjacency there without moving the real panel.
                        val snapLocationPanel = ArUlpApexHexPanel(context)
                        snapLocationPanel.visibility = View.INVISIBLE
                        snapLocationPanel.x = snapLocation.x.toFloat()
                        snapLocationPanel.y = snapLocation.y.toFloat()
                        Log.d(
                            TAG,
                            "snapLocation center: ${snapLocationPanel.centre}, snap to point: $snapLocation"
                        )
                        snapLocationPanel.orientation = panel.orientation
                        // Returns null on a collision and an empty map when nothing touches the
                        // probe; in both cases the loop moves on to the next candidate.
                        val neighbours = getNeighbours(panel, snapLocationPanel)

                        if (neighbours != null && neighbours.isNotEmpty()) {
                            // The move itself is posted. The neighbours are therefore set before
                            // the panel visibly jumps, and the layout is validated again once the
                            // new x and y apply.
                            handler.post(
                                object : Runnable {
                                    override fun run() {
                                        panel.x = snapLocation.x.toFloat()
                                        panel.y = snapLocation.y.toFloat()

                                        validateLayoutAndNotifyDelegate()
                                    }
                                }
                            )
                            panel.setNeighboursOnSnap(neighbours)
                            break
                        }
                    }
                }
            }
        }

        // Runs whether or not a snap was found; the rotation frame is refreshed 100 ms later.
        validateLayoutAndNotifyDelegate()
        delayedSetRotationFrame()
    }

    /**
     * Deferred by 100 ms so the frame is measured after posted moves have been applied.
     */
    private fun delayedSetRotationFrame() {
        handler.postDelayed({
            setRotationViewFrame()
            isLayoutValid()

        }, 100)
    }

    /**
     * Keeps panels whose centre lies closer than filterRange to panel's centre, dropping panel
     * itself by id and any panel whose id is filterOutId. With one panel or none, the whole list
     * is kept unfiltered, which can include panel itself. For example, with other centres 800 and
     * 1500 away, only the first survives the default 1200 range.
     */
    private fun filterPanelList(
        panel: ArUlpBasePanel,
        filterOutId: Int,
        filterRange: Int = 1200
    ) {
        filteredPanelList = if (panelList.size > 1) {
            panelList.filter {
                val otherPanel = it as ArUlpBasePanel
                Log.d(
                    TAG,
                    "filtering distance: ${Helpers.getDistance(
                        otherPanel.centre,
                        panel.centre
                    )}"
                )

                Log.d(
                    TAG,
                    "panels:: ${panel.panelId}, other: ${otherPanel.panelId}"
                )

                (Helpers.getDistance(otherPanel.centre, panel.centre) < filterRange)
                        && (otherPanel.panelId != panel.panelId)
                        && (otherPanel.panelId != filterOutId)
            }
        } else {
            panelList
        }

    }

    /**
     * Finds the nearest filtered panel, skipping a distance of exactly 0 so that a panel sharing
     * the same centre is ignored. Hexagon panels are selected straight away without orientation
     * changes. Other types take the orientation that fits the nearest panel's closest side. They
     * are left unselected when there is no nearby panel or no matching side.
     */
    override fun panelMoved(panel: ArUlpBasePanel) {
        JalnerelLog.d(TAG, "Panel moved")
        var closestPanel: ArUlpBasePanel? = null

        filterPanelList(panel, panel.panelId)

        var closestDistance = Double.POSITIVE_INFINITY
        filteredPanelList.forEach {
            val otherPanel = it as ArUlpBasePanel

            val distance =
                Helpers.getDistance(panel.centre, otherPanel.centre)
            if (distance < closestDistance &&
                distance > 0
            ) {
                closestDistance = distance
                closestPanel = otherPanel
            }
        }

        JalnerelLog.d(TAG, "Closest distance: $closestDistance")

        if (panel.panelType !is ArPanel.PanelType.Hexagon) {
            if ((closestDistance != Double.POSITIVE_INFINITY) &&
                (closestPanel != null)
            ) {
                closestPanel?.let {
                    val closestSide = panel.findClosestSide(it)
                    if (closestSide != null) {
                        val side = closestSide.second
                        panel.setAppropriateOrientation(
                            side,
                            closestPanel!!.panelType,
                            closestPanel!!.orientation
                        )
                    } else {
                        return
                    }
                }


            } else {
                return
            }
        }

        setSelectedArPanel(panel)
    }

    /**
     * Builds panels only when layoutStringIsValid accepts the string; an invalid string leaves the
     * view empty. For example, 12 tokens give panel groups starting at indexes 2 and 7. The id
     * token of each group is never read.
     */
    private fun parseLayoutString(aLayoutString: String) {
        JalnerelLog.d(TAG, "Parsing layout string: $aLayoutString")

        if (layoutStringIsValid(aLayoutString)) {
            JalnerelLog.d(TAG, "string is valid")
            // isAdding stays true until addParsedPanels finishes its deferred pass.
            isAdding = true

            layoutString = aLayoutString
            val delimiter = " "

            // Tokens: panel count, side length, then id, type, x, y and orientation for each panel
            val tokens = aLayoutString.split(delimiter.toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

            val sideLength = tokens[1].toFloat()

            // A zero keeps the 150 set by initialize; any other value is converted from dp to
            // pixels.
            if (sideLength != 0f) {
                lightPanelSideLength = Helpers.dpToPxDecimal(sideLength)
            }

            this.requestLayout()

            var index = 2
            var lastApexPanel: ArUlpApexHexPanel? = null
            while (index < tokens.size) {
                // Any unreadable number ends the loop early, and the panels read so far are still
                // added below.
                val xpos: Float = tokens[index + 2].toFloatOrNull() ?: break
                // getLayoutString writes y negated, so it is negated back here to restore the
                // original coordinate.
                val ypos: Float = tokens[index + 3].toFloatOrNull()?.let { -it } ?: break
                val orientation: Float = tokens[index + 4].toFloatOrNull() ?: break

                val typeValue = tokens[index + 1].toIntOrNull() ?: break
                val type = ArPanel.PanelType.fromTypeValue(typeValue)

                JalnerelLog.d(
                    TAG,
                    "Added panel at: $xpos, $ypos, orientation: $orientation type: $typeValue, shape: $type"
                )
                // Only apex hexagons are built. Any other type returns at once, so neither
                // addParsedPanels nor the selection runs for this string.
                if (type is ArPanel.PanelType.Hexagon && type.apex) {
                    lastApexPanel = ArUlpApexHexPanel(context)
                    lastApexPanel.setOrigin(xpos, ypos)
                    // Ids come from the list size, so they run 0, 1, 2 and so on in string order.
                    lastApexPanel.panelId = panelList.count()
                    lastApexPanel.panelView = this
                    lastApexPanel.listener = this
                    lastApexPanel.orientation = orientation.toInt()
                    rotationView.addView(lastApexPanel)
                    panelList.add(lastApexPanel)
                } else {
                    return
                }
                index += 5
            }

            // Starts the deferred chain that computes neighbours once every panel view is in
            // place.
            addParsedPanels(0)

            setRotationAngle(0f)

            // The last panel in the string ends up selected.
            lastApexPanel?.let {
                setSelectedArPanel(it)
            }
        }
    }

    /**
     * Posts itself once per panel, so the final step runs only after panelList.size handler turns.
     * For three panels, posts for indexes 0, 1 and 2 run, and the third does the work. That step
     * refreshes the rotation frame, links every panel to its neighbours at its own position,
     * clears isAdding and recentres.
     */
    private fun addParsedPanels(index: Int) {
        handler.post(
            object : Runnable {
                override fun run() {
                    if (index + 1 < panelList.size) {
                        addParsedPanels(index + 1)
                    } else {
                        updateRotationViewFrame(true)

                        for (panel in panelList) {
                            val castedPanel = (panel as ArUlpApexHexPanel)
                            // The panel is passed as its own probe, so collisions and neighbours
                            // are checked where it already sits. A collision gives null and leaves
                            // the panel unlinked.
                            val neighbours = getNeighbours(
                                castedPanel, castedPanel
                            )
                            if (neighbours != null) {
                                castedPanel.setNeighboursOnSnap(neighbours)
                            }
                        }

                        isAdding = false
                        zoomableCreatorLayout.recenter()
                    }
                }
            }
        )

    }

    /**
     * Accepts a string only when it has at least 6 tokens, a token count with remainder 2 when
     * divided by 5, a side length above 1, and a panel count whose five-token groups fill
     * everything after the first two tokens. Example: 7 tokens starting "1 150.0" pass, since 7 %
     * 5 = 2 and 1 × 5 = 7 − 2. A string of 8 tokens fails the remainder test.
     */
    private fun layoutStringIsValid(layoutString: String): Boolean {
        val delimiter = " "

        val tokens = layoutString.split(delimiter.toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

        var valid = true

        if (tokens.size < 6) {
            Log.e(TAG, "Error parsing layout string, as the number of elements ${tokens.size} is less than 6. Terminating.")
            valid = false
        } else if ((tokens.size % 5) != 2) {
            Log.e(TAG, "Error parsing layout string, as the number of elements ${tokens.size} is not 2 mod 4. Terminating.")
            valid = false
        }

        if (valid) {

            // toInt and toFloat throw on a non-numeric count or side length rather than making the
            // method return false.
            val numberOfPanels = tokens[0].toInt()
            val sideLength = tokens[1].toFloat()
            if (sideLength <= 1) {
                Log.e(TAG, "Error parsing layout string, as the side length $sideLength is less than 1. Terminating.")
                valid = false
            }

            if (valid) {
                if ((numberOfPanels * 5) != (tokens.size - 2)) {
                    Log.e(TAG,
                        "Error parsing layout string, as the number of panels $numberOfPanels is not equal to ${tokens.size}, the number of elements in the layout string . Terminating."
                    )
                    valid = false
                }
            }
        }

        return valid
    }

    /**
     * Produces the format parseLayoutString reads: the count, a side length, then id, type value,
     * centre x, centre y and orientation for each panel in list order. The side length is always
     * written as 150.0, whatever lightPanelSideLength currently holds.
     */
    override fun getLayoutString() : String {
        var returnValue = "${panelList.count()} 150.0"

        panelList.forEach {
            val panel = it as ArUlpBasePanel
            // Centres are written in dp with y negated. parseLayoutString undoes the sign by
            // negating it again.
            returnValue += " ${panel.panelId} ${panel.panelType.typeValue} " +
                    "${Helpers.pxToDp(panel.centre.x)} " +
                    "${Helpers.pxToDp(panel.centre.y * -1)} " +
                    "${panel.orientation}"
        }

        JalnerelLog.d(TAG, "layoutString: $returnValue")
        return returnValue
    }

    /**
     * Returns null if the probe newLocation collides with any nearby apex hexagon. Otherwise it
     * returns a map built from isNeighbour results for each nearby panel, keyed by the first value
     * returned and holding the second value with that panel. targetPanel's own id is filtered out,
     * so it never counts as its own neighbour. When two panels give the same key, the later one
     * replaces the earlier.
     */
    private fun getNeighbours(targetPanel: ArUlpBasePanel, newLocation: ArUlpApexHexPanel): Map<Int, Pair<Int, ArUlpBasePanel>>? {
        filterPanelList(newLocation, targetPanel.panelId)
        val apexHexPanelList = filteredPanelList.filterIsInstance<ArUlpApexHexPanel>()

        if (!checkForCollisions(newLocation, apexHexPanelList)) {
            Log.d(TAG, "collision found")
            return null
        }

        val neighbours = mutableMapOf<Int, Pair<Int, ArUlpBasePanel>>()

        Log.d(TAG, "list size: ${filteredPanelList.size}")
        filteredPanelList.forEach {
            val otherPanel = it as ArUlpBasePanel
            Log.d(TAG, "nearby panel: ${otherPanel.panelId}")
            val neighbour = targetPanel.isNeighbour(otherPanel, newLocation)
            if (neighbour != null) {
                Log.d(TAG, "nearby panel is a neighbour panel: ${otherPanel.panelId}, side; $neighbour")
                neighbours[neighbour.first] = Pair(neighbour.second, otherPanel)
            }
        }

        return neighbours
    }

    /**
     * Adds the panels one by one, then validates and recentres. isAdding is cleared 100 ms later,
     * after the layout work of the adds has had time to run.
     */
    override fun addNumberOfPanels(numberOfPanelsToAdd: Int, panelType: ArPanel.PanelType) {
        Log.d(TAG, "adding number of panels $numberOfPanelsToAdd")

        this.numberOfPanelsToAdd = numberOfPanelsToAdd
        isAdding = true

        for (i in 0 until numberOfPanelsToAdd) {
            addPanel()
        }

        handler.postDelayed({
            isAdding = false
        }, 100)


        isLayoutValid()
        setRotationViewFrameAndRecenter()
        validateLayoutAndNotifyDelegate()

    }

    /**
     * Does nothing once 80 panels exist. The first panel goes in without placement. Each later one
     * keeps drawing a random existing panel and side until canAddSnap gives a point whose probe
     * has no collision and at least one neighbour, then moves there and links its neighbours.
     */
    private fun addPanel() {
        if (panelList.size >= PANEL_SIZE_LIMIT) {
            return
        }

        val panelToAdd = ArUlpApexHexPanel(context)
        panelToAdd.panelView = this
        panelToAdd.listener = this
        // Ids start at 1 here, one above the list size before the add.
        panelToAdd.panelId = panelList.size + 1

        rotationView.addView(panelToAdd)
        // Kept invisible until placed, then revealed with show() at the end.
        panelToAdd.visibility = View.INVISIBLE

        panelToAdd.shouldSetAuroraLocation = false

        if (panelList.isNotEmpty()) {
            var shouldAdd = false
            while (!shouldAdd) {

                val randomPanel =
                    panelList[Random.nextInt(panelList.size)] as ArUlpApexHexPanel

                val side = Random.nextInt(randomPanel.sides.size)

                if (randomPanel.hasOpenSides()) {
                    val snapLocation: Point? = panelToAdd.canAddSnap(randomPanel,side)
                    if (snapLocation != null) {
                        Log.d(TAG, "snap to point: $snapLocation")

                        var snapLocationPanel = ArUlpApexHexPanel(context)
                        snapLocationPanel.visibility = View.INVISIBLE
                        snapLocationPanel.x = snapLocation.x.toFloat()
                        snapLocationPanel.y = snapLocation.y.toFloat()
                        snapLocationPanel.orientation = panelToAdd.orientation
                        val neighbours = getNeighbours(panelToAdd, snapLocationPanel)

                        if (neighbours != null && neighbours.isNotEmpty()) {
                            shouldAdd = true

                            panelToAdd.x = snapLocation.x.toFloat()
                            panelToAdd.y = snapLocation.y.toFloat()

                            panelList.add(panelToAdd)
                            panelToAdd.setNeighboursOnSnap(neighbours)

                        }
                    }
                }
            }
        } else {
            panelList.add(panelToAdd)
        }

        setSelectedArPanel(panelToAdd)

        zoomableCreatorLayout.recenter()
        isLayoutValid()
        panelToAdd.show()
        panelToAdd.visibility = View.VISIBLE
    }

    /**
     * Clears the selected flag on every other panel, compared by identity, before the base class
     * records the selection. Passing null deselects them all.
     */
    override fun setSelectedArPanel(arPanel: ArPanel?) {

        panelList.filter { it -> arPanel !== it }.forEach { it ->
            it.panelSelected = false
        }

        super.setSelectedArPanel(arPanel)
    }

    /**
     * Hides each panel at once. After 210 ms it empties the list, resets rotation and swaps in a
     * new container, so no old panel view remains.
     */
    private fun clearLayout() {
        panelList.forEach { it ->
            val panel = it as ArUlpBasePanel
            panel.hide()
        }
        handler.postDelayed(object : Runnable {
            override fun run() {
                panelList.clear()
                setRotationAngle(0f)

                removeView(zoomableCreatorLayout)
                zoomableCreatorLayout = ZoomableCreatorLayout(context)
                rotationView = zoomableCreatorLayout.zoomableCreatorLayoutInner
                zoomableCreatorLayout.setProduct(Constants.PRODUCT_TYPE.ELEMENTS)

                addView(
                    zoomableCreatorLayout
                )

                isAdding = false
            }
        }, 210)

    }

    /**
     * The add waits numPanels × 10 + 200 ms, for example 290 ms for 9 panels. For one panel or
     * more, that is queued no earlier than the 210 ms clear.
     */
    override fun generateRandomLayoutWithNumberOfPanels(numPanels: Int) {
        clearLayout()

        handler.postDelayed(object : Runnable {
            override fun run() {
                JalnerelLog.d(TAG, "Adding $numPanels panels")
                addNumberOfPanels(numPanels, ArPanel.PanelType.Hexagon(true))
            }
        }, numPanels * 10L + 200L)

    }

    override fun getPanelSizeLimit(): Int {
        return PANEL_SIZE_LIMIT
    }

    companion object {
        /**
         * Number of panels seeded by initWithPanel.
         */
        const val INITIAL_NUMBER_OF_PANELS = 9

        /**
         * Upper bound checked by addPanel and reported by getPanelSizeLimit.
         */
        private const val PANEL_SIZE_LIMIT = 80
        private const val TAG = "ArElementsView"
    }
}
