/*
 * Exercises the rooms screens over the default Realm. setUp stores one home flagged both current
 * and primary before each test; each test then builds an activity, clicks its views, and checks
 * both the Realm contents and the text rendered in its RecyclerView. Work posted back to the main
 * thread is given time by idle() after every action. Koin is stopped after each test so no Koin
 * context outlives it.
 */
package me.jalnerel.jalnerel.homes

import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import io.realm.Realm
import me.jalnerel.jalnerel.dialogfragments.TextInputDialog
import me.jalnerel.jalnerel.homes.activities.DeviceRearrangeActivity
import me.jalnerel.jalnerel.homes.activities.RoomsActivity
import me.jalnerel.jalnerel.homes.fragments.RoomEditFragment
import me.jalnerel.jalnerel.host.FeatureSplits
import me.jalnerel.jalnerel.host.HostServices
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.Home
import me.jalnerel.jalnerel.models.Room
import me.jalnerel.jalnerel.models.dao.HomeDAO
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The rooms of the current home on RoomsActivity, stored in the app's Realm. */
@RunWith(RobolectricTestRunner::class)
class RoomsJobsTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        FeatureSplits.install(app)
        HostServices.install(app)
        // The home is flagged current: HomeDAO.currentHomeID, used in the drag test to attach
        // rooms, returns the home with that flag, as DataLayerTest's currentHomeAndItsSortedRooms
        // shows.
        val home = Home().also { it.uuid = "home-1"; it.name = "Home"; it.isCurrentHome = true; it.isPrimary = true }
        Realm.getDefaultInstance().use { r -> r.executeTransaction { r.copyToRealmOrUpdate(home) } }
    }

    @After
    fun koin() = stopKoin()

    /**
     * Ten rounds of draining the main looper with a 30 ms sleep after each, about 300 ms in all,
     * let work finished on other threads post back before the next step reads the screen.
     */
    private fun idle() = repeat(10) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(30) }

    /**
     * Collects TextView texts depth first, in child order, so the list follows the layout's order;
     * the drag test compares indices in it. Views that are neither TextView nor ViewGroup add
     * nothing.
     */
    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Names of all Room objects in Realm, whatever home they belong to. They are mapped into a
     * plain list before use closes the instance.
     */
    private fun roomNames() = Realm.getDefaultInstance().use { r -> r.where(Room::class.java).findAll().map { it.name } }

    @Test
    fun addsARoomAndOpensOneRoomsDevices() {
        val activity = Robolectric.buildActivity(RoomsActivity::class.java).setup().get()
        idle()
        activity.findViewById<View>(R.id.fab_add_room).performClick()
        idle()
        // The cast fails the test unless the latest shown dialog is a platform AlertDialog.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Depth-first search of the dialog's view tree for its first EditText. Returns null if
        // there is none, and the !! below then fails.
        fun edit(v: View): EditText? = v as? EditText ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { edit(g.getChildAt(it)) } }
        edit(dialog.window!!.decorView)!!.setText("Study")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        // The stored names are used as the failure message, so a miss shows what Realm actually
        // holds.
        assertTrue(roomNames().toString(), "Study" in roomNames())
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        assertTrue(texts(list).toString(), "Study" in texts(list))

        // a room's row opens its devices
        val study = (0 until list.childCount).map { list.getChildAt(it) }.first { "Study" in texts(it) }
        // The row is found among the list's attached children only, so it must be laid out on
        // screen to be clicked.
        study.performClick()
        idle()
        // Opening a room adds exactly one RoomEditFragment and puts the room's name in the toolbar
        // header.
        assertEquals(1, activity.supportFragmentManager.fragments.filterIsInstance<RoomEditFragment>().size)
        assertEquals("Study", activity.findViewById<TextView>(R.id.toolbar_header).text.toString())

        // the phone's back: the rooms list again
        activity.onBackPressed()
        idle()
        // After back, the header shows the app's rooms string again and Study is still listed, so
        // returning from the room keeps the new room.
        assertEquals(app.getString(me.jalnerel.jalnerel.R.string.rooms), activity.findViewById<TextView>(R.id.toolbar_header).text.toString())
        assertTrue("Study" in texts(activity.findViewById(R.id.recyclerView)))
    }

    /** a rotation while the add-room dialog shows: the re-created dialog (its callback gone) closes */
    @Test
    fun theAddRoomDialogClosesWhenTheRoomsScreenIsRecreated() {
        // The controller, not only the activity, is kept so that recreate() can rebuild the
        // activity; rooms.get() afterwards returns the new instance.
        val rooms = Robolectric.buildActivity(RoomsActivity::class.java).setup()
        idle()
        rooms.get().findViewById<View>(R.id.fab_add_room).performClick()
        idle()
        assertTrue(rooms.get().supportFragmentManager.fragments.any { it is TextInputDialog })
        rooms.recreate()
        idle()
        // Checked on the recreated activity's fragment manager: no TextInputDialog may remain
        // there.
        assertTrue(rooms.get().supportFragmentManager.fragments.none { it is TextInputDialog })
    }

    @Test
    fun rearrangingDragsADeviceIntoAnotherRoom() {
        Realm.getDefaultInstance().use { r ->
            r.executeTransaction {
                // findFirst may return null, and then the rooms and lamp would be stored without a
                // home. The test relies on setUp's current home being found.
                val home = r.where(Home::class.java).equalTo("uuid", HomeDAO.currentHomeID()).findFirst()
                val living = r.copyToRealmOrUpdate(Room().also { it.uuid = "room-a"; it.name = "Living room"; it.home = home })
                r.copyToRealmOrUpdate(Room().also { it.uuid = "room-b"; it.name = "Study"; it.home = home; it.order = 1 })
                // The lamp starts in Living room, and Study has order 1. The screen is expected to
                // list each room's devices directly under its header.
                r.copyToRealmOrUpdate(Accessory().also { it.uuid = "lamp"; it.name = "Lamp"; it.home = home; it.room = living })
            }
        }
        val activity = Robolectric.buildActivity(DeviceRearrangeActivity::class.java).setup().get()
        idle()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        fun rows() = (0 until list.childCount).flatMap { texts(list.getChildAt(it)) }
        // For example, if each row holds one text, rows() is [Living room, Lamp, Study], and Lamp
        // at index 1 follows Living room at 0.
        assertEquals(rows().indexOf("Living room") + 1, rows().indexOf("Lamp"))

        // a finger drags the lamp's row onto the Study header below it: the list's touch helper hears the move
        val helper = (0 until list.itemDecorationCount).map { list.getItemDecorationAt(it) }.filterIsInstance<ItemTouchHelper>().first()
        // The ItemTouchHelper is registered on the list as an item decoration, and its Callback is
        // private, so it is read through the mCallback field.
        val callback = ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }.get(helper) as ItemTouchHelper.Callback
        // Indices in rows() are used as adapter positions. That holds only while each attached
        // child adds one text and the first attached child is position 0.
        val (lamp, study) = rows().indexOf("Lamp") to rows().indexOf("Study")
        assertEquals(lamp + 1, study)
        // Calling onMove directly skips the gesture, so the callback alone must move the lamp to
        // Study in Realm and reorder the list.
        callback.onMove(list, list.findViewHolderForAdapterPosition(lamp)!!, list.findViewHolderForAdapterPosition(study)!!)
        idle()
        val room = Realm.getDefaultInstance().use { r -> r.where(Accessory::class.java).equalTo("uuid", "lamp").findFirst()!!.room?.name }
        assertEquals("Study", room)
        // After the move the order is expected as [Living room, Study, Lamp]: the lamp follows its
        // new header.
        assertEquals(rows().indexOf("Study") + 1, rows().indexOf("Lamp"))
    }
}
