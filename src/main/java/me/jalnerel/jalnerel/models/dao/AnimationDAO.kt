/*
 * Stores, queries and maintains animation records in the Realm database, keyed by a uuid built
 * from an accessory (or playlist) uuid and the animation name. A device's JSON list flows through
 * parseAnimationString, then addLocalAnimation, then updateAnimationFromJson, which upserts each
 * Animation and rebuilds a same-named scene (ActionSet) through updateSceneForAnimation. Stored
 * animations missing from that list are then removed with deleteLocalAnimation. Delete and rename
 * first send a command through WriteCommands and change Realm only in its success callback. Read
 * helpers either take a caller-owned Realm and return live results, or open the default Realm
 * themselves and return detached copies that outlive the closed instance.
 */
package me.jalnerel.jalnerel.models.dao

import android.util.Log
import io.realm.Case
import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmResults
import kotlin.io.use
import me.jalnerel.jalnerel.Helpers
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.executeTransactionCoroutine
import me.jalnerel.jalnerel.homekitclient.networking.WriteCommands
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.Action
import me.jalnerel.jalnerel.models.ActionSet
import me.jalnerel.jalnerel.models.Animation
import me.jalnerel.jalnerel.models.Characteristic
import me.jalnerel.jalnerel.models.Effect
import me.jalnerel.jalnerel.models.Plugin
import me.jalnerel.jalnerel.models.helpers.CharacteristicHelper
import org.json.JSONException
import org.json.JSONObject

/**
 * Stateless singleton: each method either works on a Realm passed in by the caller or opens and
 * closes the default instance itself with use.
 */
object AnimationDAO {
        /**
         * Log tag for every JalnerelLog and Log call in this object.
         */
        const val TAG = "ANIMATION"

        /**
         * Looks up by the composite uuid "<accessory uuid>-<name>"; e.g. accessory uuid "A1" and
         * name "Forest" match the row with uuid "A1-Forest". The result is a live object tied to
         * the passed Realm, so it is only usable while that Realm stays open.
         */
        fun animationForName(name: String, aurora: Accessory, realm: Realm): Animation? {
            return realm.where(Animation::class.java).equalTo("uuid", "${aurora.uuid}-$name").findFirst()
        }

        /**
         * Same key as animationForName, but the hit is copied out with copyFromRealm before use
         * closes the instance, so the returned object is unmanaged and edits to it are not stored
         * until written back in a transaction.
         */
        fun getAnimationCopyFromName(name: String, aurora: Accessory): Animation? {
            Realm.getDefaultInstance().use { realm ->
                return realm.where(Animation::class.java)
                        .equalTo("uuid", "${aurora.uuid}-$name")
                        .findFirst()
                        ?.let { realm.copyFromRealm(it) }
            }
        }

        /**
         * Key is "<playlistID>-<name>"; a null playlistID is turned into the text "null" by the
         * string template, so it only matches a uuid built the same way.
         */
        fun getAnimationCopyFromPlaylist(name: String, playlistID: String?): Animation? {
            Realm.getDefaultInstance().use { realm ->
                return realm.where(Animation::class.java)
                        .equalTo("uuid", "$playlistID-$name")
                        .findFirst()
                        ?.let { realm.copyFromRealm(it) }
            }
        }

        /**
         * Detached copy of the row with exactly this uuid, or null when no row matches.
         */
        fun getAnimationCopyFromUUID(uuid: String?): Animation? {
            Realm.getDefaultInstance().use { realm ->
                return realm.where(Animation::class.java)
                        .equalTo("uuid", uuid)
                        .findFirst()
                        ?.let { realm.copyFromRealm(it) }
            }
        }

        /**
         * Suspends until the transaction run by executeTransactionCoroutine finishes; an unknown
         * uuid leaves the database unchanged.
         */
        suspend fun toggleAnimationFav(uuid: String?) {
            Realm.getDefaultInstance().use {
                it.executeTransactionCoroutine { realm ->
                    realm.where(Animation::class.java).equalTo("uuid", uuid).findFirst()?.let { animation ->
                        animation.isFav = !animation.isFav
                        // Order is reset to 0 whether the animation becomes a favourite or stops
                        // being one.
                        animation.order = 0
                    }
                }
            }
        }

