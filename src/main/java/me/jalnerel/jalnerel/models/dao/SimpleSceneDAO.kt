/*
 * Persists and queries SimpleScene records in the default Realm and converts device data and
 * Animation objects into new scenes. Each public method opens its own Realm with use, so the
 * instance is closed when the block ends; writes go through executeTransaction or
 * executeTransactionCoroutine. deserializeData turns the TLV bytes read from a light strip into an
 * unsaved SimpleScene. convertAnimationToSimpleScene picks a free ID with nextAvailableId and then
 * stores the scene through saveNewScene. Palettes are stored and deleted together with scenes,
 * using PaletteDAO.numUsesOfPalette to decide whether a palette is still shared.
 */
package me.jalnerel.jalnerel.models.dao

import io.realm.Case
import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmResults
import io.realm.kotlin.where

import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.executeTransactionCoroutine
import me.jalnerel.jalnerel.homekitclient.tlv.Tlv
import me.jalnerel.jalnerel.homekitclient.tlv.TlvType
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.Action
import me.jalnerel.jalnerel.models.ActionSet
import me.jalnerel.jalnerel.models.Animation
import me.jalnerel.jalnerel.models.Characteristic
import me.jalnerel.jalnerel.models.EffectType
import me.jalnerel.jalnerel.models.Home
import me.jalnerel.jalnerel.models.Palette
import me.jalnerel.jalnerel.models.SimpleScene

object SimpleSceneDAO {

    const val TAG = "SimpleSceneDAO"

    /**
     * Keys are decimal scene IDs. deserializeData uses this table to name scenes on accessories
     * that are not secret-lab strips, and simpleSceneIsDefault uses it to recognise built-in
     * scenes.
     */
    private val defaultSceneNames: Map<String, String> = mapOf(
        "251" to "Northern Lights",
        "252" to "Blaze",
        "253" to "Date Night",
        "254" to "Starlight")

    /**
     * Used instead of defaultSceneNames when the accessory's isSecretLabsLightStrip flag is set.
     * Its keys cover 250 to 254, one more than defaultSceneNames.
     */
    private val defaultSecretLabSceneNames: Map<String, String> = mapOf(
        "250" to "Northern Lights",
        "251" to "Secretlab Signature",
        "252" to "Cloud9",
        "253" to "Team Liquid",
        "254" to "Hip Hop")

    /**
     * A scene counts as a custom default only when both the ID key and the stored name match an
     * entry here.
     */
    private val customSecretLabSceneNames: Map<String, String> = mapOf(
        "251" to "Secretlab Signature",
        "252" to "Cloud9",
        "253" to "Team Liquid")

    private val teamSecretLabSceneNames: Map<String, String> = mapOf(
        "252" to "Cloud9",
        "253" to "Team Liquid")

    /**
     * The ID arrives as a string and is parsed with toInt, so a non-numeric value throws
     * NumberFormatException before the query runs. The returned copy is detached from Realm and
     * stays usable after the instance closes.
     */
    fun getSimpleSceneCopyFromID(simpleSceneID: String, accessoryUUID: String): SimpleScene? = Realm.getDefaultInstance().use { realm ->
        realm.where<SimpleScene>().equalTo("sceneId", simpleSceneID.toInt()).equalTo("accessoryUuid", accessoryUUID).findFirst()?.let { return realm.copyFromRealm(it) }
    }

    fun getSimpleSceneCopyFromName(simpleSceneName: String, accessoryUUID: String): SimpleScene? = Realm.getDefaultInstance().use { realm ->
        realm.where<SimpleScene>().equalTo("name", simpleSceneName).equalTo("accessoryUuid", accessoryUUID).findFirst()?.let { return realm.copyFromRealm(it) }
    }

    fun getSimpleSceneCopyFromUUID(simpleSceneUUID: String?): SimpleScene? = Realm.getDefaultInstance().use { realm ->
        realm.where<SimpleScene>().equalTo("uuid", simpleSceneUUID).findFirst()?.let { return realm.copyFromRealm(it) }
    }

    /**
     * Sorts by name and detaches every result, so an empty list comes back when the accessory has
     * no scenes.
     */
    fun getAllSimpleScenesCopy(accessoryUUID: String): List<SimpleScene> = Realm.getDefaultInstance().use { realm ->
        return realm.copyFromRealm(realm.where<SimpleScene>().equalTo("accessoryUuid", accessoryUUID).findAll().sort("name"))
    }

