/*
 * Checks that the group scene list shows a group scene of the current home and that the row's
 * delete button removes it from Realm and from the screen. setUp installs the feature splits and
 * the host services, keeping the returned HubConnectionService so tearDown can destroy it, then
 * stores one ActionSet in the home flagged current. The test builds the activity from the
 * launcher's intent, finds the row by its text and polls until the record is gone.
 */
package me.jalnerel.jalnerel.groupsceneeditor

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import io.realm.Realm
import me.jalnerel.jalnerel.groupsceneeditor.activities.GroupSceneViewActivity
import me.jalnerel.jalnerel.host.FeatureSplits
import me.jalnerel.jalnerel.host.HostServices
import me.jalnerel.jalnerel.models.ActionSet
import me.jalnerel.jalnerel.models.Home
import me.jalnerel.jalnerel.utilities.intentTo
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
import me.jalnerel.jalnerel.utilities.dashboard.GroupSceneViewActivity as GroupSceneViewLauncher

/** The group scene list (GroupSceneViewActivity, its launcher object) shows the home's group scenes and deletes one. */
@RunWith(RobolectricTestRunner::class)
class GroupScenesJobsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var hub: me.jalnerel.jalnerel.homekitclient.networking.HubConnectionService

    @Before
    fun setUp() {
        FeatureSplits.install(app)
        hub = HostServices.install(app)
        // in the home the app made current at its start
        Realm.getDefaultInstance().use { r -> r.executeTransaction {
            // findFirst gives null when no home is flagged current, and the ActionSet is then
            // stored with no home.
            val home = r.where(Home::class.java).equalTo("isCurrentHome", true).findFirst()
            r.copyToRealmOrUpdate(ActionSet().also { it.uuid = "as-1"; it.name = "Movie night"; it.home = home })
        } }
    }

    @After
    fun tearDown() {
        hub.onDestroy() // its scans and queues end with the test, as when the phone stops the service
        // stopKoin closes the global Koin context, which would otherwise outlive the test.
        stopKoin()
    }

    /**
     * Flattens the view tree depth first, each parent before its children, so searches see every
     * view under the decor view, hidden ones included.
     */
    private fun views(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    @Test
    fun listsAndDeletesAGroupScene() {
        val activity = Robolectric.buildActivity(GroupSceneViewActivity::class.java, intentTo(GroupSceneViewLauncher)).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val name = views(activity.window.decorView).filterIsInstance<TextView>().first { it.text.toString() == "Movie night" }
        var row: View = name
        // Climbs from the name's TextView through its parents until one holds a deleteButton, so
        // the button pressed is the one in this row and not another row's.
        while (row.findViewById<View>(R.id.deleteButton) == null) row = row.parent as View
        row.findViewById<View>(R.id.deleteButton).performClick()
        val end = System.currentTimeMillis() + 5000
        // not synced to the cloud: removed from Realm, and the list shows it no more
        fun stored() = Realm.getDefaultInstance().use { r -> r.where(ActionSet::class.java).equalTo("uuid", "as-1").count() }
        // The delete can finish off the main thread, so the loop idles the main looper and sleeps
        // 20 ms between checks, giving up after five seconds; the assertion below then reports a
        // record that is left over.
        while (stored() != 0L && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        assertEquals(0L, stored())
        shadowOf(Looper.getMainLooper()).idle()
        // Only shown matches count, so a view still in the tree but no longer shown does not fail
        // the check.
        assertTrue(views(activity.window.decorView).filterIsInstance<TextView>().none { it.text.toString() == "Movie night" && it.isShown })
    }
}
