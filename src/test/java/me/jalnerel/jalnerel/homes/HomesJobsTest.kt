/*
 * Robolectric tests that work the manage-homes screen the way a user would, against the app's
 * default Realm. Each test starts with feature splits and host services installed and one current,
 * primary home seeded. The add-home test opens the dialog, confirms a name, and checks both the
 * stored homes and the visible list. A timed idle loop runs the main looper so posted work
 * finishes before assertions, and Koin is stopped after every test.
 */
package me.jalnerel.jalnerel.homes

import android.app.Dialog
import android.os.Looper
import android.widget.EditText
import android.widget.TextView
import android.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import io.realm.Realm
import me.jalnerel.jalnerel.homes.activities.ManageHomesActivity
import me.jalnerel.jalnerel.host.FeatureSplits
import me.jalnerel.jalnerel.host.HostServices
import me.jalnerel.jalnerel.models.Home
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

/** Homes and rooms screens as the user works them, on the app's Realm. */
@RunWith(RobolectricTestRunner::class)
class HomesJobsTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        FeatureSplits.install(app)
        HostServices.install(app)
        // The seeded name "Home" is the other entry the add test expects to find beside the new
        // home.
        val home = Home().also { it.uuid = "home-1"; it.name = "Home"; it.isCurrentHome = true; it.isPrimary = true }
        Realm.getDefaultInstance().use { r -> r.executeTransaction { r.copyToRealmOrUpdate(home) } }
    }

    @After
    fun koin() = stopKoin()

    /**
     * Keeps draining the main looper every 20 ms for ms of wall-clock time, so results that other
     * threads post back get handled. The default 300 ms gives about 15 passes.
     */
    private fun idle(ms: Long = 300) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
    }

    private fun homeNames() = Realm.getDefaultInstance().use { r -> r.where(Home::class.java).findAll().map { it.name } }

    @Test
    fun addsAHomeFromTheManageHomesScreen() {
        val activity = Robolectric.buildActivity(ManageHomesActivity::class.java).setup().get()
        idle()
        activity.findViewById<android.view.View>(R.id.fabAddHome).performClick()
        idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        findEdit(dialog).setText("Cabin")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The longer wait gives the Realm write and the list refresh time to finish before both
        // are checked.
        idle(1000)
        assertEquals(setOf("Home", "Cabin"), homeNames().toSet())
        val list = activity.findViewById<RecyclerView>(R.id.homesRecyclerView)
        // Reads only rows the RecyclerView has laid out as children, and mapNotNull skips any
        // without a name label.
        val shown = (0 until list.childCount).mapNotNull { list.getChildAt(it).findViewById<TextView>(me.jalnerel.jalnerel.R.id.homeNameLabel)?.text?.toString() }
        assertTrue("$shown", "Cabin" in shown)
    }

    /**
     * Searches the dialog's view tree depth-first and returns the first EditText found. The !!
     * fails the test if the dialog has none.
     */
    private fun findEdit(d: Dialog): EditText {
        fun walk(v: android.view.View): EditText? = v as? EditText
            ?: (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { walk(g.getChildAt(it)) } }
        return walk(d.window!!.decorView)!!
    }
}