    fun getAllSimpleScenesRealmResult(searchString: String? = null): RealmResults<SimpleScene> = Realm.getDefaultInstance().use { realm ->
        var query = realm.where<SimpleScene>()

        if (searchString != null) {
            // Surrounding whitespace is stripped and the match is a case-insensitive substring, so
            // "  blaze " finds "Blaze".
            query = query.contains("name", searchString.trimStart().trimEnd(), Case.INSENSITIVE)
        }

        return query.findAll().sort("sceneId")
    }

    fun getAccessorySimpleScenesRealmResult(searchString: String? = null, accessoryUUID: String): RealmResults<SimpleScene> = Realm.getDefaultInstance().use { realm ->
        var query = realm.where<SimpleScene>().equalTo("accessoryUuid", accessoryUUID)

        if (searchString != null) {
            query = query.contains("name", searchString.trimStart().trimEnd(), Case.INSENSITIVE)
        }

        return query.findAll().sort("name")
    }

    /**
     * Reads the IDENTIFIER and SALT TLVs. IDENTIFIER byte 0 is the scene ID, byte 1 selects the
     * effect type, and the bytes after that are effect parameters. SALT holds the packed colour
     * palette. The result is not saved.
     */
    fun deserializeData(data: ByteArray, accessoryUUID: String): SimpleScene {
        val tlvArray = Tlv.byteArrayToTlvArray(data)
        val id = Tlv.findTlvInArrayByType(TlvType.IDENTIFIER, tlvArray).value
        val salt = Tlv.findTlvInArrayByType(TlvType.SALT, tlvArray).value

        // unsignedAt masks the byte, so an ID byte of 0xFB becomes 251 rather than -5.
        val intId = id.unsignedAt(0)

        // first throws NoSuchElementException when no EffectType matches. This also happens when
        // the identifier has fewer than two bytes, because getOrNull then yields null.
        val matchingEffectType = EffectType.values().first{ it -> it.type.toInt() == id.getOrNull(1)?.toInt() }

        val transitionTime: Int
        val delayTime: Int
        val loop: Boolean
        val brightness: Int
        val direction: Int
        val index: Int

        // Each effect reads its own parameter layout from byte 2 onwards. Values the effect does
        // not carry get fixed defaults: brightness 80, direction 0, index 100. Missing bytes read
        // as 0 through unsignedAt.
        when (matchingEffectType) {
            EffectType.FADE -> {
                transitionTime = id.unsignedAt(2)
                delayTime = id.unsignedAt(3)
                loop = id.unsignedAt(4) == 1
                brightness = 80
                direction = 0
                index = 100
            }
            EffectType.RANDOM -> {
                transitionTime = id.unsignedAt(2)
                delayTime = id.unsignedAt(3)
                loop = true
                brightness = 80
                direction = 0
                index = 100
            }
            EffectType.HIGHLIGHT -> {
                transitionTime = id.unsignedAt(2)
                delayTime = id.unsignedAt(3)
                val backgroundProbability = id.unsignedAt(4)
                loop = true
                // For HIGHLIGHT, byte 4 is stored in brightness, which later becomes the scene's
                // backgroundProbability.
                brightness = backgroundProbability
                direction = 0
                index = 100
            }
            EffectType.FLOW -> {
                transitionTime = id.unsignedAt(2)
                delayTime = id.unsignedAt(3)
                direction = id.unsignedAt(4)
                loop = id.unsignedAt(5) == 1
                brightness = 80
                index = 100
            }
            EffectType.STRIPES -> {
                transitionTime = id.unsignedAt(2)
                direction = id.unsignedAt(3)
                index = id.unsignedAt(4)
                delayTime = 1
                loop = true
                brightness = 80
            }
            else -> {
                transitionTime = 1
                delayTime = 1
                loop = true
                brightness = 80
                direction = 0
                index = 100
            }
        }

        // the first byte holds the number of colours
        val numColours = salt.unsignedAt(0)

        val colourArray = arrayListOf<Map<String, String>>()

        var paletteIndex = 1

        for (colour in 0 until numColours) {
            // Stops when fewer than three bytes remain for the next colour. A count byte that
            // claims more colours than the data holds therefore yields a shorter palette instead
            // of an error.
            if (paletteIndex + 2 >= salt.size) break

            val colourMap = mutableMapOf<String, String>()

            val firstByte = salt.unsignedAt(paletteIndex)
            val secondByte = salt.unsignedAt(paletteIndex + 1)
            val thirdByte = salt.unsignedAt(paletteIndex + 2)

            // Packs three bytes into a 24-bit value. Bits 0-6 hold brightness, bits 7-13
            // saturation, bits 14-22 hue, and bit 23 flags a repeat. Bytes 0x32 0x32 0x32 give
            // brightness 50, saturation 100 and hue 200, with no repeat.
            val hexValueProcessed: Int = (firstByte shl 16) + (secondByte shl 8) + (thirdByte shl 0)

            paletteIndex += 3

            // Get brightness
            colourMap["brightness"] = (hexValueProcessed and 0b1111111).toString()

            // Get saturation
            colourMap["saturation"] = (hexValueProcessed shr 7 and 0b1111111).toString()

            // Get colour
            colourMap["hue"] = (hexValueProcessed shr 14 and 0b111111111).toString()

            colourArray.add(colourMap)

            // Deal with repeated colours
            if (hexValueProcessed shr 23 > 0) {
                // When the repeat bit is set, the byte after the triple says how many extra copies
                // of the same colour to append. The same map instance is added each time.
                val numRepeated = salt.unsignedAt(paletteIndex)
                paletteIndex++

                for (i in 0 until numRepeated) {
                    colourArray.add(colourMap)
                }
            }
        }

        val colourPalette = Palette(colourArray)

        // The !! throws a NullPointerException when no accessory with this UUID is stored.
        val currentAccessory = AccessoryRealmFinder.findAccessoryCopyFromUUID(accessoryUUID)!!

        // IDs with no entry in the chosen table get an empty name.
        val sceneName = if (currentAccessory.isSecretLabsLightStrip) defaultSecretLabSceneNames[intId.toString()] ?: "" else defaultSceneNames[intId.toString()] ?: ""

        val scene = SimpleScene(
                id = intId,
                name = sceneName,
                waitTime = delayTime,
                transitTime = transitionTime,
                loop = loop,
                backgroundProbability = brightness,
                direction = direction,
                segment = index,
                palette = colourPalette,
                effectType = matchingEffectType,
                accessoryUuid = accessoryUUID
        )

        return scene
    }

