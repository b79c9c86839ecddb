/*
 * Backs a colour-picker screen that edits lights either live, for a room, or as stored actions
 * inside a scene, and also builds palettes and basic animations. initializeBulbs or
 * initializeAccessory run first and load Realm objects into LiveData; scene mode is marked by
 * groupedActionList being non-null. Bulbs are built from accessory characteristics or scene
 * actions and split into colour-capable bulbs for the picker and nonColorBulbs kept aside.
 * writeBulbs either sends HSV straight to devices or gives each bulb the actions it needs, and
 * saveBulbs persists bulb values back to actions or characteristics. One Realm instance is opened
 * with the view model and closed in onCleared.
 */
package me.jalnerel.jalnerel.colorpicker.viewmodels

import android.app.Application
import android.graphics.Color
import androidx.appcompat.app.ActionBar
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import io.realm.Realm
import io.realm.RealmList
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import me.jalnerel.jalnerel.Helpers
import me.jalnerel.jalnerel.activities.ServiceBoundActivity
import me.jalnerel.jalnerel.colorpicker.models.Temperature
import me.jalnerel.jalnerel.colorpicker.utils.ColorPickerDAO
import me.jalnerel.jalnerel.executeTransactionCoroutine
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.Action
import me.jalnerel.jalnerel.models.ActionSet
import me.jalnerel.jalnerel.models.BasicAnimation
import me.jalnerel.jalnerel.models.Bulb
import me.jalnerel.jalnerel.models.Palette
import me.jalnerel.jalnerel.models.Room
import me.jalnerel.jalnerel.models.dao.PaletteDAO
import me.jalnerel.jalnerel.models.helpers.CharacteristicHelper
import org.json.JSONArray

class ColorPickerViewModel(application: Application) : AndroidViewModel(application) {
    /** Current Page status and actions */
    var currentPage: MutableLiveData<Int> = MutableLiveData()
    var isSettingCircadianTemp: Boolean = false
    var shouldShowPaletteLayout: Boolean = true

    /** List of bulbs to control */
    val bulbs: MutableLiveData<List<Bulb>?> = MutableLiveData()
    /**
     * Lights with no hue, saturation or qualifying temperature data. They stay out of the picker
     * list, but saveBulbs appends them so their values are written too. The list starts empty so
     * that add calls have a target.
     */
    private val nonColorBulbs: MutableLiveData<MutableList<Bulb>> = MutableLiveData(ArrayList())
    /**
     * Read by writeBulbs; nothing in this class fills it, so writes reach only bulbs that callers
     * place here.
     */
    val selectedBulbs: MutableLiveData<MutableList<Bulb>> = MutableLiveData()

    /** Saved ActionSet, group actions by accessory */
    val actionSet: MutableLiveData<ActionSet?> = MutableLiveData()

    /**
     * Maps an accessory uuid to the scene actions on that accessory. It is null outside scene
     * mode, which makes writeBulbs talk to devices directly and saveBulbs write characteristics.
     * Only createBulbsFromActionSetForAccessory sets it.
     */
    private val groupedActionList: MutableLiveData<HashMap<String, MutableList<Action>>?> = MutableLiveData()

    val accessory: MutableLiveData<Accessory?> = MutableLiveData()

    /** Palette management */
    var palette: MutableLiveData<Palette?> = MutableLiveData()


    /** Animation management */
    val basicAnimation = MutableLiveData<BasicAnimation?>()

    /** Color Picker management */
    var currentColor: MutableLiveData<Int?> = MutableLiveData()
    /**
     * The running write started by setBrightness; while it is active, newer brightness requests
     * start no write.
     */
    private var brightnessSettingJob: Job? = null
    var minMaxMeanTemperature: MutableLiveData<Temperature?> = MutableLiveData()

    // Last brightness requested through setBrightness
    val brightnessLiveData: MutableLiveData<Float> = MutableLiveData()
    var isDisplayingTutorialType = MutableLiveData(0)

