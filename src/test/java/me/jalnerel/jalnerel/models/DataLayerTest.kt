/*
 * Tests the DAO rules on the Realm as Helpers.initRealm configures it. The test runs under a plain
 * Application, so the app's own Application class is not the one created. Each test builds homes,
 * rooms and accessories with the helpers, writes them with store(), calls one DAO method and reads
 * Realm back. Calls whose work finishes through a callback or a main-dispatcher coroutine are
 * waited out with settle(), which spins the main looper until a flag is set.
 */
package me.jalnerel.jalnerel.models

import android.app.Application
import android.os.Looper
import io.realm.Realm
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import me.jalnerel.jalnerel.Helpers
import me.jalnerel.jalnerel.models.dao.AccessoryDAO
import me.jalnerel.jalnerel.models.dao.HomeDAO
import me.jalnerel.jalnerel.models.dao.RoomsDAO
import me.jalnerel.jalnerel.models.dao.SimpleSceneDAO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The DAO rules the dashboard, rooms and homes rest on, on the app's Realm set up as the app does it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DataLayerTest {

    @Before
    fun setUp() {
        Helpers.initRealm(RuntimeEnvironment.getApplication())
    }

    /**
     * The uuid is built from the name, so home("Here", true) gets the uuid home-Here that
     * currentHomeID is compared with.
     */
    private fun home(name: String, current: Boolean) = Home().also { it.uuid = "home-$name"; it.name = name; it.isCurrentHome = current }

    private fun room(name: String, home: Home, order: Int, unpaired: Boolean = false) =
        Room().also { it.uuid = "room-$name"; it.name = name; it.home = home; it.order = order; it.unpairedRoom = unpaired }

    private fun accessory(uuid: String, home: Home, room: Room? = null) =
        Accessory().also { it.uuid = uuid; it.name = uuid; it.home = home; it.room = room }

    /**
     * One transaction for all objects. copyToRealmOrUpdate also writes the objects they reference,
     * so a room reached only through an accessory, like Den below, is stored too.
     */
    private fun store(vararg objects: io.realm.RealmObject) =
        Realm.getDefaultInstance().use { r -> r.executeTransaction { objects.forEach { o -> r.copyToRealmOrUpdate(o) } } }

    /** waits for an async transaction and its callback on the main looper */
    private fun settle(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        // Checks the condition, then sleeps 10 ms and drains the main looper. A condition still
        // false after 5 seconds just returns, and the assertions that follow fail.
        while (!done() && System.currentTimeMillis() < end) { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idle() }
    }

    @Test
    fun currentHomeAndItsSortedRooms() {
        val current = home("Here", true)
        val other = home("There", false)
        store(current, other, room("Kitchen", current, 2), room("Hall", current, 1), room("Unassigned", current, 1, unpaired = true),
            room("Attic", other, 0))
        assertEquals("home-Here", HomeDAO.currentHomeID())
        // Only the current home's rooms appear, ascending by order. Hall and Unassigned tie at
        // order 1 and are expected in that order; the other home's Attic is excluded.
        assertEquals(listOf("Hall", "Unassigned", "Kitchen"), HomeDAO.sortedRoomsCopy().map { it.name })
        // The name check is expected to ignore case: here clashes with the stored Here.
        assertEquals(false, HomeDAO.isHomeNameUnique("here"))
        assertEquals(true, HomeDAO.isHomeNameUnique("Elsewhere"))
    }

    @Test
    fun roomlessAccessoriesOfTheCurrentHomeGetTheCurrentRoom() {
        val current = home("Here", true)
        val other = home("There", false)
        val hall = room("Hall", current, 0).also { it.isCurrentRoom = true }
        // a1 is roomless in the current home, a2 is roomless in the other home, and a3 is in Den.
        // Den is stored only through a3's reference.
        store(current, other, hall, accessory("a1", current), accessory("a2", other), accessory("a3", current, room("Den", current, 1)))
        var called = false
        // The result arrives through the callback, so the test waits on the flag it sets.
        AccessoryDAO.updateRooms("Unassigned") { called = true }
        settle { called }
        Realm.getDefaultInstance().use { r ->
            fun roomOf(uuid: String) = r.where(Accessory::class.java).equalTo("uuid", uuid).findFirst()!!.room?.name
            // Only a1 moves to the current room Hall. a2 of the other home stays roomless, and a3
            // keeps Den.
            assertEquals("Hall", roomOf("a1"))
            assertNull(roomOf("a2"))
            assertEquals("Den", roomOf("a3"))
        }
    }

    @Test
    fun aHomeWithoutRoomsGetsAnUnassignedRoom() {
        store(home("Here", true))
        // No room is stored yet, so the call must create one with the given name and flag it
        // unpaired. The !! fails if it returns null.
        val room = RoomsDAO.getCurrentRoom("Unassigned")!!
        assertEquals("Unassigned", room.name)
        assertEquals(true, room.unpairedRoom)
        assertEquals(listOf("Unassigned"), HomeDAO.sortedRoomsCopy().map { it.name })
    }

    @Test
    fun renamingAnAccessoryIsStored() {
        val current = home("Here", true)
        store(current, accessory("a1", current))
        var done = false
        // The rename runs in a coroutine on the main dispatcher, which only runs while settle
        // drains the main looper.
        GlobalScope.launch(Dispatchers.Main) { AccessoryDAO.renameAndSave("a1", "Desk"); done = true }
        settle { done }
        // isNameUnique returning false shows the new name is now stored.
        assertEquals(false, AccessoryDAO.isNameUnique("Desk"))
    }

    @Test
    fun deletingAnUnpairedLightKeepsALightWhoseIdOnlyContainsItsSerial() {
        val current = home("Here", true)
        // The unpaired light's cloud id is contained in kept's cloud id. A delete that matched ids
        // by containment would therefore remove kept as well.
        store(current, accessory("gone", current).also { it.setPaired(false); it.cloudDeviceID = "AB:1" },
            accessory("kept", current).also { it.cloudDeviceID = "XAB:9" })
        var done = false
        GlobalScope.launch(Dispatchers.Main) { AccessoryDAO.delete("gone", null, true); done = true }
        settle { done }
        // Only kept may remain, so deleting gone removed no other light.
        assertEquals(listOf("kept"), Realm.getDefaultInstance().use { r ->
            r.where(Accessory::class.java).`in`("uuid", arrayOf("gone", "kept")).findAll().map { it.uuid } })
    }

    @Test
    fun aSceneReadFromALightKeepsItsRepeatedColour() {
        val current = home("Here", true)
        store(current, accessory("a1", current))
        // scene 5, random; its palette: 3 colours sent as one red with the repeat flag and 2 repeats
        val data = byteArrayOf(1, 4, 5, 2, 1, 1, 2, 5, 3, 0x80.toByte(), 0x32, 0x64, 2)
        // The !! calls fail the test if deserializing leaves the palette or its colour list null.
        assertEquals(3, SimpleSceneDAO.deserializeData(data, "a1").palette!!.colours!!.size)
    }
}