    /**
     * Out-of-range indices return 0 instead of throwing, which is what lets short TLV values fall
     * back to zero parameters above.
     */
    private fun ByteArray.unsignedAt(index: Int): Int = if (index in indices) this[index].toInt() and 0xff else 0

    /**
     * Only scenes with a non-null sceneId are counted. The check is scoped to one accessory, so
     * the same name may exist on another accessory.
     */
    fun isNameUnique(name: String, accessoryUUID: String): Boolean = Realm.getDefaultInstance().use { realm ->
        val simpleSceneResults = realm.where<SimpleScene>().equalTo("name", name).equalTo("accessoryUuid", accessoryUUID).isNotNull("sceneId").findAll()

        return simpleSceneResults == null || simpleSceneResults.isEmpty()
    }

    fun deleteSimpleScene(uuid: String?) {
        Realm.getDefaultInstance().use { realm ->
            realm.executeTransaction { bgRealm ->
                val scene = bgRealm.where<SimpleScene>().equalTo("uuid", uuid).findFirst()

                // The palette is deleted only when numUsesOfPalette reports exactly one use. This
                // check happens before the scene itself is removed later in the transaction.
                scene?.palette?.let { palette ->
                    if (PaletteDAO.numUsesOfPalette(realm, palette) == 1) {
                        scene.palette?.deleteFromRealm()
                    }
                }

                scene?.deleteFromRealm()
            }
        }
    }

    /**
     * Removes scenes for every accessory, but leaves their palettes in place.
     */
    fun deleteAllSimpleScene() {
        Realm.getDefaultInstance().use { realm ->
            realm.executeTransaction { bgRealm ->
                bgRealm.where<SimpleScene>().findAll()?.forEach { it.deleteFromRealm() }
            }
        }
    }

    suspend fun toggleFav(uuid: String?) {
        Realm.getDefaultInstance().use { realm ->
            realm.executeTransactionCoroutine { bgRealm ->
                bgRealm.where<SimpleScene>().equalTo("uuid", uuid).findFirst()?.let { scene ->
                    scene.isFavorite = !scene.isFavorite
                }
            }
        }
    }