        /**
         * Links animations that carry a pluginUuid but no plugin object to the Plugin row with
         * that uuid, and marks them interactive when the plugin lists the GAME feature. The work
         * runs in an asynchronous transaction, so the changes are not yet visible when this method
         * returns.
         */
        fun updateInteractiveFilter() {
            Realm.getDefaultInstance().use { realm ->
                realm.executeTransactionAsync { asyncRealm ->
                    asyncRealm.where(Animation::class.java)
                            .beginGroup()
                            .isNotNull("pluginUuid")
                            .or()
                            .isNotEmpty("pluginUuid")
                            .endGroup()
                            .isNull("plugin")
                            .findAll()
                            .forEach { animation ->
                                animation.pluginUuid?.let {
                                    val plugin = asyncRealm.where(Plugin::class.java).equalTo("uuid", it).findFirst()
                                    // Animations whose plugin row does not exist yet stay unlinked
                                    // and match the query again on a later call.
                                    if (plugin != null) {
                                        animation.plugin = plugin
                                        plugin.features?.let { features ->
                                            if (features.contains(Effect.EffectFeature.GAME.toString())) {
                                                // This method only ever sets the flag to true; a
                                                // plugin without GAME leaves the current value as it
                                                // is.
                                                animation.setIsInteractive(true)
                                            }
                                        }
                                    }
                                }
                            }
                }
            }
        }

        /**
         * True when no row for this accessory already uses the name. equalTo compares
         * case-sensitively here, so "Forest" and "forest" count as different names.
         */
        fun nameIsUnique(currentAuroraUUID: String, name: String): Boolean {
            Realm.getDefaultInstance().use { realm ->
                val found = realm.where(Animation::class.java).equalTo("accessoryUuid", currentAuroraUUID).equalTo("name", name).findAll()
                return found.size == 0
            }
        }

        /**
         * Must run inside a write transaction on realm, because updateAnimationFromJson writes. It
         * returns the uuid of the Animation built from the JSON even when nothing was written,
         * which lets parseAnimationString keep that row during cleanup.
         */
        internal fun addLocalAnimation(realm: Realm, animationDictionary: JSONObject, accessoryUUID: String): String? {

            JalnerelLog.d(TAG, "Added animation: $animationDictionary for $accessoryUUID")

            val animation = updateAnimationFromJson(realm, animationDictionary, accessoryUUID)
            return animation.uuid
        }

        /**
         * Builds an unmanaged Animation from the JSON and compares it with the stored row of the
         * same accessory and name. Only when isSameAs reports a difference is the row upserted and
         * its scene rebuilt at brightness 100; otherwise nothing is written. The unmanaged
         * instance is returned either way.
         */
        private fun updateAnimationFromJson(realm: Realm, animationDictionary: JSONObject, auroraUUID: String): Animation {
            val animation = Animation(animationDictionary, auroraUUID)

            // The existing row is found by accessory uuid and name rather than by uuid.
            val originalAnimation = realm.where(Animation::class.java)
                    .equalTo("accessoryUuid", auroraUUID)
                    .equalTo("name", animation.name)
                    .findFirst()

            if (!animation.isSameAs(originalAnimation)) {
                // Only a non-deleted accessory gets its scene rebuilt; for a deleted or missing
                // accessory the animation is still saved below, but without a scene.
                val aurora = realm.where(Accessory::class.java)
                        .equalTo("uuid", auroraUUID)
                        .equalTo("deleted", false)
                        .findFirst()

                // A missing palette is filled with the default custom palette before the upsert,
                // so the stored row is saved with that palette instead of none.
                if (animation.palette == null) {
                    animation.palette = PaletteDAO.getDefaultCustomPalette(realm)
                }

                // copyToRealmOrUpdate overwrites the row with the same primary key; the local
                // animation variable stays the unmanaged instance.
                realm.copyToRealmOrUpdate(animation)
                aurora?.let { accessory ->
                    animation.name?.let {
                        // A new or changed animation gets its scene reset to brightness 100, with
                        // power on and this animation as the active scene.
                        updateSceneForAnimation(realm, 100, it, accessory)
                    }
                }
            } else {
                JalnerelLog.d(TAG, "Animation same as before nothing changed.")
            }

            return animation
        }

        /**
         * Requires an open write transaction and a non-null name, since the !! throws otherwise.
         * Nothing is deleted when the object is no longer valid, e.g. when it was already removed.
         */
        internal fun deleteLocalAnimation(animation: Animation, auroraUUID: String, realm: Realm) {
            val animationName = animation.name!!
            JalnerelLog.d(TAG, "Deleting animation:$animationName")
            if (animation.isValid) {
                //Find and delete any actions related to the scene and the given accessory
                val matchingActionSet: ActionSet? = realm.where(ActionSet::class.java).equalTo("deleted", false).equalTo("name", animation.name).findFirst()

                //Remove the animation
                animation.deleteFromRealm()

                // Matching actions are gathered into a separate list first, so that deleting them
                // does not change matchingActionSet.actions while it is being walked.
                val actions = RealmList<Action>()

                matchingActionSet?.actions?.forEach { action ->
                    val characteristicAccessory = CharacteristicHelper.getAccessoryForCharacteristic(realm, action.characteristic)

                    // Only actions whose characteristic belongs to this accessory are removed;
                    // actions of other devices in the same scene remain.
                    if (characteristicAccessory != null && characteristicAccessory.uuid == auroraUUID) {
                        actions.add(action)
                    }
                }

                actions.forEach { action ->
                    action.deleteFromRealm()
                }

                // The set is soft-deleted through setDeleted only when no actions are left, e.g. a
                // scene that held only this accessory's actions.
                if (matchingActionSet != null && matchingActionSet.isValid && (matchingActionSet.actions == null || matchingActionSet.actions?.isEmpty() == true)) {
                    matchingActionSet.setDeleted(true, true)
                }
            }
        }

