/*
 * Opens PalettesActivity on two palettes stored in Realm with fixed uuids, then renames, chooses
 * and deletes them through the buttons of the list's rows. Stored names are read back by uuid
 * through stored(). Work that runs off the main thread is waited for with await(), which repeats
 * idle() until a condition holds or 10 s pass. setUp installs the feature splits and host services
 * before the Realm writes; tearDown destroys the hub and stops Koin.
 */
package me.jalnerel.jalnerel.scenecreator

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import android.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import io.realm.Realm
import me.jalnerel.jalnerel.host.FeatureSplits
import me.jalnerel.jalnerel.host.HostServices
import me.jalnerel.jalnerel.models.Animation
import me.jalnerel.jalnerel.models.Palette
import me.jalnerel.jalnerel.scenecreator.activities.PalettesActivity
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
import org.robolectric.shadows.ShadowToast

/** The palette library (PalettesActivity) on the palettes stored in Realm: rename, choose, delete. */
@RunWith(RobolectricTestRunner::class)
class PalettesJobsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Kept so that tearDown can destroy the service returned by HostServices.install.
     */
    private lateinit var hub: me.jalnerel.jalnerel.homekitclient.networking.HubConnectionService

    @Before
    fun setUp() {
        FeatureSplits.install(app)
        hub = HostServices.install(app)
        Realm.getDefaultInstance().use { r -> r.executeTransaction {
            // Sunset gets "p-1" and Forest gets "p-2"; the tests look them up by these uuids.
            r.copyToRealmOrUpdate(Palette("Sunset", null, listOf(0xFF0000, 0xFF8800), 0f, false).also { it.uuid = "p-1" })
            r.copyToRealmOrUpdate(Palette("Forest", null, listOf(0x00FF00, 0x008800), 0f, false).also { it.uuid = "p-2" })
        } }
    }

    @After
    fun tearDown() {
        hub.onDestroy() // its scans and queues end with the test, as when the phone stops the service
        stopKoin()
    }

    /**
     * Each call drains the main looper 20 times with a 10 ms sleep in between, about 200 ms, so
     * results posted from other threads get run.
     */
    private fun idle() = repeat(20) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }

    /** the rename stores on a background thread: idles until done or 10 s */
    private fun await(done: () -> Boolean) {
        // On timeout, await returns without failing, and the assert that follows reports the
        // error.
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) idle()
    }

    /**
     * The stored name for the uuid, or null once the palette is deleted.
     */
    private fun stored(uuid: String) = Realm.getDefaultInstance().use { r -> r.where(Palette::class.java).equalTo("uuid", uuid).findFirst()?.name }

    @Test
    fun renamesAndChoosesAPalette() {
        val controller = Robolectric.buildActivity(PalettesActivity::class.java, Intent(app, PalettesActivity::class.java)).setup()
        val activity = controller.get()
        idle()
        val list = activity.findViewById<RecyclerView>(R.id.palettesListView)
        // Searches only the rows attached to the list; first() throws when no row shows the name.
        fun row(name: String) = (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(me.jalnerel.jalnerel.R.id.nameTextView).text == name }
        // Both names must be present, in any order.
        assertTrue((0 until list.childCount).map {
            list.getChildAt(it).findViewById<TextView>(me.jalnerel.jalnerel.R.id.nameTextView).text.toString() }.containsAll(listOf("Forest", "Sunset")))

        // rename Sunset to Dusk through the text dialog
        row("Sunset").findViewById<android.view.View>(me.jalnerel.jalnerel.R.id.renameButton).performClick()
        idle()
        // The rename button's dialog is the most recent one shown.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The dialog's first EditText, found depth-first, takes the new name.
        findEditText(dialog.window!!.decorView)!!.setText("Dusk")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        await { stored("p-1") == "Dusk" }
        // the list is read again and its rows bound anew (a row's buttons act on the position bound)
        await { (0 until list.childCount).any { list.getChildAt(it).findViewById<TextView>(me.jalnerel.jalnerel.R.id.nameTextView).text == "Dusk" } }
        assertEquals("Dusk", stored("p-1"))

        // choose Dusk: handed back to the caller
        row("Dusk").findViewById<android.view.View>(me.jalnerel.jalnerel.R.id.cellLayout).performClick()
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // The result carries the palette's uuid, which is unchanged by the rename.
        assertEquals("p-1", shadowOf(activity).resultIntent.getStringExtra("PALETTE_UUID_TAG"))
    }

    /** delete: the row's palette goes from the store and the list; a palette an animation uses stays, with a toast */
    @Test
    fun deletesAPaletteButKeepsOneInUse() {
        Realm.getDefaultInstance().use { r -> r.executeTransaction {
            // An Animation named Glow refers to p-1, which puts Sunset in use.
            r.copyToRealmOrUpdate(Animation().also { it.uuid = "a-1"; it.name = "Glow"; it.palette = r.where(Palette::class.java).equalTo("uuid", "p-1").findFirst() })
        } }
        val activity = Robolectric.buildActivity(PalettesActivity::class.java, Intent(app, PalettesActivity::class.java)).setup().get()
        idle()
        val list = activity.findViewById<RecyclerView>(R.id.palettesListView)
        fun names() = (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(me.jalnerel.jalnerel.R.id.nameTextView).text.toString() }
        fun delete(name: String) = (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(me.jalnerel.jalnerel.R.id.nameTextView).text == name }
            .findViewById<android.view.View>(me.jalnerel.jalnerel.R.id.deleteButton).performClick()

        // Forest is used by no animation, so it leaves both the store and the list.
        delete("Forest")
        await { stored("p-2") == null && "Forest" !in names() }
        assertEquals(null, stored("p-2"))
        assertTrue("Forest" !in names())

        // Sunset is in use, so deleting it only shows the paletteInUse toast, and p-1 keeps its
        // name.
        delete("Sunset")
        await { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(activity.getString(me.jalnerel.jalnerel.R.string.paletteInUse), ShadowToast.getTextOfLatestToast())
        assertEquals("Sunset", stored("p-1"))
        // Removes every Animation that is stored, including Glow.
        Realm.getDefaultInstance().use { r -> r.executeTransaction { r.delete(Animation::class.java) } }
    }

    /**
     * Returns the first EditText found depth-first, or null when the tree has none.
     */
    private fun findEditText(v: android.view.View): android.widget.EditText? = when (v) {
        is android.widget.EditText -> v
        is android.view.ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { findEditText(v.getChildAt(it)) }
        else -> null
    }
}