    /**
     * Returns the smallest positive ID not yet used by this accessory by walking IDs in ascending
     * order. For IDs 1, 2, 4 it counts 1 and 2, stops at 4 because 4 > 3, and returns 3. With no
     * scenes it returns 1. A null sceneId throws at the !!.
     */
    fun nextAvailableId(accessoryUUID: String?): Int {
        var expectedId = 1
        Realm.getDefaultInstance().use { realm ->
            val scenes = realm.where<SimpleScene>().equalTo("accessoryUuid", accessoryUUID).findAll().sort("sceneId")
            for (scene in scenes) {
                val sceneId = scene.sceneId!!
                if (sceneId > expectedId) break
                expectedId++
            }
        }
        return expectedId
    }

    fun renameAndSave(uuid: String, name: String) {
        Realm.getDefaultInstance().use { realm ->
            realm.executeTransaction { bgRealm ->
                bgRealm.where<SimpleScene>().equalTo("uuid", uuid).findFirst()?.let { item ->
                    item.name = name
                }
            }
        }
    }

    fun saveNewScene(scene: SimpleScene) {
        Realm.getDefaultInstance().use { realm ->
            realm.executeTransaction { bgRealm ->
                JalnerelLog.d(TAG, "Saving scene ${scene.sceneId} to realm")
                bgRealm.copyToRealmOrUpdate(scene)
                // The palette takes the scene's name before the use count decides whether it is
                // written.
                scene.palette?.also { palette ->
                    palette.name = scene.name
                }
                // only store the palette when no scene uses it yet
                if (PaletteDAO.numUsesOfPalette(realm, scene.palette) == 0) {
                    bgRealm.copyToRealmOrUpdate(scene.palette)
                }
            }
        }
    }

    /**
     * Finds the action set in the accessory's home, or the current home, that is not deleted and
     * has the scene's name, or creates one. It then rebuilds the set's action list and upserts it.
     */
    private fun updateSceneForAnimation(realm: Realm, brightness: Int, scene: SimpleScene, aurora: Accessory, currentHome: Home) {
        val actions = RealmList<Action>()

        // Wraps a value into a new Action bound to the given characteristic. A scene, a Boolean or
        // an Int sets the matching field. Values of other types leave every value field unset, but
        // the action is still added.
        val createAction: (value: Any, actionSet: ActionSet, characteristic: Characteristic?) -> Unit = { value, actionSet, characteristic ->
            val action: Action = Action()
            action.characteristic = characteristic

            when (value) {
                is SimpleScene -> {
                    action.simpleScene = value
                }

                is Boolean -> {
                    action.booleanValue = value
                }

                is Int -> {
                    action.longValue = value.toLong()
                }
            }

            actions.add(action)
        }

        var aurorasInActions = false

        val actionSet = realm.where<ActionSet>()
                .equalTo("home.uuid", aurora.home?.uuid ?: currentHome.uuid)
                .equalTo("deleted", false)
                .equalTo("name", scene.name)
                .findFirst() ?: ActionSet(scene.name ?: "").apply { home = aurora.home ?: currentHome }

        // Each valid existing action is copied into the new list only when the set holds at least
        // one accessory whose device ID differs from this one's.
        actionSet.actions?.forEach {
            if (it.isValid()) {
                aurorasInActions = false

                actionSet.getAccessories().forEach { accessory ->
                    if (accessory.getDeviceID() != aurora.getDeviceID()) {
                        aurorasInActions = true
                    }
                }

                if (aurorasInActions) {
                    actions.add(it.copy())
                }
            }
        }

        // After the kept actions, three new ones are appended for this accessory: the brightness
        // value, true, and the scene itself, each bound to the characteristic looked up by these
        // service and characteristic IDs.
        createAction(brightness, actionSet, aurora.getCharacteristic("43", "8"))
        createAction(true, actionSet, aurora.getCharacteristic("43", "25"))
        createAction(scene, actionSet, aurora.getCharacteristic("A18E6901-CFA1-4D37-A10F-0071CEEEEEBD", "A18E6902-CFA1-4D37-A10F-0071CEEEEEBD"))

        actionSet.actions = actions

        realm.copyToRealmOrUpdate(actionSet)
    }