        /**
         * Rebuilds the scene named after the animation in the accessory's home. It reuses the
         * non-deleted ActionSet with that name or creates one, and keeps its existing actions only
         * when the scene also involves another device. It then appends brightness, power-on and
         * active-scene actions for this accessory. Must run inside a write transaction.
         */
        internal fun updateSceneForAnimation(realm: Realm, brightness: Int, animationName: String, aurora: Accessory) {
            val scene = realm.where(ActionSet::class.java).equalTo("home.uuid", aurora.home?.uuid).equalTo("deleted", false).equalTo("name", animationName).findFirst()

            val actions = RealmList<Action>()
            // A new set is created with the accessory's home, so the home-scoped lookup above
            // finds it on the next call; it stays unmanaged until the upsert at the end.
            val matchingActionSet = scene ?: ActionSet(animationName).apply {
                home = aurora.home
            }

            // The other-device check does not depend on the action being visited, so either every
            // valid action of a reused scene is kept or none is; invalid actions are always
            // dropped.
            matchingActionSet.actions?.forEach { action ->
                if (action.isValid) {
                    // Keep existing actions when the scene also contains other devices
                    var otherThanAurora = matchingActionSet.getAccessories().any { it.getDeviceID() != aurora.getDeviceID() }

                    if (otherThanAurora) {
                        actions.add(action)
                    }
                }
            }


            // Local helper: each action is persisted through ActionDAO.saveActionToRealm, and the
            // object that call returns is the one added to the list. A null characteristic, e.g.
            // when the accessory lacks that service, is passed through as is.
            fun addAction(value: Any, actionSet: ActionSet, characteristic: Characteristic?) {
                val action = Action().apply {
                    this.characteristic = characteristic
                    this.value = value
                    this.actionSet = actionSet
                }

                val newAction = ActionDAO.saveActionToRealm(action, aurora, actionSet, realm)
                actions.add(newAction)
            }

            // Brightness
            var characteristic = aurora.getCharacteristic("43", "8")
            // brightness is whatever the caller passes: 100 from the JSON sync path, the caller's
            // value from saveAnimation.
            addAction(brightness, matchingActionSet, characteristic)

            // Power on
            characteristic = aurora.getCharacteristic("43", "25")
            addAction(true, matchingActionSet, characteristic)

            // Active scene
            characteristic = aurora.getCharacteristic("A18E6901-CFA1-4D37-A10F-0071CEEEEEBD", "A18E6902-CFA1-4D37-A10F-0071CEEEEEBD")
            // The animation name itself is stored as the value of this action.
            addAction(animationName, matchingActionSet, characteristic)

            // Replacing the list removes from the set every action that was not kept above.
            matchingActionSet.actions = actions

            // Persists a newly created set, or writes the reused one back, with the new action
            // list.
            realm.copyToRealmOrUpdate(matchingActionSet)
        }

        /**
         * Parses a device's animation list and syncs Realm with it in a background transaction.
         * Each entry is upserted, then every stored animation of the accessory whose uuid was not
         * produced by this list is deleted, together with its actions for this accessory. The
         * method returns immediately, and the outcome is only logged.
         */
        fun parseAnimationString(animationJsonString: String, accessoryUUID: String) {

            Realm.getDefaultInstance().use { realm ->
                realm.executeTransactionAsync({ asyncRealm ->

                    // Store every animation from the JSON list for the accessory.
                    try {
                        JalnerelLog.d(TAG, "### Animation JSON String: $animationJsonString")
                        val animationDictionary = JSONObject(animationJsonString)

                        val addedSceneIds = mutableListOf<String>()

                        // getJSONArray throws JSONException when the "animations" key is missing.
                        // That exception is caught below, so the loop and the cleanup stop, while
                        // animations already added in the loop are still committed.
                        for (i in 0 until animationDictionary.getJSONArray("animations").length()) {
                            val animationDict = animationDictionary.getJSONArray("animations").getJSONObject(i)
                            // A null uuid is not recorded, so that animation counts as unlisted in
                            // the cleanup below.
                            addLocalAnimation(asyncRealm, animationDict, accessoryUUID)?.let {
                                addedSceneIds.add(it)
                            }
                        }

                        updateInteractiveFilter()

                        //Make sure any animations that weren't listed were deleted.
                        asyncRealm.where(Animation::class.java).equalTo("accessoryUuid", accessoryUUID).findAll().forEach { auroraAnimation ->

                            if (!addedSceneIds.contains(auroraAnimation.uuid)) {
                                deleteLocalAnimation(auroraAnimation, accessoryUUID, asyncRealm)
                            }
                        }
                    } catch (e: JSONException) {
                        // Parse errors are logged here with android Log; the error callback below
                        // only receives exceptions that escape the transaction.
                        Log.e(TAG, "Error getting json for animations: " + e.message, e)
                    }
                }, {
                    JalnerelLog.d(TAG, "### Animation JSON String: Good")
                }, { error ->
                    JalnerelLog.e(TAG, "Error parsing animations: $error")
                }
                )
            }
        }