    /**
     * Observers use these flags to redraw; initEssentials sets both to true.
     */
    var updateColorWheel: MutableLiveData<Boolean> = MutableLiveData(false)
    var updatePicker: MutableLiveData<Boolean> = MutableLiveData(true)

    var hasWhiteLightTab: MutableLiveData<Boolean> = MutableLiveData(true)
    /**
     * Default Realm instance owned by this view model. Realm instances are tied to the thread that
     * opened them, so the synchronous queries and transactions here must run on that thread.
     */
    private val realm: Realm = Realm.getDefaultInstance()
    var userUpdated = false

    /**
     * Current ColorPicker status for particular color
     */
    var accessoryWrite: MutableLiveData<Int> = MutableLiveData(0)

    override fun onCleared() {
        // After closing, any Realm object still held in the LiveData fields becomes invalid.
        realm.close()
        super.onCleared()
    }

    /** If we're coming from Rooms list, initialize this, empty Action set, and retrieve related Bulbs */
    fun initializeBulbs(roomUuid: String, sceneUuid: String, accessoryUuid: String, actionBar: ActionBar?) {
        // A room uuid takes priority over a scene uuid. If both are empty, no bulbs are loaded and
        // only a fresh palette is set.
        if (roomUuid.isNotEmpty()) {
            val room = realm.where(Room::class.java).equalTo("deleted", false).equalTo(
                "uuid", roomUuid).findFirst()
            // A missing or deleted room leaves room null, so the title is cleared and the
            // accessory query filters on a null uuid.
            actionBar?.title = room?.name
            val accessoriesList = realm.where(Accessory::class.java).equalTo("room.uuid", room?.uuid).findAll()
            // Only light accessories with colour data end up in bulbs; the rest go to
            // nonColorBulbs.
            bulbs.value = createBulbsFromAccessories(accessoriesList)
        } else if (sceneUuid.isNotEmpty()) {
            actionSet.value = realm.where(ActionSet::class.java).equalTo("uuid", sceneUuid).equalTo(
                "deleted", false).findFirst()

            actionBar?.title = actionSet.value?.name
            // This call also fills groupedActionList, which switches writeBulbs and saveBulbs to
            // action mode. A scene that is not found leaves bulbs null.
            bulbs.value = actionSet.value?.let { createBulbsFromActionSetForAccessory(it, accessoryUuid, realm) }
        }
        // Every call replaces the palette with a new empty one that has a random uuid.
        val palette = Palette().apply {
            this.uuid = UUID.randomUUID().toString()
            this.colours = RealmList<Int>()
        }
        this.palette.value = palette
    }

    // Accessory touched
    fun initializeAccessory(basicAnimationUuid: String, accessoryUuid: String, paletteUuid: String, temporaryPaletteDictionary: JSONArray?) {
        // An empty or unknown uuid yields null, which leaves the palette chosen below in charge.
        basicAnimation.value = realm.where(BasicAnimation::class.java).equalTo("uuid", basicAnimationUuid).findFirst()
        when {
            // An accessory uuid wins over a palette uuid; in this branch the palette is left as it
            // was before the final step.
            accessoryUuid.isNotEmpty() -> {
                accessory.value = realm.where(Accessory::class.java).equalTo("uuid", accessoryUuid).findFirst()
                hasWhiteLightTab.value = true
            }
            paletteUuid.isNotEmpty() -> {
                val paletteTmp = realm.where(Palette::class.java).equalTo("uuid", paletteUuid).findFirst()
                // A stored palette is preferred. The JSON array is only a fallback when the uuid
                // is not found, and a null array leaves the palette null.
                palette.value = if (paletteTmp == null) temporaryPaletteDictionary?.let { palette ->
                    Palette(palette)
                } else {
                    paletteTmp
                }
            }
            else -> palette.value = temporaryPaletteDictionary?.let { palette ->
                Palette(palette)
            }
        }
        val basicAnimationTmp = basicAnimation.value
        // An animation's own palette overrides every palette picked above.
        if (basicAnimationTmp != null) {
            this.palette.value = basicAnimationTmp.getPaletteObject()
        } else if (palette.value == null) {
            palette.value = Palette().apply {
                this.uuid = UUID.randomUUID().toString()
                this.colours = RealmList<Int>()
            }
        } else {
            // Otherwise the colours are copied into a new unmanaged Palette with a fresh uuid, so
            // edits change the copy and not the object read from Realm. Hue, saturation and
            // brightness lists are not copied.
            palette.value = Palette().apply {
                this.uuid = UUID.randomUUID().toString()
                val colorsList = RealmList<Int>()
                palette.value?.colours?.forEach { colorsList.add(it) }

                this.colours = colorsList
            }
        }
        // Preselects the animation's first colour; without an animation the current colour becomes
        // null.
        currentColor.value = basicAnimation.value?.palette?.coloursArray?.get(0)
    }

