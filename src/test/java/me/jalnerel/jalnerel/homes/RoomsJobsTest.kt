package me.jalnerel.jalnerel.homes

import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import io.realm.Realm
import me.jalnerel.jalnerel.homes.activities.RoomsActivity
import me.jalnerel.jalnerel.homes.fragments.RoomEditFragment
import me.jalnerel.jalnerel.host.FeatureSplits
import me.jalnerel.jalnerel.host.HostServices
import me.jalnerel.jalnerel.models.Home
import me.jalnerel.jalnerel.models.Room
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
        val home = Home().also { it.uuid = "home-1"; it.name = "Home"; it.isCurrentHome = true; it.isPrimary = true }
        Realm.getDefaultInstance().use { r -> r.executeTransaction { r.copyToRealmOrUpdate(home) } }
    }

    @After
    fun koin() = stopKoin()

    private fun idle() = repeat(10) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(30) }

    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun roomNames() = Realm.getDefaultInstance().use { r -> r.where(Room::class.java).findAll().map { it.name } }

    @Test
    fun addsARoomAndOpensOneRoomsDevices() {
        val activity = Robolectric.buildActivity(RoomsActivity::class.java).setup().get()
        idle()
        activity.findViewById<View>(R.id.fab_add_room).performClick()
        idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        fun edit(v: View): EditText? = v as? EditText ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { edit(g.getChildAt(it)) } }
        edit(dialog.window!!.decorView)!!.setText("Study")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(roomNames().toString(), "Study" in roomNames())
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        assertTrue(texts(list).toString(), "Study" in texts(list))

        // a room's row opens its devices
        val study = (0 until list.childCount).map { list.getChildAt(it) }.first { "Study" in texts(it) }
        study.performClick()
        idle()
        assertEquals(1, activity.supportFragmentManager.fragments.filterIsInstance<RoomEditFragment>().size)
        assertEquals("Study", activity.findViewById<TextView>(R.id.toolbar_header).text.toString())
    }
}