        /**
         * Saves an animation for an accessory in a background transaction: the uuid fields are
         * rebuilt from the accessory uuid, the row is upserted and its scene is rebuilt at the
         * given brightness. If no accessory has auroraUUID, nothing is written, yet the
         * transaction still succeeds and callback still runs.
         */
        public fun saveAnimation(brightness: Int, animation: Animation, auroraUUID: String, callback: (() -> Unit)?) {
            JalnerelLog.d(TAG, "SAVING=======================")
            JalnerelLog.d(TAG, "Animation Data: ${animation.animationData}")
            JalnerelLog.d(TAG, "Animation type: ${animation.getAnimationType()}")
            JalnerelLog.d(TAG, "Direction: ${animation.direction}")
            JalnerelLog.d(TAG, "DelayTime: ${animation.maxDelayTime}")
            JalnerelLog.d(TAG, "transit time: ${animation.maxTransitTime}")
            JalnerelLog.d(TAG, "window size: ${animation.windowSize}")
            JalnerelLog.d(TAG, "SAVING=======================")

            Realm.getDefaultInstance().use { realm ->
                realm.executeTransactionAsync({ asyncRealm ->
                    val aurora = asyncRealm.where(Accessory::class.java).equalTo("uuid", auroraUUID).findFirst()
                    if (aurora != null) {
                        // setUuidAndAccessoryUuid is called on the caller's own instance, so the
                        // caller's object is changed as well as the stored row.
                        aurora.uuid?.let { animation.setUuidAndAccessoryUuid(it) }
                        asyncRealm.copyToRealmOrUpdate(animation)

                        animation.name?.let {
                            updateSceneForAnimation(asyncRealm, brightness, it, aurora)
                        }
                    }
                }, {
                    callback?.invoke()
                }, { error ->
                    JalnerelLog.e(TAG, "Error saving animation: $error")
                }
                )
            }
        }