    /**
     * Replaces the palette's colours and name, then rebuilds its hue, saturation and brightness
     * lists from those colours before handing it to PaletteDAO. Hue is stored in whole degrees and
     * the other two as truncated 0–100 percentages: pure green 0xFF00FF00 gives hue 120,
     * saturation 100, brightness 100. With no palette set, every step is skipped and null is
     * passed on.
     */
    suspend fun savePalette(colorsArray: IntArray, name: String) {
        var i = 0
        val colorsList = RealmList<Int>()
        val greenList: MutableList<Int> = ArrayList()
        val redList: MutableList<Int> = ArrayList()
        val blueList: MutableList<Int> = ArrayList()
        colorsArray.forEach {
            greenList.add(Color.green(colorsArray[i]))
            blueList.add(Color.blue(colorsArray[i]))
            redList.add(Color.red(colorsArray[i]))
            colorsList.add(colorsArray[i])
            i++
        }
        palette.value?.colours = colorsList
        palette.value?.name = name
        palette.value?.hue?.clear()
        palette.value?.saturation?.clear()
        palette.value?.brightness?.clear()
        palette.value?.colours?.toList()?.forEach {
            val hsv = FloatArray(3)
            Color.colorToHSV(it, hsv)
            palette.value?.hue?.add(hsv[0].toInt())
            palette.value?.saturation?.add((hsv[1]*100).toInt())
            palette.value?.brightness?.add((hsv[2]*100).toInt())
        }
        PaletteDAO.savePalette(realm, palette.value)
    }

    /**
     * Temperature animations use the mean of minMaxMeanTemperature and colour animations use the
     * current colour. If the chosen value is null, nothing is saved.
     */
    suspend fun saveBasicAnimation(name: String, isTemp: Boolean = false) {
        if (isTemp) {
            minMaxMeanTemperature.value?.let {
                ColorPickerDAO.saveBasicAnimationForTemperature(name, it.mean)
            }
        } else {
            currentColor.value?.let {
                ColorPickerDAO.saveBasicAnimationForColor(name, it.toInt())
            }
        }
    }

    /**
     * The mode depends on whether a scene was loaded. Without a scene, HSV goes straight to each
     * selected bulb's accessory and the bulb's temperature is zeroed, so a later saveBulbs stores
     * 0 for temperature. With a scene, the method only prepares actions, and values reach them in
     * saveBulbs.
     */
    fun writeBulbs(context: ServiceBoundActivity, hue: Float, saturation: Float, brightness: Float) {
        val bulbsList = selectedBulbs.value
        if (groupedActionList.value == null) {
            bulbsList?.forEach {
                // No Action, use CoAP
                it.accessory?.let { accessory ->
                    context.writeController?.writeHSV(accessory, hue, saturation, brightness, null)
                }
                it.temperature = 0f
            }
        } else {
            bulbsList?.forEach {
                it.accessory?.let { acc->
                    if (it.hueAction == null && acc.getCharacteristic(
                            "43", "13") != null) {
                        val hueAction = Action()
                        hueAction.characteristic = it.accessory?.getCharacteristic(
                            "43", "13")
                        it.hueAction = hueAction
                        // Each new action is appended to the scene in its own transaction, because
                        // a managed RealmList can only change inside one.
                        realm.executeTransaction { _ -> actionSet.value?.actions?.add(hueAction) }
                    }
                    if (it.saturationAction == null && acc.getCharacteristic(
                            "43", "2F") != null) {
                        val saturationAction = Action()
                        saturationAction.characteristic = it.accessory?.getCharacteristic(
                            "43", "2F")
                        it.saturationAction = saturationAction
                        realm.executeTransaction { _ -> actionSet.value?.actions?.add(saturationAction) }
                    }
                    if (it.brightnessAction == null && acc.getCharacteristic(
                            "43", "8") != null) {
                        val brightnessAction = Action()
                        brightnessAction.characteristic = it.accessory?.getCharacteristic(
                            "43", "8")
                        it.brightnessAction = brightnessAction
                        realm.executeTransaction { _ -> actionSet.value?.actions?.add(brightnessAction) }
                    }
                    // Switching a scene bulb to colour drops its temperature action. The isValid
                    // check skips actions that are already deleted or were never stored.
                    if (it.temperatureAction != null && it.temperatureAction!!.isValid) {
                        realm.executeTransaction { _ -> it.temperatureAction!!.deleteFromRealm() }
                    }
                    // The field is cleared even when no stored action existed, so saveBulbs skips
                    // temperature for this bulb.
                    it.temperatureAction = null
                }
            }
        }
    }

