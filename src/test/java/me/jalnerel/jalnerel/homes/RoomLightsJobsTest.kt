package me.jalnerel.jalnerel.homes

import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import io.realm.Realm
import me.jalnerel.jalnerel.homekitclient.networking.HubConnectionService
import me.jalnerel.jalnerel.homes.activities.RoomsActivity
import me.jalnerel.jalnerel.host.device.StandInDevice
import me.jalnerel.jalnerel.TestLight
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.Room
import me.jalnerel.jalnerel.models.dao.AccessoryRealmFinder
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import me.jalnerel.jalnerel.R as AppR

/** A room's light, paired to the stand-in device, switched, dimmed and given a scene from RoomsActivity. */
@RunWith(RobolectricTestRunner::class)
class RoomLightsJobsTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Set only by pairIntoRoom. It stays null if pairing never completes, and tearDown passes it
     * on either way.
     */
    private var hub: HubConnectionService? = null

    @After
    fun tearDown() = TestLight.tearDown(hub)

    private fun await(what: String, done: () -> Boolean) = TestLight.await(what, done = done)

    /** the stand-in light paired as the add-device flow does, then put in a new room */
    private fun pairIntoRoom(name: String) {
        // The device is started and its pairings cleared before pairing, so the pairing always
        // begins from a device with no pairings.
        StandInDevice.start()
        StandInDevice.removePairings()
        // TestLight.pair runs inside also, before the assignment. If pairing throws, hub keeps its
        // old value.
        hub = TestLight.phone().also { TestLight.pair(it) }
        await("the light's state read") {
            AccessoryRealmFinder.findAccessoryListCopyByPairingId(StandInDevice.pairingId).firstOrNull()?.getCharacteristic("43", "25")?.booleanValue == true
        }
        Realm.getDefaultInstance().use { r ->
            r.executeTransaction {
                // The !! fails here if pairing stored no accessory. The room takes the accessory's
                // own home, so room and accessory share a home.
                val home = r.where(Accessory::class.java).equalTo("accessoryPairingId", StandInDevice.pairingId).findFirst()!!.home
                val room = r.copyToRealmOrUpdate(Room().also { it.uuid = "room-1"; it.name = name; it.home = home })
                // findAll, not findFirst: every accessory stored with this pairing id is moved
                // into the new room.
                r.where(Accessory::class.java).equalTo("accessoryPairingId", StandInDevice.pairingId).findAll().forEach { it.room = room }
            }
        }
    }

    private fun views(v: View) = TestLight.views(v)

    /**
     * Finds the first shown TextView whose text equals the given text exactly, then climbs to its
     * nearest clickable ancestor, which serves as the row. If no ancestor is clickable, the climb
     * stops at the topmost View and returns it. Returns null only when no shown text matches.
     */
    private fun row(root: View, text: String): View? {
        var v: View = views(root).filterIsInstance<TextView>().firstOrNull { it.text.toString() == text && it.isShown } ?: return null
        while (!v.isClickable && v.parent is View) v = v.parent as View
        return v
    }

    @Test
    fun aRoomsLightIsSwitchedDimmedAndGivenAScene() {
        pairIntoRoom("Living room")
        val activity = Robolectric.buildActivity(RoomsActivity::class.java).setup().get()
        val root = activity.window.decorView
        await("the room's row") { row(root, "Living room") != null }
        // The switch is searched for only inside the room's row. The next wait checks the device,
        // which pairIntoRoom left reading true under "25".
        row(root, "Living room")!!.findViewById<View>(AppR.id.accessorySwitch).performClick()
        await("the light off") { StandInDevice.value("25") == false }

        // a finger lets go of the brightness bar at 40
        val bar = row(root, "Living room")!!.findViewById<SeekBar>(AppR.id.seekBar)
        // SeekBar keeps its change listener in a private field. Setting progress in code does not
        // fire the start and stop tracking callbacks, so the test calls them by hand around the
        // change to replay a finger's drag and release.
        val listener = SeekBar::class.java.getDeclaredField("mOnSeekBarChangeListener").apply { isAccessible = true }.get(bar) as SeekBar.OnSeekBarChangeListener
        listener.onStartTrackingTouch(bar)
        bar.progress = 40
        listener.onStopTrackingTouch(bar)
        await("brightness 40") { (StandInDevice.value("8") as Number).toInt() == 40 }

        // the room's devices -> the light's scenes -> one of the light's own is shown on it, which switches it back on
        row(root, "Living room")!!.performClick()
        // The name is taken from the first accessory not marked deleted, because the room's device
        // list is then searched by that displayed name. The !! fails if the name is null.
        val light = AccessoryRealmFinder.findAccessoryListCopyByPairingId(StandInDevice.pairingId).first { !it.isDeleted() }.name!!
        await("the room's devices") { row(root, light) != null }
        views(root).first { it.id == R.id.paletteButton }.performClick()
        // (the room's device row behind shows the same name as its current scene)
        fun scene() = views(root).firstOrNull { it.id == AppR.id.effectNameTextView && (it as TextView).text == "Northern Lights" && it.isShown }
        await("the scenes") { scene() != null }
        // scene() is evaluated again rather than reused. If the name is gone by now, the sequence
        // is empty and first throws; otherwise the click lands on the name's nearest clickable
        // ancestor.
        generateSequence(scene()) { it.parent as? View }.first { it.isClickable }.performClick()
        // Both must hold in the same poll: the scene name under its characteristic, and "25" back
        // to true after the earlier switch set it false.
        await("the scene on the light") { StandInDevice.value("A18E6902-CFA1-4D37-A10F-0071CEEEEEBD") == "Northern Lights" && StandInDevice.value("25") == true }
    }
}