        /**
         * Asks the device to delete the animation first and removes local data only in the success
         * callback. When aurora or writeController is null, neither callback nor failure is
         * invoked.
         */
        fun deleteAnimation(animation: Animation,
                            aurora: Accessory?,
                            writeController: WriteCommands?,
                            callback: (() -> Unit)?,
                            failure: (() -> Unit)?) {

            JalnerelLog.d(TAG, "Deleting=======================")
            JalnerelLog.d(TAG, "Animation name: ${animation.name}")
            JalnerelLog.d(TAG, "Deleting=======================")

            // Read on the calling thread so the background transaction only needs the plain
            // string.
            val auroraUuid = aurora?.uuid

            if (aurora != null && writeController != null) {
                writeController.writeDeleteAnimation(aurora, animation, {

                    Realm.getDefaultInstance().use { realm ->
                        val animationUUID = animation.uuid

                        realm.executeTransactionAsync { asyncRealm ->
                            asyncRealm.where(Animation::class.java)
                                    .equalTo("uuid", animationUUID)
                                    .findFirst()?.let {
                                        // Related action sets are collected from the managed
                                        // animation before anything is deleted, because a deleted
                                        // object can no longer be read.
                                        val actionSets = ActionSetDAO.getActionSetFromAnimation(it)
                                        val plugin = asyncRealm.where(Plugin::class.java)
                                                .equalTo("uuid", it.pluginUuid).findFirst()
                                        var deletePlugin = false

                                        // A plugin is removed only if it is not default, has a
                                        // non-empty uuid, and no other animation points at it;
                                        // e.g. when two animations share plugin P, deleting one
                                        // keeps P.
                                        plugin?.uuid?.let { uuid ->
                                            if (plugin != null && !plugin.isDefault && uuid.isNotEmpty()) {
                                                var foundOtherAnimationForPlugin = false
                                                asyncRealm.where(Animation::class.java)
                                                        .findAll()
                                                        .forEach { otherAnimation ->
                                                            if (otherAnimation.uuid != null && otherAnimation.uuid != animationUUID && otherAnimation.pluginUuid != null
                                                                    && otherAnimation.pluginUuid == plugin.uuid) {
                                                                foundOtherAnimationForPlugin = true
                                                            }
                                                        }

                                                deletePlugin = !foundOtherAnimationForPlugin
                                            }
                                        }

                                        // Plugin settings and the palette are removed while the
                                        // animation is still valid to navigate.
                                        it.pluginSettings?.deleteAllFromRealm()
                                        it.palette?.deleteWithinTransaction()

                                        // Each related set is fetched again by uuid in this Realm
                                        // and has this accessory removed; an empty string is
                                        // passed when the accessory had no uuid.
                                        actionSets?.forEach { actionSet ->
                                            asyncRealm.where(ActionSet::class.java).equalTo("uuid", actionSet.uuid).findFirst()?.deleteAccessory(auroraUuid ?: "")
                                        }

                                        if (plugin != null && deletePlugin) plugin.deleteFromRealm()

                                        auroraUuid?.let { accessoryUuid ->
                                            it.name?.let { name ->
                                                ActionSetDAO.deleteAnimationFromActionSets(name, accessoryUuid)
                                            }
                                        }

                                        // The animation row itself is deleted last, after
                                        // everything read from it.
                                        it.deleteFromRealm()
                                    }
                        }
                    }
                    callback?.invoke()
                }, {
                    // Failure path: logs, shows the device-not-reachable toast, then calls
                    // failure; local data is left as it was.
                    JalnerelLog.d(TAG, "Animation ic_delete failed")
                    Helpers.sendDeviceNotReachableToast()
                    failure?.invoke()
                })
            }
        }

        /**
         * Renames on the device first, then in its success callback updates local data. Default
         * scenes holding the old name are merged into a same-named default scene, renamed, or
         * split, and actions whose stringValue is the old name are rewritten. The animation row is
         * then replaced by a copy under the new name.
         */
        public fun renameAnimation(animation: Animation,
                                   newName: String,
                                   aurora: Accessory?,
                                   writeController: WriteCommands?,
                                   callback: (() -> Unit)?,
                                   failure: (() -> Unit)?) {
            JalnerelLog.d(TAG, "Renaming=======================")
            JalnerelLog.d(TAG, "Animation name: ${animation.name}")
            JalnerelLog.d(TAG, "New name: $newName")
            JalnerelLog.d(TAG, "Renaming=======================")

            if (writeController != null && aurora != null) {
            writeController.writeRenameAnimation(aurora, animation, newName, {
                JalnerelLog.d(TAG, "Controller renamed animation")
                Realm.getDefaultInstance().use { realm ->
                    val isFav = animation.isFav
                    val animationType = animation.getAnimationType()
                    val oldName = animation.name
                    // Without a pairing id, no local data changes, but callback is still invoked,
                    // since it sits outside the use block.
                    val accessoryPairingId = aurora.accessoryPairingId ?: return@use
                    val homeID = aurora.home?.uuid
                    val animationCopy: Animation = if (animation.isManaged) realm.copyFromRealm(animation) else animation

                    realm.executeTransactionAsync { r ->
                        val matchingDefaultSets = r.where(ActionSet::class.java)
                                .equalTo("actions.stringValue", oldName)
                                .equalTo("deleted", false)
                                .findAll()

                        // Matching on the characteristic uuid containing the pairing id limits the
                        // rewrite to this accessory's actions.
                        val animationNameActions = r.where(Action::class.java)
                                .beginGroup()
                                .contains("characteristic.uuid", accessoryPairingId)
                                .equalTo("stringValue", oldName)
                                .endGroup()
                                .findAll()

                        // Only default action sets are restructured; other scenes are affected
                        // only through the stringValue rewrite further down.
                        matchingDefaultSets.forEach { actionSet ->
                            if (actionSet!=null && actionSet.isDefaultActionSet()) {
                                //look for actionSet with auroraUUID in actions
                                val oldActions = actionSet.actions!!.where().contains("characteristic.uuid", accessoryPairingId).findAll()
                                if (oldActions.isNotEmpty()) {
                                    // oldActions are the actions for the device in the default scene
                                    var addedToExisting = false

                                    //look for a different scene with the same name
                                    val possibleExistingSets = r.where(ActionSet::class.java)
                                            .equalTo("name", newName)
                                            .equalTo("home.uuid", homeID)
                                            .equalTo("deleted", false)
                                            .findAll()

                                    // Every default set already named newName in the same home
                                    // receives this accessory's actions, and those actions are
                                    // then removed from the old set.
                                    possibleExistingSets.forEach { setCandidate ->
                                        if (setCandidate.isDefaultActionSet()) {
                                            setCandidate.actions?.addAll(oldActions)
                                            oldActions.forEach { oldAction ->
                                                actionSet.actions?.remove(oldAction)
                                            }

                                            addedToExisting = true
                                        }
                                    }

                                    // With no existing target, e.g. 3 of 3 actions belonging to
                                    // the device renames the set, while 3 of 5 moves those 3
                                    // actions into a new set named newName.
                                    if (!addedToExisting) {
                                        //change name of scene in place
                                        if (oldActions.size==actionSet.actions!!.size) {
                                            //If all actions of this set are from the device
                                            //rename this actionSet
                                            actionSet.name = newName
                                        } else {
                                            //move the device's actions into a new action set
                                            val newActionSet = ActionSet(newName).apply {
                                                home = aurora.home
                                            }

                                            val list = RealmList<Action>()
                                            list.addAll(oldActions)
                                            newActionSet.actions = list
                                            r.copyToRealmOrUpdate(newActionSet)

                                            oldActions.forEach { oldAction ->
                                                actionSet.actions!!.remove(oldAction)
                                            }
                                        }
                                    }

                                    // An emptied old set is soft-deleted; otherwise it is written
                                    // back with copyToRealmOrUpdate.
                                    if (actionSet.actions?.size==0) {
                                        actionSet.setDeleted(true, true)
                                    } else {
                                        r.copyToRealmOrUpdate(actionSet)
                                    }
                                }
                            }
                        }

                        // Rewrites the stored name in each matching action, including those just
                        // moved, so their value holds the new name.
                        animationNameActions.forEach { action ->
                            action?.let {
                                it.stringValue = newName
                                r.copyToRealmOrUpdate(it)
                            }
                        }

                        // The new Animation is built from the detached copy under newName, with
                        // the favourite flag and animation type applied again, then upserted; the
                        // old row is then looked up by the copy's uuid and deleted.
                        val renamedAnimation = Animation(newName, animationCopy).apply {
                            this.isFav = isFav
                            this.setAnimationType(animationType)
                        }
                        r.copyToRealmOrUpdate(renamedAnimation)

                        val animationToDelete = r.where(Animation::class.java).equalTo("uuid", animationCopy.uuid).findFirst()
                        animationToDelete?.deleteFromRealm()
                    }
                }
                callback?.invoke()
            }, {
                failure?.invoke()
            })
            }
        }