    /**
     * Turns room accessories into bulbs by reading the current hue, saturation, brightness and
     * temperature characteristics. Each value must be a Number or the cast throws. Accessories
     * that are not lights are skipped entirely.
     */
    private fun createBulbsFromAccessories(accessories: List<Accessory>): List<Bulb> {
        val bulbList: MutableList<Bulb> = ArrayList(accessories.size)
        // Colour bulbs are numbered from 1 in list order; the counter advances only for bulbs
        // added to the returned list.
        var counter = if (accessories.isNotEmpty()) 1 else 0

        for (accessory in accessories) {
            if (accessory.isLight) {
                val hueCharacteristic = accessory.getCharacteristic(
                    "43", "13")
                val brightnessCharacteristic = accessory.getCharacteristic(
                    "43", "8")
                val saturationCharacteristic = accessory.getCharacteristic(
                    "43", "2F")
                val temperatureCharacteristic = accessory.getCharacteristic(
                    "43", "A18E5901-CFA1-4D37-A10F-0071CEEEEEBD")

                // These defaults of 100 apply when a characteristic is missing. hasColor turns
                // true as soon as hue or saturation exists.
                var hue = 100
                var brightness = 100
                var saturation = 100
                var hasColor = false

                hueCharacteristic?.let {
                    hue = (it.value as Number).toInt()
                    hasColor = true
                }
                brightnessCharacteristic?.let {
                    brightness = (it.value as Number).toInt()
                }

                saturationCharacteristic?.let {
                    saturation = (it.value as Number).toInt()
                    hasColor = true
                }

                // A bulb uses the temperature constructor only when it reports a positive
                // temperature and both hue and saturation are exactly 0. For example, temperature
                // 2700 with hue 0 and saturation 0 takes this branch, while hue 30 keeps the HSV
                // constructor.
                val newBulb: Bulb = if (temperatureCharacteristic != null
                    && (temperatureCharacteristic.value as Number).toFloat() > 0.0
                    && hue == 0
                    && saturation == 0
                ) {
                    hasColor = true
                    Bulb(accessory, counter, 1.0f, 100.0f, 100.0f, brightness, (temperatureCharacteristic.value as Number).toFloat())
                } else {
                    Bulb(accessory, counter, 1.0f, 100.0f, 100.0f, hue, brightness, saturation)
                }
                newBulb.brightness = brightness

                // Lights without hue, saturation or a qualifying temperature go to nonColorBulbs
                // instead of the result.
                if (hasColor) {
                    bulbList.add(newBulb)
                    counter++

                    val bulbHsv = FloatArray(3)
                    Color.colorToHSV(newBulb.color, bulbHsv)
                    bulbHsv[2] = 1f // Always at Max brightness on creation
                } else {
                    nonColorBulbs.value?.add(newBulb)
                }
            }
        }
        return bulbList
    }