    /**
     * Keeps the local store in step with the device. Any scene of this accessory whose ID, as a
     * decimal string, is missing from accessory_scene_ids is deleted. IDs on the device with no
     * local scene are left alone.
     */
    fun matchDeviceScenes(accessory_scene_ids: List<String>, accessoryUUID: String?) {
        Realm.getDefaultInstance().use { realm ->
            realm.executeTransaction { bgRealm ->
                val simpleScenes: RealmResults<SimpleScene> = bgRealm.where<SimpleScene>().equalTo("accessoryUuid", accessoryUUID).findAll()
                val scene_ids: List<Int> = simpleScenes.map { it.sceneId!! }

                for (id in scene_ids) {
                    if (!accessory_scene_ids.contains(id.toString())) {
                        JalnerelLog.d(TAG, "Deleting $id from realm")
                        bgRealm.where<SimpleScene>().equalTo("accessoryUuid", accessoryUUID).equalTo("sceneId", id).findFirst()?.deleteFromRealm()
                    }
                }
            }
        }
    }

    /**
     * Builds and saves a scene from an Animation. The ID comes from nextAvailableId before saving,
     * so two conversions running at the same time could pick the same ID.
     */
    fun convertAnimationToSimpleScene(accessoryUUID: String, animation: Animation): SimpleScene {
        val id = nextAvailableId(accessoryUUID)
        val name = animation.name

        val pluginSettings = animation.pluginSettings
        val pluginOptionNames = pluginSettings?.toList()?.map { it.name }

        // Order matters. An animation that has delayTime, transTime and loop becomes FADE even if
        // it also has backgroundProbability. Every other case, including a null plugin settings
        // list, ends as RANDOM.
        val effectType = when {
            pluginOptionNames?.containsAll(listOf("delayTime","transTime","loop")) == true -> {
                EffectType.FADE
            }
            pluginOptionNames?.containsAll(listOf("delayTime","transTime","backgroundProbability")) == true -> {
                EffectType.HIGHLIGHT
            }
            pluginOptionNames?.containsAll(listOf("delayTime","transTime")) == true -> {
                EffectType.RANDOM
            }
            else -> EffectType.RANDOM
        }

        // Missing settings fall back to a delay of 0, a transition of 30 and a direction of 0.
        // loop is true unless the setting is present and explicitly false.
        val delayTime = animation.getPluginSettingForOptionName("delayTime")?.intValue ?: 0
        val transitionTime = animation.getPluginSettingForOptionName("transTime")?.intValue ?: 30

        val loop = animation.getPluginSettingForOptionName("loop")?.boolValue != false
        val direction = animation.getPluginSettingForOptionName("direction")?.intValue ?: 0

        // Throws when the animation has no palette.
        val paletteBeforeCheck = animation.palette!!

        // Palettes with more than seven colours are replaced by essentialsSupportPalette(). Those
        // with seven or fewer are used as they are.
        val paletteToUse = when (paletteBeforeCheck.coloursArray.size > 7) {
            true -> paletteBeforeCheck.essentialsSupportPalette()
            false -> paletteBeforeCheck
        }

        val scene = SimpleScene(
            id = id,
            name = name,
            waitTime = delayTime,
            transitTime = transitionTime,
            loop = loop,
            backgroundProbability = 80,
            direction = direction,
            segment = 100,
            palette = paletteToUse,
            effectType = effectType,
            accessoryUuid = accessoryUUID
        )

        saveNewScene(scene)

        return scene
    }

    /**
     * IDs 250 through 254 count as defaults, because the two tables together cover that range.
     */
    fun simpleSceneIsDefault(sceneID: Int): Boolean = defaultSceneNames.keys.contains(sceneID.toString()) || defaultSecretLabSceneNames.keys.contains(sceneID.toString())

    fun simpleSceneIsSecretLabsDefault(sceneID: Int): Boolean = defaultSecretLabSceneNames.keys.contains(sceneID.toString())

    /**
     * A null ID becomes the string "null", which is not a key, so the result is false.
     */
    fun simpleSceneIsCustomSecretLabsDefault(sceneID: Int?, sceneName: String?): Boolean = customSecretLabSceneNames.keys.contains(sceneID.toString()) && customSecretLabSceneNames[sceneID.toString()] == sceneName

    /**
     * Like the custom check, but against teamSecretLabSceneNames: both the ID key and the exact
     * name must match.
     */
    fun simpleSceneIsTeamSecretLabsDefault(sceneID: Int?, sceneName: String?): Boolean = teamSecretLabSceneNames.keys.contains(sceneID.toString()) && teamSecretLabSceneNames[sceneID.toString()] == sceneName
}