        /**
         * Returns non-interactive animations of the given plugin type that every listed accessory
         * has by name. It starts from one copy per distinct name and keeps a name only if each
         * accessory has a matching row, e.g. A with x and y and B with y gives only y. An empty
         * accessory list returns every distinct name.
         */
        @JvmStatic
        fun getAnimationsForAccessories(accessories: List<Accessory>, pluginType: String): List<Animation> {
            Realm.getDefaultInstance().use { realm ->
                var animations: List<Animation> = realm.copyFromRealm(
                        realm.where(Animation::class.java)
                                .equalTo("pluginType", pluginType)
                                .equalTo("isInteractive", false)
                                .distinct("name")
                                .findAll()
                )

                // Each pass narrows the list further, running one query per remaining animation
                // for each accessory.
                accessories.forEach { aurora ->
                    animations = animations
                            .filter { animation ->
                                realm.where(Animation::class.java)
                                        .equalTo("pluginType", pluginType)
                                        .equalTo("accessoryUuid", aurora.uuid)
                                        .equalTo("name", animation.name)
                                        .equalTo("isInteractive", false)
                                        .findFirst() != null
                            }
                }

                return animations
            }
        }

        /**
         * Same intersection by name as getAnimationsForAccessories, limited to interactive
         * animations of any plugin type.
         */
        @JvmStatic
        fun getInteractiveAnimationsForAccessories(accessories: List<Accessory>): List<Animation> {
            Realm.getDefaultInstance().use { realm ->
                var animations: List<Animation> = realm.copyFromRealm(
                        realm.where(Animation::class.java)
                                .equalTo("isInteractive", true)
                                .distinct("name")
                                .findAll()
                )

                accessories.forEach { aurora ->
                    animations = animations
                            .filter { animation ->
                                realm.where(Animation::class.java)
                                        .equalTo("accessoryUuid", aurora.uuid)
                                        .equalTo("name", animation.name)
                                        .equalTo("isInteractive", true)
                                        .findFirst() != null
                            }
                }

                return animations
            }
        }