    /**
     * Persists every bulb, colour and non-colour alike, in one coroutine transaction, and expects
     * bulbs to hold a list. When at least one accessory is grouped in scene mode, the bulbs'
     * actions are updated; otherwise the accessory characteristics are updated directly.
     */
    suspend fun saveBulbs() {
        val bulbList: MutableList<Bulb> =  ArrayList(bulbs.value!!)
        nonColorBulbs.value?.let {
            bulbList.addAll(it)
        }

        // Update action or characteristic values
        realm.executeTransactionCoroutine { asyncRealm ->
            if (groupedActionList.value?.isNotEmpty() == true) {
                bulbList.forEach {
                    if (it.hueAction != null) {
                        it.hueAction!!.value = it.hue
                        // copyToRealmOrUpdate returns the managed copy, so the bulb is pointed at
                        // it and later edits touch the stored action.
                        it.hueAction = asyncRealm.copyToRealmOrUpdate(it.hueAction!!)
                    }
                    if (it.brightnessAction != null) {
                        it.brightnessAction!!.value = it.brightness
                        it.brightnessAction = asyncRealm.copyToRealmOrUpdate(it.brightnessAction!!)
                    }
                    if (it.saturationAction != null) {
                        it.saturationAction!!.value = it.saturation
                        it.saturationAction = asyncRealm.copyToRealmOrUpdate(it.saturationAction!!)
                    }
                    if (it.temperatureAction != null) {
                        it.temperatureAction!!.value = it.temperature
                        it.temperatureAction = asyncRealm.copyToRealmOrUpdate(it.temperatureAction!!)
                    }
                }
            } else {
                // Each bulb needs an accessory here; characteristics the accessory lacks are
                // skipped.
                bulbList.forEach {
                    val hue = it.accessory!!.getCharacteristic(
                        "43", "13"
                    )
                    val brightness = it.accessory!!.getCharacteristic(
                        "43", "8"
                    )
                    val saturation = it.accessory!!.getCharacteristic(
                        "43", "2F"
                    )
                    val temperature = it.accessory!!.getCharacteristic(
                        "43", "A18E5901-CFA1-4D37-A10F-0071CEEEEEBD"
                    )
                    hue?.let { h ->
                        h.value = it.hue
                        asyncRealm.copyToRealmOrUpdate(h)
                    }
                    brightness?.let { br ->
                        br.value = it.brightness
                        asyncRealm.copyToRealmOrUpdate(br)
                    }
                    saturation?.let { sat ->
                        sat.value = it.saturation
                        asyncRealm.copyToRealmOrUpdate(sat)
                    }
                    temperature?.let { tmp ->
                        tmp.value = it.temperature
                        asyncRealm.copyToRealmOrUpdate(tmp)
                    }
                }
            }
        }
    }

