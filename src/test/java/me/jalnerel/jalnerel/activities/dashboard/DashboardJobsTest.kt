package me.jalnerel.jalnerel.activities.dashboard

import android.content.Intent
import android.graphics.Color
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import io.realm.Realm
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.activities.HeatMapInfoActivity
import me.jalnerel.jalnerel.activities.PowerSupplyHelperActivity
import me.jalnerel.jalnerel.activities.WarningsActivity
import me.jalnerel.jalnerel.adapters.dashboard.DashboardDeviceAdapter
import me.jalnerel.jalnerel.fragments.dashboard.NewDashboardFragment
import me.jalnerel.jalnerel.customui.CustomSlider
import me.jalnerel.jalnerel.customui.DashboardShareDialog
import me.jalnerel.jalnerel.customui.panel.Panel
import me.jalnerel.jalnerel.customui.panel.PanelView
import me.jalnerel.jalnerel.homekitclient.networking.HubConnectionService
import me.jalnerel.jalnerel.host.device.StandInDevice
import me.jalnerel.jalnerel.TestLight
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.Animation
import me.jalnerel.jalnerel.models.BasicAnimation
import me.jalnerel.jalnerel.models.Home
import me.jalnerel.jalnerel.models.Playlist
import me.jalnerel.jalnerel.models.Room
import me.jalnerel.jalnerel.models.dao.AccessoryRealmFinder
import me.jalnerel.jalnerel.models.dao.HomeDAO
import me.jalnerel.jalnerel.utilities.SharedPreferenceHelpers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** The dashboard with a light paired to the stand-in device: its cell toggles the light, its control view sets brightness and opens scene search. */
@RunWith(RobolectricTestRunner::class)
class DashboardJobsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The phone's hub connection from TestLight.phone(). pair() uses it and tearDown hands it
     * back.
     */
    private lateinit var hub: HubConnectionService
    /**
     * A copy of the current home, taken in setUp. Rooms written by the tests point at it so the
     * dashboard lists them.
     */
    private lateinit var home: Home

    @Before
    fun setUp() {
        // The device is started before its pairings are removed, so each test pairs it fresh
        // through pair().
        StandInDevice.start()
        StandInDevice.removePairings()
        home = HomeDAO.currentHomeCopy()
        hub = TestLight.phone()
        SharedPreferenceHelpers.putFinishOnboarding(app, 3)
        // Stored before any MainActivity is built, so every test skips onboarding and restores tab
        // key 0.
        SharedPreferenceHelpers.putPreviousTabKey(app, 0)
    }

    @After
    fun tearDown() = TestLight.tearDown(hub)

    private fun await(what: String, done: () -> Boolean) = TestLight.await(what, done = done)
    private fun pair() = TestLight.pair(hub)
    private fun views(v: View) = TestLight.views(v)

    /** a finger down and up, as ClickUpTouchListener expects */
    private fun touch(v: View) {
        // Both events share this down time, and the up comes 50 ms later at the same point. That
        // point, (1, 1) in the view's own coordinates, lies inside any view at least 2 pixels wide
        // and high.
        val t = SystemClock.uptimeMillis()
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1f, 1f, 0))
    }

    private fun stored(type: String) =
        AccessoryRealmFinder.findAccessoryListCopyByPairingId(StandInDevice.pairingId).first { !it.isDeleted() }.getCharacteristic("43", type)?.value

    @Test
    fun theLightsCellTurnsItOffAndOnItsControlViewSetsBrightnessAndSearchesScenes() {
        val accessory = pair()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        await("the light's cell") {
            views(main.window.decorView).any { it.id == R.id.deviceNameTextView && (it as TextView).text == accessory.name && it.isShown }
        }
        // Climbs from the name's TextView to the nearest ancestor holding a deviceIcon, which is
        // the light's cell.
        val cell = views(main.window.decorView).first { it.id == R.id.deviceNameTextView && (it as TextView).text == accessory.name }
            .let { var p = it.parent as View; while (p.findViewById<View>(R.id.deviceIcon) == null) p = p.parent as View; p }

        touch(cell.findViewById(R.id.deviceIcon))
        // Waits until both the device's value and the Realm copy of characteristic 25 read false,
        // so the tap reached the device and the app stored the change.
        await("light off") { StandInDevice.value("25") == false && stored("25") == false }
        touch(cell.findViewById(R.id.deviceIcon))
        await("light on") { StandInDevice.value("25") == true }

        // A touch on the cell outside its icon opens the control view. nextStartedActivity hands
        // over that intent and removes it from the queue.
        touch(cell)
        val opened = shadowOf(main).nextStartedActivity
        assertEquals(accessory.uuid, opened.getStringExtra(DashboardLPControlViewActivity.ACCESSORY_ID))
        val control = Robolectric.buildActivity(DashboardLPControlViewActivity::class.java, opened).setup().get()
        await("control view") { control.findViewById<TextView>(R.id.deviceNameTextView).text == accessory.name }

        val slider = control.findViewById<CustomSlider>(R.id.brightnessCustomSlider).slider
        // onStopTrackingTouch is declared on the superclass of the slider's class and isn't
        // public, so it is fetched by reflection and made accessible.
        val release = slider.javaClass.superclass.getDeclaredMethod("onStopTrackingTouch").apply { isAccessible = true }
        slider.value = 40f
        // Calling it after the value is set plays the finger's lift, which is what the brightness
        // is expected to be sent on.
        release.invoke(slider)
        await("brightness 40") { (StandInDevice.value("8") as Number).toInt() == 40 }

        control.findViewById<View>(R.id.searchView).performClick()
        val search = shadowOf(control).nextStartedActivity
        assertEquals(SceneSearchActivity::class.java.name, search.component!!.className)
        val scenes = Robolectric.buildActivity(SceneSearchActivity::class.java, search).setup().get()
        // the light's scenes (its own and the basic ones), then those whose name holds the text typed
        fun listed() = views(scenes.window.decorView).filter { it.id == R.id.effectNameTextView && it.isShown }.map { (it as TextView).text.toString() }.toList()
        // More than one row shows that the list holds other scenes besides the named one, so the
        // filter below has rows to drop.
        await("the light's scenes") { "Northern Lights" in listed() && listed().size > 1 }
        // Setting the text fires the field's text watchers as typing would. Only names containing
        // the text should stay.
        scenes.findViewById<TextView>(R.id.searchEditText).text = "North"
        await("filtered by the text") { listed() == listOf("Northern Lights") }
    }

    /** a Canvas's (or a Lines light's) control view draws the panels of the layout it reports */
    @Test
    fun aCanvasControlViewDrawsItsPanels() = controlViewDrawsItsPanels("Canvas 4A2B", Accessory.CANVAS_MODEL_NO)

    @Test
    fun aLinesControlViewDrawsItsPanels() = controlViewDrawsItsPanels("Lines 4A2B", Accessory.LINES_MODEL_NO)

    private fun controlViewDrawsItsPanels(name: String, model: String) {
        StandInDevice.start(name = name, model = model)
        val accessory = pair()
        val control = Robolectric.buildActivity(DashboardLPControlViewActivity::class.java,
            Intent(app, DashboardLPControlViewActivity::class.java).putExtra(DashboardLPControlViewActivity.ACCESSORY_ID, accessory.uuid)).setup().get()
        await("its panels") { views(control.window.decorView).count { it is Panel && it.isShown } >= 3 }
    }

    /** the control view's zoomable layout sits below the light's name: its panels are laid out from its own corner, not shifted by that */
    @Test
    fun theControlViewsPanelsAreLaidOutFromTheZoomableLayoutsCorner() {
        StandInDevice.start(name = "Canvas 4A2B", model = Accessory.CANVAS_MODEL_NO)
        val accessory = pair()
        val control = Robolectric.buildActivity(DashboardLPControlViewActivity::class.java,
            Intent(app, DashboardLPControlViewActivity::class.java).putExtra(DashboardLPControlViewActivity.ACCESSORY_ID, accessory.uuid)).setup().get()
        await("its panels") { views(control.window.decorView).count { it is Panel && it.isShown } >= 3 }
        val zoom = control.findViewById<android.view.ViewGroup>(R.id.zoomableLayout)
        // A positive top means something (the name) sits above the zoomable layout. Its first
        // child's top of 0 shows the panels start at the layout's own corner.
        assertTrue("below the name", zoom.top > 0)
        assertEquals(0, zoom.getChildAt(0).top)
    }

    /** a scene saved while the control view is stopped under a creator (here a basic scene): listed on its return */
    @Test @org.robolectric.annotation.Config(qualifiers = "h1000dp")
    fun theControlViewListsASceneSavedMeanwhileOnReturn() {
        val accessory = pair()
        val control = Robolectric.buildActivity(DashboardLPControlViewActivity::class.java,
            Intent(app, DashboardLPControlViewActivity::class.java).putExtra(DashboardLPControlViewActivity.ACCESSORY_ID, accessory.uuid)).setup()
        // Reads the current activity from the controller on each call and looks for a shown scene
        // row with exactly this name.
        fun listed(name: String) = views(control.get().window.decorView).any { it.id == R.id.effectNameTextView && (it as TextView).text == name && it.isShown }
        await("the light's scenes") { listed("Northern Lights") }
        // The activity is stopped before the write, so the new scene can only reach the list
        // through what the control view does on its return.
        control.pause().stop()
        // A basic scene written straight into the default Realm, as a creator would save it.
        Realm.getDefaultInstance().use { r -> r.executeTransaction { r.copyToRealmOrUpdate(me.jalnerel.jalnerel.models.BasicAnimation("Dusk blue", 0x3366CC)) } }
        control.restart().start().resume()
        await("listed on return") { listed("Dusk blue") }
    }

    /** on the playlist tab, a playlist's delete (its row swiped open) asks to delete that playlist and deletes it, not a basic scene */
    @Test @org.robolectric.annotation.Config(qualifiers = "h1000dp")
    fun thePlaylistTabsDeleteDeletesThatPlaylist() {
        // a basic scene more than the playlists listed before this one: its row's position is also a basic scene's on the all tab
        Realm.getDefaultInstance().use { r -> r.executeTransaction {
            r.copyToRealmOrUpdate(BasicAnimation("Sea green", 0x2E8B57))
            // A user playlist named Evening mix; its row is the one deleted below.
            r.copyToRealmOrUpdate(Playlist().also { it.name = "Evening mix"; it.type = Playlist.TYPE_USER })
        } }
        val accessory = pair()
        val control = Robolectric.buildActivity(DashboardLPControlViewActivity::class.java,
            Intent(app, DashboardLPControlViewActivity::class.java).putExtra(DashboardLPControlViewActivity.ACCESSORY_ID, accessory.uuid)).setup().get()
        // Counts playlists with this name in a new Realm instance on each call. count returns a
        // Long, hence the 0L below.
        fun playlists() = Realm.getDefaultInstance().use { r -> r.where(Playlist::class.java).equalTo("name", "Evening mix").count() }
        // The finally block removes both seeded rows even when an assertion fails.
        try {
            TestLight.tap(control, app.getString(R.string.playlist))
            await("its row") { views(control.window.decorView).any { it.id == R.id.playlistNameTextView && (it as TextView).text == "Evening mix" && it.isShown } }
            var row = views(control.window.decorView).first { it.id == R.id.playlistNameTextView && (it as TextView).text == "Evening mix" }
            // Climbs to the row holding the delete button, so the buttons used below belong to
            // Evening mix.
            while (row.findViewById<View>(R.id.deleteButton) == null) row = row.parent as View
            // A long click on the cell layout opens the row so its delete button can be used.
            row.findViewById<View>(R.id.cellLayout).performLongClick()
            row.findViewById<View>(R.id.deleteButton).performClick()
            val dialog = ShadowDialog.getLatestDialog()
            // The dialog's title must be the delete-playlist text, which tells it apart from a
            // basic scene's delete.
            assertEquals(app.getString(R.string.deletePlaylist), dialog.findViewById<TextView>(R.id.alertTitle).text.toString())
            // Taps the dialog's Delete button, found by its text.
            TestLight.tap(control, app.getString(R.string.delete))
            await("the playlist deleted") { playlists() == 0L }
        } finally {
            Realm.getDefaultInstance().use { r -> r.executeTransaction {
                r.where(Playlist::class.java).equalTo("name", "Evening mix").findAll().deleteAllFromRealm()
                r.where(BasicAnimation::class.java).equalTo("name", "Sea green").findAll().deleteAllFromRealm()
            } }
        }
    }

    /** a rotation while the share-to-devices dialog shows on the control view: the re-created dialog closes */
    @Test
    fun theShareDialogClosesWhenTheControlViewIsRecreated() {
        val accessory = pair()
        // another light in the home to share to: the paired one's record under another id
        Realm.getDefaultInstance().use { r -> r.executeTransaction {
            // copyFromRealm gives a detached copy, so changing its uuid leaves the paired record
            // alone. Writing the copy back adds a second light with the same details.
            r.copyToRealmOrUpdate(r.copyFromRealm(r.where(Accessory::class.java).equalTo("uuid", accessory.uuid).findFirst()!!).also { it.uuid = "second-light" })
        } }
        val control = Robolectric.buildActivity(DashboardLPControlViewActivity::class.java,
            Intent(app, DashboardLPControlViewActivity::class.java).putExtra(DashboardLPControlViewActivity.ACCESSORY_ID, accessory.uuid)).setup()
        // A detached copy of the light's first scene, so it stays usable after the Realm closes.
        // It is null until the control view's scenes are stored.
        fun animation() = Realm.getDefaultInstance().use { r -> r.where(Animation::class.java).equalTo("accessoryUuid", accessory.uuid).findFirst()?.let { r.copyFromRealm(it) } }
        await("the light's scenes") { animation() != null }
        DashboardShareDialog.newInstance(control.get(), animation()!!, accessory, DashboardShareDialog.AURORA_SELECT, 700, 600)
            .show(control.get().supportFragmentManager, "DashboardFragment")
        // Idling the main looper lets the dialog fragment's transaction commit and its dialog
        // show.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue((control.get().supportFragmentManager.findFragmentByTag("DashboardFragment") as DashboardShareDialog).dialog!!.isShowing)
        // Recreation destroys and rebuilds the activity, which restores its fragments from saved
        // state. After idling, no fragment may carry the tag.
        control.recreate()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(control.get().supportFragmentManager.findFragmentByTag("DashboardFragment"))
    }

    /**
     * Waits until the light's name shows, then returns its cell by climbing to the nearest
     * ancestor holding a deviceIcon, as the first test does.
     */
    private fun cellOf(main: MainActivity, accessory: Accessory): View {
        await("the light's cell") {
            views(main.window.decorView).any { it.id == R.id.deviceNameTextView && (it as TextView).text == accessory.name && it.isShown }
        }
        return views(main.window.decorView).first { it.id == R.id.deviceNameTextView && (it as TextView).text == accessory.name }
            .let { var p = it.parent as View; while (p.findViewById<View>(R.id.deviceIcon) == null) p = p.parent as View; p }
    }

    /** the device-update receiver: a change on the light itself reaches its cell */
    @Test
    fun aChangeOnTheLightShowsOnItsCell() {
        val accessory = pair()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val cell = cellOf(main, accessory)
        // Reads the adapter cell's own on state rather than its drawing. The cell must be a direct
        // child of the RecyclerView.
        fun shownOn() = ((cell.parent as RecyclerView).getChildViewHolder(cell) as DashboardDeviceAdapter.DashboardDeviceCell).isDeviceOn
        await("shown on") { shownOn() }
        // The change is made on the device side, not through the app, so the cell can only learn
        // it from the device's update.
        StandInDevice.set("25", false)
        await("shown off") { !shownOn() }
    }

    /** edit mode: a room dragged below the next one keeps its new place */
    @Test
    fun editModeDragsARoomBelowTheNext() {
        // Orders 10 and 11 place Kitchen directly before Hall, which is checked below before the
        // drag.
        Realm.getDefaultInstance().use { r -> r.executeTransaction {
            listOf("Kitchen", "Hall").forEachIndexed { i, name -> r.copyToRealmOrUpdate(Room(name).also { it.order = 10 + i; it.home = home }) }
        } }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dashboard = main.supportFragmentManager.fragments.filterIsInstance<NewDashboardFragment>().single()
        val rooms = dashboard.requireView().findViewById<RecyclerView>(R.id.roomsRecyclerView)
        // Waits until at least three room rows are laid out.
        await("the rooms") { rooms.childCount >= 3 }
        val first = dashboard.roomsAdapter.roomsList.indexOfFirst { it.name == "Kitchen" }
        assertEquals(dashboard.roomsAdapter.roomsList.indexOfFirst { it.name == "Hall" }, first + 1)
        dashboard.requireView().findViewById<View>(R.id.editButton).performClick()
        // Lets edit mode come up on the paused looper before the drag starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        dragDownPastNext(rooms, first)
        // Passes once Hall is stored ahead of Kitchen. indexOf gives -1 for a missing name, so
        // Hall must be present for this to hold.
        await("the new order stored") {
            HomeDAO.sortedRoomsCopy().map { it.name }.let { it.indexOf("Hall") >= 0 && it.indexOf("Hall") < it.indexOf("Kitchen") }
        }
    }

    @Test
    fun aLimitedPowerWarningOpensThePowerSupplyHelper() {
        StandInDevice.start(name = "Canvas 4A2B", model = Accessory.CANVAS_MODEL_NO)
        // One warning of type 2: one supply where two are needed, and a brightness scale of 0.75.
        // The helper below is expected to show 1 of 2 and a cap of 75.
        val blob = """{"warnings":[{"type":2,"data":{"supplies":1,"minSupplies":2,"brightnessScale":0.75}}]}"""
        val b64 = java.util.Base64.getEncoder()
        // Both characteristics are set before pairing, each holding the base64 of its JSON text.
        StandInDevice.set("A18E7905-CFA1-4D37-A10F-0071CEEEEEBD", b64.encodeToString(blob.toByteArray()))
        // its layout as a Canvas reports it: a 13-byte header (panel count at 3), then id, x, y, orientation, shape per panel
        val layout = java.nio.ByteBuffer.allocate(26).putShort(3, 1).putShort(11, 26).position(13)
            .putShort(1).putInt(0).putInt(0).putShort(0).put(2).array()
        // In the buffer above, the absolute putShort calls at 3 and 11 leave the position alone.
        // From 13, the single panel takes 2 + 4 + 4 + 2 + 1 = 13 bytes, filling all 26 allocated,
        // with panel id 1. The layout goes as unpadded base64 inside the JSON, and the JSON itself
        // as padded base64.
        StandInDevice.set("A18E7903-CFA1-4D37-A10F-0071CEEEEEBD", b64.encodeToString("""{"layoutData":"${b64.withoutPadding().encodeToString(layout)}"}""".toByteArray()))
        val accessory = pair()
        val warnings = Robolectric.buildActivity(WarningsActivity::class.java,
            Intent(app, WarningsActivity::class.java).putExtra("ACCESSORY_UUID_TAG", accessory.uuid)).setup().get()
        await("the power warning") { views(warnings.window.decorView).any { it.id == R.id.powerSupplyLabel && it.isShown } }
        var row = views(warnings.window.decorView).first { it.id == R.id.powerSupplyLabel }
        // Climbs to the first ancestor with a click listener, which is the warning's row.
        while (!row.hasOnClickListeners()) row = row.parent as View
        row.performClick()
        val opened = shadowOf(warnings).nextStartedActivity
        assertEquals(PowerSupplyHelperActivity::class.java.name, opened.component!!.className)
        val shown = Robolectric.buildActivity(PowerSupplyHelperActivity::class.java, opened).setup()
        val helper = shown.get()
        // The fraction text formatted with 1 and 2, matching supplies and minSupplies in the
        // warning.
        await("its power labels") { helper.findViewById<TextView>(R.id.powerSupplyLabel).text.toString() == app.getString(R.string.powerSuppliesFraction).format(1, 2) }
        // The scale 0.75, shown as 75, fills the brightness cap text.
        assertEquals(app.getString(R.string.brightnessCap).format(75), helper.findViewById<TextView>(R.id.brightnessLabel).text.toString())
        // its one panel, short of power (1 of 2 supplies), takes its colour from the light's heat map
        await("the heat map") { views(helper.window.decorView).filterIsInstance<PanelView>().single().panelsMap[1]?.color == Color.RED }
        // away and back: the heat map, switched off on pause, is switched on again
        shown.pause()
        // Pausing the helper must send disableHeatmap to the device.
        await("the heat map off") { "disableHeatmap" in StandInDevice.commands }
        shown.resume()
        // lastIndexOf gives -1 when a command is absent, so this holds only once an enableHeatmap
        // follows the latest disableHeatmap.
        await("the heat map on again") { StandInDevice.commands.lastIndexOf("enableHeatmap") > StandInDevice.commands.lastIndexOf("disableHeatmap") }
        // its info item opens the power diagnostic help
        shadowOf(helper).clickMenuItem(R.id.action_info)
        // Built from the intent the info item started.
        val info = Robolectric.buildActivity(HeatMapInfoActivity::class.java, shadowOf(helper).nextStartedActivity).setup().get()
        val text = info.findViewById<TextView>(R.id.instructionsTextView).text.toString()
        assertTrue(text.startsWith(app.getString(R.string.powerDiagnosticMode)))
        assertTrue(text.endsWith(app.getString(R.string.powerDiagnosticHowToUseText)))
    }

    /** the top room dragged below the next one stays in sight: the list still starts at the first row (Hall, then Kitchen) */
    @Test
    fun theTopRoomDraggedDownStaysInSight() {
        // Orders -2 and -1 put Kitchen then Hall above rooms with higher orders, so the drag below
        // starts from adapter position 0.
        Realm.getDefaultInstance().use { r -> r.executeTransaction {
            listOf("Kitchen", "Hall").forEachIndexed { i, name -> r.copyToRealmOrUpdate(Room(name).also { it.order = i - 2; it.home = home }) }
        } }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dashboard = main.supportFragmentManager.fragments.filterIsInstance<NewDashboardFragment>().single()
        val rooms = dashboard.requireView().findViewById<RecyclerView>(R.id.roomsRecyclerView)
        await("the rooms") { rooms.childCount >= 3 }
        dashboard.requireView().findViewById<View>(R.id.editButton).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        dragDownPastNext(rooms, 0)
        // A second of virtual time lets the drop and any item movement settle before the stored
        // order and the first row are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        await("the new order stored") { HomeDAO.sortedRoomsCopy().map { it.name }.take(2) == listOf("Hall", "Kitchen") }
        val top = rooms.getChildViewHolder(rooms.getChildAt(0))
        // Layout position 0 for the first child means the list still shows its first row rather
        // than having scrolled.
        assertEquals(0, top.layoutPosition)
        assertEquals("Hall", top.itemView.findViewById<TextView>(R.id.roomNameTextView).text.toString())
    }

    /** a long press on the room at [from], then the finger moves down past the next room and lifts */
    private fun dragDownPastNext(rooms: RecyclerView, from: Int) {
        // Both rows must already be laid out; a missing view holder fails the test here.
        val row = rooms.findViewHolderForAdapterPosition(from)!!.itemView
        val next = rooms.findViewHolderForAdapterPosition(from + 1)!!.itemView
        val x = row.width / 2f
        val t = SystemClock.uptimeMillis()
        // The press lands at the row's horizontal centre, 5 pixels below its top, in the
        // RecyclerView's coordinates.
        rooms.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, row.top + 5f, 0))
        // The finger is held down for 700 ms of virtual time, long enough for a long press to
        // start the drag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700))
        var y = row.top + 5f
        // Moves in 10-pixel steps, each followed by a 16 ms frame, until 5 pixels past the next
        // row's bottom. With the row at 0 and the next row ending at 200, that makes 20 moves, the
        // last at y 205.
        while (y < next.bottom + 5f) {
            y += 10f
            rooms.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y, 0))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        }
        // The lift happens at the last point moved to, with the same down time as the rest of the
        // gesture.
        rooms.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0))
    }

    /** A Lines puck away from its layout's left edge: a touch at its centre falls in its hexagon. */
    @Test
    fun aLinesPuckAwayFromTheLeftEdgeTakesATouchAtItsCentre() {
        val lines = me.jalnerel.jalnerel.customui.panel.Lines(app, 1, android.graphics.Point(0, 0), 100f, 0f, Color.WHITE, 100f, 0,
            me.jalnerel.jalnerel.models.Light.ShapeType.LINES_PUCK)
        val puck = me.jalnerel.jalnerel.customui.panel.LinesPuckPanel(me.jalnerel.jalnerel.customui.panel.LinesView(app), lines)
        // Laid out 300 pixels from the left, so the puck isn't at the left edge. The point (350,
        // 50) is the centre of that 100 by 100 box.
        puck.layout(300, 0, 400, 100)
        val centre = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 350f, 50f, 0)
        assertTrue(puck.isTouchInView(centre, puck))
        assertTrue(puck.isTouchInShape(centre, puck))
    }
}