        /**
         * Throws NullPointerException for a null accessory and IllegalArgumentException when it is
         * not a light panel; otherwise returns detached copies filtered by plugin type.
         */
        @JvmStatic
        fun getAnimationsCopyForDevice(accessory: Accessory?, pluginType: Animation.PluginType): List<Animation> {
            if (accessory == null) {
                throw NullPointerException("Accessory is null.")
            }
            Realm.getDefaultInstance().use { realm ->
                if (accessory.isLightPanel) {
                    return when (pluginType) {
                        // COLOR includes non-interactive color-plugin rows plus any row whose
                        // animationType is one of the listed types. Each alternative repeats the
                        // accessory filter, because or() splits the query into separate AND-ed
                        // clauses.
                        Animation.PluginType.COLOR ->
                            realm.copyFromRealm(
                                    realm.where(Animation::class.java)
                                            .equalTo("accessoryUuid", accessory.uuid)
                                            .equalTo("pluginType", "color").equalTo("isInteractive", false).or()
                                            .equalTo("accessoryUuid", accessory.uuid).equalTo("animationType", "static").or()
                                            .equalTo("accessoryUuid", accessory.uuid).equalTo("animationType", "custom").or()
                                            .equalTo("accessoryUuid", accessory.uuid).equalTo("animationType", "explode").or()
                                            .equalTo("accessoryUuid", accessory.uuid).equalTo("animationType", "highlight").or()
                                            .equalTo("accessoryUuid", accessory.uuid).equalTo("animationType", "random").or()
                                            .equalTo("accessoryUuid", accessory.uuid).equalTo("animationType", "fade").or()
                                            .equalTo("accessoryUuid", accessory.uuid).equalTo("animationType", "wheel").or()
                                            .equalTo("accessoryUuid", accessory.uuid).equalTo("animationType", "flow")
                                            .findAll()
                            )// static + color animations
                        Animation.PluginType.RHYTHM ->
                            realm.copyFromRealm(
                                    realm.where(Animation::class.java)
                                            .equalTo("accessoryUuid", accessory.uuid)
                                            .equalTo("pluginType", "rhythm")
                                            .equalTo("isInteractive", false)
                                            .findAll()
                            )
                        Animation.PluginType.INTERACTIVE ->
                            realm.copyFromRealm(
                                    realm.where(Animation::class.java)
                                            .equalTo("accessoryUuid", accessory.uuid)
                                            .equalTo("isInteractive", true)
                                            .findAll()
                            )
                        Animation.PluginType.ALL ->
                            realm.copyFromRealm(
                                    realm.where(Animation::class.java)
                                            .equalTo("accessoryUuid", accessory.uuid)
                                            .findAll()
                            )
                    }
                }
                // Reached only when isLightPanel is false, since every branch of the when returns.
                throw IllegalArgumentException("Accessory is not Light Panel or Canvas.")
            }
        }

        /**
         * Same filters as getAnimationsCopyForDevice, but returns live results on the caller's
         * Realm, with no light-panel check and an optional search.
         */
        fun getAnimationRealmResultsForDevice(
                realm: Realm,
                uuid: String?,
                pluginType: Animation.PluginType,
                searchString: String? = null
        ): RealmResults<Animation> {

            var realmResults = when (pluginType) {
                // The COLOR alternatives are wrapped in a group, so that the search conditions
                // added later apply to the whole list of alternatives, not only to its last
                // clause.
                Animation.PluginType.COLOR ->
                    realm.where(Animation::class.java)
                            .beginGroup()
                            .equalTo("accessoryUuid", uuid)
                            .equalTo("pluginType", "color").equalTo("isInteractive", false).or()
                            .equalTo("accessoryUuid", uuid).equalTo("animationType", "static").or()
                            .equalTo("accessoryUuid", uuid).equalTo("animationType", "custom").or()
                            .equalTo("accessoryUuid", uuid).equalTo("animationType", "explode").or()
                            .equalTo("accessoryUuid", uuid).equalTo("animationType", "highlight").or()
                            .equalTo("accessoryUuid", uuid).equalTo("animationType", "random").or()
                            .equalTo("accessoryUuid", uuid).equalTo("animationType", "fade").or()
                            .equalTo("accessoryUuid", uuid).equalTo("animationType", "wheel").or()
                            .equalTo("accessoryUuid", uuid).equalTo("animationType", "flow")
                            .endGroup()
                Animation.PluginType.RHYTHM ->
                    realm.where(Animation::class.java)
                            .equalTo("accessoryUuid", uuid)
                            .equalTo("pluginType", "rhythm")
                            .equalTo("isInteractive", false)
                Animation.PluginType.INTERACTIVE ->
                    realm.where(Animation::class.java)
                            .equalTo("accessoryUuid", uuid)
                            .equalTo("isInteractive", true)
                Animation.PluginType.ALL ->
                    realm.where(Animation::class.java)
                            .equalTo("accessoryUuid", uuid)
            }

            // The trimmed text must appear in the name or the description, ignoring case; e.g. "
            // fire " matches a name like "Campfire".
            searchString?.let {
                realmResults = realmResults.beginGroup()
                        .contains("name", it.trim(), Case.INSENSITIVE)
                        .or().contains("description", it.trim(), Case.INSENSITIVE)
                        .endGroup()
            }

            return realmResults.findAll()
        }