    /**
     * Collects the scene's actions for one accessory and turns them into a bulb. Only actions
     * whose characteristic belongs to accessoryUuid are kept, so the map holds at most one key and
     * at most one bulb results. With no match, the result is an empty list.
     */
    private fun createBulbsFromActionSetForAccessory(scene: ActionSet, accessoryUuid: String, realm: Realm): List<Bulb>? {
        // Setting the map here marks scene mode for writeBulbs and saveBulbs, even when no action
        // matches.
        groupedActionList.value = HashMap()
        for (action in scene.actions!!) {
            if (action.characteristic?.accessoryUuid == accessoryUuid) {
                var actionsList = groupedActionList.value?.get(action.characteristic?.accessoryUuid)
                if (actionsList == null) {
                    actionsList = ArrayList()
                    groupedActionList.value?.set(action.characteristic?.accessoryUuid ?: "", actionsList)
                }
                actionsList.add(action)
            }
        }
        if(groupedActionList.value != null){
            val bulbsList: MutableList<Bulb> = ArrayList(groupedActionList.value!!.size)
            for ((_, actionsList) in groupedActionList.value!!) {
                val newBulb = Bulb()
                newBulb.actionSet = scene

                // Missing characteristics leave zeros. A scene with only a brightness action
                // therefore gives hue 0 and saturation 0 and is filed as non-colour.
                var hue = 0
                var brightness = 0
                var saturation = 0
                var colorTemp = 0f
                var colored = 0
                var color = 0
                actionsList.forEach {action ->
                    action.characteristic?.let { characteristic ->
                        newBulb.accessory = CharacteristicHelper.getAccessoryForCharacteristic(realm, characteristic)
                        if (characteristic.type == "13") {
                            hue = (action.value as Number).toInt()
                            newBulb.hueAction = action
                            colored = 1
                        }
                        if (characteristic.type == "8") {
                            brightness = (action.value as Number).toInt()
                            newBulb.brightnessAction = action
                        }
                        if (characteristic.type == "2F") {
                            saturation = (action.value as Number).toInt()
                            newBulb.saturationAction = action
                            colored = 1
                        }
                        if (characteristic.type == "A18E5901-CFA1-4D37-A10F-0071CEEEEEBD") {
                            colorTemp = (action.value as Number).toFloat()
                            newBulb.temperatureAction = action
                            // A temperature action sets the preview colour from the temperature,
                            // so the HSV preview below is skipped.
                            color = Helpers.colorFromTemperature(colorTemp)
                            colored = 1
                        }
                    }
                }
                if (color == 0) {
                    // Value is fixed at 1, so brightness does not affect the preview colour.
                    // Example: hue 0, saturation 100 gives opaque red 0xFFFF0000.
                    color = Color.HSVToColor(floatArrayOf(hue.toFloat(), saturation / 100f, 1f))
                }
                newBulb.hue = hue
                newBulb.saturation = saturation
                newBulb.brightness = brightness
                newBulb.temperature = colorTemp
                newBulb.color = color

                // Any hue, saturation or temperature action makes the bulb a colour bulb.
                if (colored == 1){
                    bulbsList.add(newBulb)
                    val bulbHsv = FloatArray(3)
                    Color.colorToHSV(newBulb.color, bulbHsv)
                    bulbHsv[2] = 1f
                } else {
                    nonColorBulbs.value?.add(newBulb)
                }
            }
            return bulbsList
        } else {
            return null
        }
    }

    /**
     * Stores the colour, sets accessoryWrite to 1 and raises both update flags so observers redraw
     * the picker and the wheel.
     */
    fun initEssentials(color: Int) {
        accessoryWrite.value = 1
        currentColor.value = color
        updatePicker.value = true
        updateColorWheel.value = true
    }

    /**
     * Returns the panel's temperature range and starting value. The default range is 2128 to 6535,
     * starting at currentTemp, or at the midpoint 4331.5 when currentTemp is null. Accessories
     * flagged isElements get 1500 to 4000 starting at 2750, and currentTemp is ignored.
     */
    fun getMinMaxPanelTemperature(currentTemp: Float? = null): Temperature {
        var result = Temperature(2128f, 6535f, currentTemp ?: 4331.5f)
        accessory.value?.let { accessory ->
            if (accessory.isElements){
                result = Temperature(1500f, 4000f, 2750f)
            }
        }
        return result
    }

    /**
     * The requested value is always recorded, but a device write starts only when no earlier write
     * is running. For example, slider calls 30 ms apart while a write is in flight start no new
     * writes.
     */
    fun setBrightness(context: ServiceBoundActivity, accessory: Accessory, brightness: Float) {
        brightnessLiveData.value = brightness

        // Only one brightness write runs at a time
        val brightnessSettingJob = this.brightnessSettingJob
        if (brightnessSettingJob == null || brightnessSettingJob.isCompleted) {
            this.brightnessSettingJob = viewModelScope.launch {
                // Caps each job at 2 seconds, covering the write plus the 100 ms pause, so a
                // stalled write cannot block later ones. On timeout the job is cancelled rather
                // than failing the scope.
                withTimeout(2000L) {
                    context.writeController?.writeBrightnessSuspending(accessory, brightness.toInt())
                    // Keeps the job active for 100 ms after the write, which spaces out
                    // consecutive writes.
                    delay(100L)
                }
            }
        }
    }
}
