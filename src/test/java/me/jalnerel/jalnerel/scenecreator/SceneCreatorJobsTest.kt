package me.jalnerel.jalnerel.scenecreator

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import io.realm.Realm
import me.jalnerel.jalnerel.homekitclient.networking.HubConnectionService
import me.jalnerel.jalnerel.host.device.StandInDevice
import me.jalnerel.jalnerel.TestLight
import me.jalnerel.jalnerel.dialogfragments.MoreMotionsDialogFragment
import me.jalnerel.jalnerel.models.Palette
import me.jalnerel.jalnerel.nanoleafclient.HomeSyncV2
import me.jalnerel.jalnerel.utilities.SharedPreferenceHelpers
import me.jalnerel.jalnerel.scenecreator.activities.PalettesActivity
import me.jalnerel.jalnerel.scenecreator.activities.SceneCreatorActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.Base64

/** SceneCreatorActivity on a light paired to the stand-in device: first palette, a motion previewed on the light, saved by name. */
@RunWith(RobolectricTestRunner::class)
class SceneCreatorJobsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var hub: HubConnectionService

    @Before
    fun setUp() {
        StandInDevice.start()
        StandInDevice.removePairings()
        hub = TestLight.phone()
    }

    @After
    fun tearDown() = TestLight.tearDown(hub)

    private fun await(what: String, done: () -> Boolean) = TestLight.await(what, done = done)
    private fun pair() = TestLight.pair(hub)
    private fun views(v: View) = TestLight.views(v)

    private fun effectsOnTheLight(): String =
        String(Base64.getDecoder().decode(StandInDevice.value("A18E6905-CFA1-4D37-A10F-0071CEEEEEBD") as String))

    /** the save menu item, the name typed into its dialog, confirmed */
    private fun saveAs(activity: SceneCreatorActivity, name: String) {
        shadowOf(activity).clickMenuItem(R.id.action_save_effect)
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        views(dialog.window!!.decorView).filterIsInstance<EditText>().first().setText(name)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    /** a motion's row in the motions list, clicked */
    private fun pick(list: RecyclerView, motion: String) =
        views(list).first { it is TextView && it.text == motion }.let { var p = it; while (!p.isClickable) p = p.parent as View; p }.performClick()

    @Test
    fun picksAPaletteAndAMotionPreviewsThemOnTheLightAndSavesTheScene() {
        val light = pair()
        val palette = Palette("Sea", null, listOf(0x0000FF, 0x00FFFF), 0f, false).also { p ->
            Realm.getDefaultInstance().use { r -> r.executeTransaction { r.copyToRealmOrUpdate(p) } } }.uuid
        // as the light's control view starts it for a dynamic scene
        val intent = Intent(app, SceneCreatorActivity::class.java).putExtra("IS_CREATING_NEW_EFFECT", true)
            .putExtra("IS_CREATING_PAINT_EFFECT", false).putExtra("AURORA_UUID_EXTRA", light.uuid)
        val activity = Robolectric.buildActivity(SceneCreatorActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        // a new scene asks for its palette first
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(PalettesActivity::class.java.name, picker.intent.component!!.className)
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().putExtra("PALETTE_UUID_TAG", palette))

        // a motion: its row in the motions list, previewed on the light
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        await("motions listed") { views(list).any { it is TextView && it.text == "Random" } }
        val sent = StandInDevice.commands.size
        pick(list, "Random")
        await("preview on the light") { StandInDevice.commands.drop(sent).any { it == "display" } }

        // save: a name, written to the light as its new effect, handed back to the caller
        saveAs(activity, "Evening flow")
        await("saved") { activity.isFinishing }
        assertTrue(effectsOnTheLight().contains("Evening flow"))
        assertTrue(me.jalnerel.jalnerel.models.dao.AnimationDAO.animationsCopyForAccessory(light.uuid!!).any { it.name == "Evening flow" })
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals("Evening flow", shadowOf(activity).resultIntent.getStringExtra("ANIMATION_NAME"))
    }

    /** a name the light already has: the overwrite prompt; cancelled nothing is saved, confirmed the light's effect is replaced */
    @Test
    fun savingUnderAnExistingNameAsksToOverwrite() {
        val light = pair()
        await("the light's effects read") { me.jalnerel.jalnerel.models.dao.AnimationDAO.animationsCopyForAccessory(light.uuid!!).any { it.name == "Northern Lights" } }
        val (activity, list) = creatorWithMotions(light)
        pick(list, "Random")
        fun save() = saveAs(activity, "Northern Lights").also { shadowOf(Looper.getMainLooper()).idle() }
        val adds = { StandInDevice.commands.count { it == "add" } }
        val before = adds()
        save()
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        assertEquals(before, adds())
        assertTrue(!activity.isFinishing)
        save()
        val prompt = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        assertTrue(views(prompt.window!!.decorView).any { it is TextView && it.text == String.format(activity.getString(me.jalnerel.jalnerel.R.string.auroraAnimationOverwrite), light.name) })
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        await("saved") { activity.isFinishing }
        assertEquals(before + 1, adds())
        assertEquals("[\"Northern Lights\"]", effectsOnTheLight())
    }

    private lateinit var creator: org.robolectric.android.controller.ActivityController<SceneCreatorActivity>

    /** SceneCreatorActivity (in creator) for a new dynamic scene on the light, its palette chosen and its motions listed. */
    private fun creatorWithMotions(light: me.jalnerel.jalnerel.models.Accessory): Pair<SceneCreatorActivity, RecyclerView> {
        val palette = Palette("Sea", null, listOf(0x0000FF, 0x00FFFF), 0f, false).also { p ->
            Realm.getDefaultInstance().use { r -> r.executeTransaction { r.copyToRealmOrUpdate(p) } } }.uuid
        val intent = Intent(app, SceneCreatorActivity::class.java).putExtra("IS_CREATING_NEW_EFFECT", true)
            .putExtra("IS_CREATING_PAINT_EFFECT", false).putExtra("AURORA_UUID_EXTRA", light.uuid)
        creator = Robolectric.buildActivity(SceneCreatorActivity::class.java, intent).setup()
        val activity = creator.get()
        shadowOf(Looper.getMainLooper()).idle()
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().putExtra("PALETTE_UUID_TAG", palette))
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        await("motions listed") { views(list).any { it is TextView && it.text == "Random" } }
        return activity to list
    }

    /** The motions list's "more" button, its download warning accepted: the cloud's motions are asked for. */
    private fun openMoreMotions(list: RecyclerView) {
        list.scrollToPosition(list.adapter!!.itemCount - 1)
        await("the more button") { views(list).any { it.id == me.jalnerel.jalnerel.R.id.moreButton } }
        views(list).first { it.id == me.jalnerel.jalnerel.R.id.moreButton }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    /** The motions list's "more" button: the cloud's plugin motions for this light; the one chosen is downloaded into the scene, saved with it to the light. */
    @Test
    fun moreMotionsFromTheCloud() {
        me.jalnerel.jalnerel.host.cloud.CloudServer.start(); me.jalnerel.jalnerel.host.cloud.CloudServer.reset()
        me.jalnerel.jalnerel.host.cloud.CloudServer.feed("effect", """{"effect_name":"Fireflies","effect_type":"color","key":"fireflies-1",
            "payload":{"animName":"Fireflies","animType":"plugin","pluginType":"color","pluginUuid":"ba632d3e-1c32-4718-a9d5-0b4b2bc4b18d",
            "pluginOptions":[{"name":"transTime","value":12}],"palette":[{"hue":60,"saturation":100,"brightness":100}]}}""")
        val (activity, list) = creatorWithMotions(pair())
        openMoreMotions(list)
        await("the cloud's motions") { (ShadowDialog.getLatestDialog() as? com.google.android.material.bottomsheet.BottomSheetDialog)
            ?.takeIf { d -> views(d.window!!.decorView).any { it is TextView && it.text == "Fireflies" } } != null }
        views((ShadowDialog.getLatestDialog()).window!!.decorView).first { it.id == me.jalnerel.jalnerel.R.id.downloadIconImageView }.performClick()
        val added = java.util.concurrent.CopyOnWriteArrayList<String>()
        StandInDevice.onWrite = { type, value -> if (type.startsWith("A18E6903")) added += String(Base64.getDecoder().decode(value as String)) }
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        saveAs(activity, "Fireflies evening")
        await("saved") { activity.isFinishing }
        assertTrue(added.toString(), added.any { "\"add\"" in it && "ba632d3e-1c32-4718-a9d5-0b4b2bc4b18d" in it })
    }

    /** a rotation while the more-motions sheet shows: the re-created sheet (its motions gone) closes */
    @Test
    fun theMoreMotionsSheetClosesWhenTheSceneCreatorIsRecreated() {
        me.jalnerel.jalnerel.host.cloud.CloudServer.start(); me.jalnerel.jalnerel.host.cloud.CloudServer.reset()
        me.jalnerel.jalnerel.host.cloud.CloudServer.feed("effect", """{"effect_name":"Fireflies","effect_type":"color","key":"fireflies-1",
            "payload":{"animName":"Fireflies","animType":"plugin","pluginType":"color","pluginUuid":"ba632d3e-1c32-4718-a9d5-0b4b2bc4b18d"}}""")
        val (activity, list) = creatorWithMotions(pair())
        openMoreMotions(list)
        await("the sheet") { activity.supportFragmentManager.fragments.any { it is MoreMotionsDialogFragment } }
        creator.recreate()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(creator.get().supportFragmentManager.fragments.none { it is MoreMotionsDialogFragment })
    }

    /** The light answers out of resources when a new scene doesn't fit its memory: the out-of-memory alert, the scene not kept. */
    @Test
    fun outOfMemoryAlertWhenTheLightIsFull() {
        val light = pair()
        val (activity, list) = creatorWithMotions(light)
        pick(list, "Random")
        StandInDevice.memory = 400
        saveAs(activity, "Evening flow")
        val alert = activity.getString(me.jalnerel.jalnerel.R.string.auroraOutOfMemory)
        await("the out-of-memory alert") { (ShadowDialog.getLatestDialog() as? androidx.appcompat.app.AlertDialog)?.let { d -> views(d.window!!.decorView).any { it is TextView && it.text == alert } } == true }
        assertTrue(!activity.isFinishing)
        assertEquals("[\"Northern Lights\"]", effectsOnTheLight())
    }

    /** A light that holds 50 scenes already: saving shows the maximum-scenes alert, asks no name and writes nothing. */
    @Test
    fun maximumScenesAlertWhenTheLightHoldsFifty() {
        StandInDevice.holdScenes(49)
        val light = pair()
        await("the light's scenes read") { me.jalnerel.jalnerel.models.dao.AnimationDAO.animationsCopyForAccessory(light.uuid!!).size == 50 }
        val (activity, list) = creatorWithMotions(light)
        pick(list, "Random")
        val adds = StandInDevice.commands.count { it == "add" }
        shadowOf(activity).clickMenuItem(R.id.action_save_effect)
        shadowOf(Looper.getMainLooper()).idle()
        val alert = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        assertTrue(views(alert.window!!.decorView).any { it is TextView && it.text == activity.getString(me.jalnerel.jalnerel.R.string.tooManyAnimations) })
        assertTrue(views(alert.window!!.decorView).none { it is EditText })
        assertEquals(adds, StandInDevice.commands.count { it == "add" })
    }

    /** Signed in with the home's cloud sync on: saving a scene starts a sync, which puts the account's home and light in the cloud. */
    @Test
    fun savingSyncsTheHomeWithTheCloud() {
        me.jalnerel.jalnerel.host.cloud.CloudServer.start(); me.jalnerel.jalnerel.host.cloud.CloudServer.reset()
        HomeSyncV2::class.java.getDeclaredField("homeSyncV2Instance").apply { isAccessible = true }.set(null, null)
        TestLight.signUp()
        SharedPreferenceHelpers.putShouldSyncHomeKey(app, true)
        val light = pair().also { TestLight.putInRoom("Living room") }
        val (activity, list) = creatorWithMotions(light)
        pick(list, "Random")
        while (shadowOf(app).nextStartedService != null) Unit
        saveAs(activity, "Evening flow")
        await("saved") { activity.isFinishing }
        TestLight.runHomeSync()
        await("the light in the cloud") { com.google.gson.JsonParser.parseString(me.jalnerel.jalnerel.host.cloud.CloudServer.state()).asJsonObject
            .getAsJsonObject("homesync")?.entrySet()?.singleOrNull()?.value?.asJsonObject?.getAsJsonObject("device")?.size() == 1 }
    }

    /** Painting a Shapes light: a finger held on a hexagon's corner, outside its outline, starts no brightness change on it. */
    @Test
    fun aFingerHeldOutsideAHexagonsOutlineStartsNoBrightnessChange() {
        val (activity, list) = creatorWithMotions(pair())
        pick(list, "Random")
        views(activity.window.decorView).first { it is TextView && it.text == "Paint" }.let { var p = it; while (!p.isClickable) p = p.parent as View; p }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        activity.findViewById<View>(R.id.paintButton).performClick()
        val hex = views(activity.window.decorView).filterIsInstance<me.jalnerel.jalnerel.customui.panel.UlpPanel>()
            .first { it.ulp.shapeType == me.jalnerel.jalnerel.models.Light.ShapeType.ULP_HEX && !it.isBorder }
        val t = android.os.SystemClock.uptimeMillis()
        hex.button!!.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1500))
        assertTrue(!hex.isChangingBrightness)
    }

    /** GameSort puts the plugins with the game feature before the others. */
    @Test
    fun gameSortPutsGamePluginsFirst() {
        val colour = me.jalnerel.jalnerel.models.Plugin("c", "Flow", emptyList(), emptyList())
        val game = me.jalnerel.jalnerel.models.Plugin("g", "Snake", emptyList(), listOf("game"))
        assertEquals(listOf("g", "c"), listOf(colour, game).sortedWith(Comparator(me.jalnerel.jalnerel.scenecreator.adapters.GameSort)).map { it.uuid })
    }

    /** a plugin (its JSON) stored after the default ones, as one that arrives from the cloud */
    private fun addPlugin(json: String) {
        await("the default motions stored") { Realm.getDefaultInstance().use { r -> r.where(me.jalnerel.jalnerel.models.Plugin::class.java).findAll().size >= 6 } }
        Realm.getDefaultInstance().use { r -> r.executeTransaction { r.copyToRealmOrUpdate(me.jalnerel.jalnerel.models.Plugin(org.json.JSONObject(json), false)) } }
    }

    /** On a Shapes light, which plays games, a game motion is listed before the others. */
    @Test
    fun gameMotionsAreListedFirst() {
        val light = pair()
        addPlugin("""{"name":"Snake","uuid":"snake-1","description":"A game.","author":"Jalnerel","type":"color","features":["game"]}""")
        val (_, list) = creatorWithMotions(light)
        assertEquals("Snake", views(list).first { it.id == me.jalnerel.jalnerel.R.id.pluginNameTextView }.let { (it as TextView).text })
    }

    /** Choosing a motion: the list's row count is the one it was told of when the chosen row changes. */
    @Test
    fun choosingAMotionAddsNoUntoldRow() {
        val (_, list) = creatorWithMotions(pair())
        val adapter = list.adapter!!
        val rows = adapter.itemCount
        val told = mutableListOf<Int>()
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeChanged(positionStart: Int, itemCount: Int) { told += adapter.itemCount }
        })
        pick(list, "Random")
        assertEquals(rows, told.first())
    }

    /** A motion with many list options: its option rows, scrolled away and back, each hold one row of buttons. */
    @Test
    fun optionRowsScrolledAwayAndBackHoldOneRowOfButtons() {
        val light = pair()
        val options = (1..8).joinToString(",") { """{"name":"side$it","type":"string","defaultValue":"left","strings":${if (it % 2 == 0) "[\"left\",\"right\",\"up\",\"down\"]" else "[\"left\",\"right\"]"}}""" }
        addPlugin("""{"name":"Stripes","uuid":"stripes-1","description":"Stripes.","author":"Jalnerel","type":"color","pluginConfig":[$options]}""")
        val (activity, list) = creatorWithMotions(light)
        list.scrollToPosition(list.adapter!!.itemCount - 1)
        await("the Stripes row") { views(list).any { it is TextView && it.text == "Stripes" } }
        (views(list).first { it is TextView && it.text == "Stripes" }.parent as View).findViewById<View>(me.jalnerel.jalnerel.R.id.motionEditIcon).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val detail = activity.findViewById<RecyclerView>(R.id.pluginOptionRecyclerView)
        detail.scrollBy(0, 5000)
        shadowOf(Looper.getMainLooper()).idle()
        detail.scrollBy(0, -5000)
        shadowOf(Looper.getMainLooper()).idle()
        val rows = views(detail).filter { it.id == me.jalnerel.jalnerel.R.id.relativeLayout }.toList()
        assertTrue(rows.isNotEmpty())
        assertTrue(rows.map { (it as android.view.ViewGroup).childCount }.toString(), rows.all { (it as android.view.ViewGroup).childCount == 1 })
    }
}