        /**
         * Counts a device's animations by category. Type 1 counts color, rhythm or null-plugin
         * animations; type 2 counts color or null-plugin ones; type 3 counts rhythm ones. All
         * three leave out animations with GAME or INTERACTIVE.
         */
        fun getAnimationCountPlaylist(deviceID: String, type: Int): Int {
            Realm.getDefaultInstance().use { realm ->
                val animation = realm.where(Animation::class.java)
                        .equalTo("accessoryUuid", deviceID)
                        .findAll()
                if (animation != null) {
                    val audioRequiredAnimation = mutableListOf<Animation>()
                    when (type) {
                        1 -> {
                            animation.forEach {
                                // Example: a rhythm animation without GAME or INTERACTIVE is
                                // counted for types 1 and 3, but not for type 2.
                                if (!(it.pluginType == null || it.pluginType == "color" || it.pluginType == "rhythm") || it.hasFeature(Effect.EffectFeature.GAME) || it.hasFeature(Effect.EffectFeature.INTERACTIVE)) {
                                } else {
                                    audioRequiredAnimation.add(it)
                                }
                            }
                            return audioRequiredAnimation.size
                        }
                        2 -> {
                            animation.forEach {
                                if (!(it.pluginType == null || it.pluginType == "color") || it.hasFeature(Effect.EffectFeature.GAME) || it.hasFeature(Effect.EffectFeature.INTERACTIVE)) {
                                } else {
                                    audioRequiredAnimation.add(it)
                                }
                            }
                            return audioRequiredAnimation.size
                        }
                        3 -> {
                            animation.forEach {
                                if (it.pluginType == "rhythm" && !it.hasFeature(Effect.EffectFeature.GAME) && !it.hasFeature(Effect.EffectFeature.INTERACTIVE)) {
                                    audioRequiredAnimation.add(it)
                                }
                            }
                            return audioRequiredAnimation.size
                        }
                    }
                    // Any other type counts every animation of the device
                    return animation.size
                } else {
                    return 0
                }
            }
        }


        /**
         * Opens and closes its own Realm and returns detached copies, which stay usable after the
         * method returns.
         */
        fun animationsCopyForAccessory(accessoryUUID: String): List<Animation> {
            Realm.getDefaultInstance().use { realm ->
                val animations = animationsForAccessory(accessoryUUID, realm)
                return realm.copyFromRealm(animations)
            }
        }

        /**
         * Live results on the caller's Realm, typed as List; they follow database changes and are
         * only usable while realm is open on this thread.
         */
        fun animationsForAccessory(accessoryUUID: String, realm: Realm): List<Animation> {
            return realm.where(Animation::class.java).equalTo("accessoryUuid", accessoryUUID).findAll()
        }

        /**
         * Detached copies of every animation that links to this palette, read from a Realm opened
         * and closed here.
         */
        fun animationsCopyForPalette(paletteUUID: String): List<Animation> {
            Realm.getDefaultInstance().use { realm ->
                val animations = animationsForPalette(paletteUUID, realm)
                return realm.copyFromRealm(animations)
            }
        }

        /**
         * Matches through the palette link, so animations without a palette are never returned.
         */
        fun animationsForPalette(paletteUUID: String, realm: Realm): List<Animation> {
            return realm.where(Animation::class.java).equalTo("palette.uuid", paletteUUID).findAll()
        }

        /**
         * findAllAsync returns at once, and the results stay empty until Realm finishes loading
         * them on the calling thread's looper.
         */
        fun getBackgroundMotionForDevice(realm: Realm, uuid: String): RealmResults<Animation> {
            return realm.where(Animation::class.java)
                    .equalTo("accessoryUuid", uuid)
                    .equalTo("animationType", "plugin")
                    .findAllAsync()
        }

        /**
         * A null search returns every animation; otherwise only names containing the trimmed text,
         * ignoring case, e.g. "wave" finds "Ocean Wave".
         */
        fun getAllAnimationsRealmResult(realm: Realm, searchString: String?): List<Animation> {

            var realmResults = realm.where(Animation::class.java)

            searchString?.let {
                realmResults = realmResults.contains("name", it.trim(), Case.INSENSITIVE)
            }

            return realmResults.findAll()
        }


}
