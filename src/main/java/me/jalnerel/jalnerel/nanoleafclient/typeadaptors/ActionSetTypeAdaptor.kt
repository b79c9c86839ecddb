/*
 * Converts an ActionSet to and from its cloud JSON form for Gson. The deserializer flattens each
 * accessory group's characteristics into one Action per entry, keeping the group's jalnerelID,
 * aid, iid and value in the unpaired fields. The serializer reverses this: it looks up each
 * action's accessory in the default Realm, deletes actions that have no live accessory, groups the
 * rest by jalnerelID and drops exact duplicates. Values go through convertTypeAndAdd, which picks
 * a JSON boolean, integer or string from the end of the characteristic's iid text.
 */
package me.jalnerel.jalnerel.nanoleafclient.typeadaptors

import com.google.gson.JsonArray
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import io.realm.Realm
import io.realm.RealmList
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.Action
import me.jalnerel.jalnerel.models.ActionSet
import me.jalnerel.jalnerel.nanoleafclient.JsonHelpers
import java.lang.reflect.Type
import java.util.ArrayList
import java.util.HashMap

/**
 * Converts between the stored ActionSet and the cloud JSON shape, in which actions are grouped per
 * accessory as {jalnerelID, characteristics: [{aid, iid, value}]}.
 */
class ActionSetTypeAdaptor {

    /**
     * Being an inner class, it can only be created from an ActionSetTypeAdaptor instance.
     */
    inner class ActionSetDeserializer : JsonDeserializer<ActionSet> {
        override fun deserialize(
            json: JsonElement,
            sceneType: Type,
            context: JsonDeserializationContext
        ): ActionSet {
            val actionset = ActionSet()
            // Any root other than a JSON object, such as an array or JSON null, fails the whole
            // parse instead of returning an empty ActionSet.
            if(!json.isJsonObject) {
                throw JsonParseException("Root was not an object.")
            }
            val jsonObject = json.asJsonObject
            actionset.name = JsonHelpers.GetJsonString(jsonObject, "name")
            actionset.cloudID = JsonHelpers.GetJsonString(jsonObject, "cloudID")
            actionset.setHomeID(JsonHelpers.GetJsonString(jsonObject, "homeID"))
            // A missing "deleted" key is read as false, so the set counts as not deleted.
            actionset.setDeleted(JsonHelpers.GetJsonBoolean(jsonObject, "deleted", false), false)

//          Loop over our Actions
            actionset.actions = RealmList<Action>()
            val actions = JsonHelpers.GetJsonArray(jsonObject, "actions")
            if(actions != null) {
                for(action in actions) {
                    // Gson's asJsonObject throws IllegalStateException when an entry in "actions"
                    // is not an object, which aborts the parse.
                    var actionObject = action.asJsonObject
                    var jalnerelId = JsonHelpers.GetJsonString(actionObject, "jalnerelID")
                    val characteristics = JsonHelpers.GetJsonArray(actionObject, "characteristics")
                    // Each characteristic becomes its own Action carrying the group's jalnerelID.
                    // So a group with three characteristics yields three Actions, and a group with
                    // no characteristics array yields none.
                    if(characteristics != null) {
                        for(characteristic in characteristics) {
                            var characteristicObject = characteristic.asJsonObject
                            val action = Action()
                            action.unpairedSerial = jalnerelId
                            // A missing aid or iid is stored as 0 rather than failing the parse.
                            action.unpairedAid = JsonHelpers.GetJsonLong(characteristicObject, "aid", 0)
                            action.unpairedIid = JsonHelpers.GetJsonLong(characteristicObject, "iid", 0)
                            action.unpairedValue = JsonHelpers.GetJsonString(characteristicObject, "value")
                            actionset.actions!!.add(action)
                        }
                    }
                }
            }

            // The serializer writes this same key as whole seconds.
            actionset.updatedAt = JsonHelpers.GetJsonDate(jsonObject, "updated_at")
            return actionset
        }
    }

    inner class ActionSetSerializer : JsonSerializer<ActionSet> {
        override fun serialize(actionSet: ActionSet, typeOfSrc: Type, context: JsonSerializationContext): JsonElement {

            // Used to look up each action's accessory and to delete orphaned actions. It is closed
            // on every exit from this method.
            var realm = Realm.getDefaultInstance()
            try {
            val jsonObject = JsonObject()
            JalnerelLog.d("HomeSync", "Serializing Actionset")
            jsonObject.addProperty("name", actionSet.name)
            jsonObject.addProperty("cloudID", actionSet.cloudID)
            // The set must already be linked to a home, or this throws. The homeID sent is the
            // home's cloudID.
            jsonObject.addProperty("homeID", actionSet.home!!.cloudID)
            jsonObject.addProperty("deleted", actionSet.isDeleted())

            if (actionSet.actions != null) {
                // Keyed by jalnerelID, so all characteristics of one accessory end up in one
                // output group.
                val characteristicsMap = HashMap<String, ArrayList<JsonObject>>()
                actionSet.actions!!.forEach { action: Action ->
                    var accessory: Accessory? = null
                    // An action without a characteristic gets no lookup, so accessory stays null
                    // and the action goes to the delete branch below.
                    if (action.characteristic != null)
                        // Only an accessory that is not deleted and whose uuid equals the
                        // characteristic's accessoryUuid counts, and the first match is used.
                        accessory =
                            realm.where(Accessory::class.java).equalTo("uuid", action.characteristic!!.accessoryUuid)
                                .equalTo("deleted", false).findFirst()
                    var jsonObjectAction = JsonObject()

                    // This stays empty unless an accessory was found, and the check after the
                    // branch uses that to skip the action.
                    var jalnerelId = ""

                    if (accessory != null) {
                        if (action.characteristic != null) {
                            jalnerelId = Accessory.getJalnerelId(accessory!!)
                            if (!jsonObjectAction.has("iid")) jsonObjectAction.addProperty(
                                "iid",
                                action.characteristic!!.characteristicInstanceId
                            )
                            if (!jsonObjectAction.has("aid")) jsonObjectAction.addProperty(
                                "aid",
                                action.characteristic!!.accessoryInstanceId
                            )
                            // A null value becomes "", which sends the code to the stored
                            // unpairedValue instead.
                            var actionValue: String = action.value?.toString() ?: ""

                            // For example, with a null value, an unpairedValue of "true" and an
                            // iid ending in 770, the entry gets the boolean true.
                            if (!jsonObjectAction.has("value")) if (actionValue == "") {
                                convertTypeAndAdd(
                                    jsonObjectAction, action.unpairedValue!!,
                                    action.characteristic!!.characteristicInstanceId.toString()
                                )
                            } else {
                                convertTypeAndAdd(
                                    jsonObjectAction, actionValue,
                                    action.characteristic!!.characteristicInstanceId.toString()
                                )
                            }
                        }
                    }else{
                        // If action is no longer linked to an accessory then we should delete it
                        realm.executeTransaction(){
                            action.delete()
                        }
                    }
                    // An empty jalnerelId means no accessory was matched, so nothing is emitted
                    // for this action.
                    if (jalnerelId.isNotEmpty()) {

                        // The first action seen for an accessory creates that accessory's list.
                        if (!characteristicsMap.containsKey(jalnerelId))
                            characteristicsMap[jalnerelId] = ArrayList()
                        if (characteristicsMap[jalnerelId] != null) {
                            var allowed = true
                            characteristicsMap[jalnerelId]!!.forEach { charStoredJsonObject ->
                                if (jsonObjectAction.has("iid") && jsonObjectAction.has("aid") && jsonObjectAction.has(
                                        "value"
                                    )
                                ) {
                                    // An entry is dropped only when an earlier entry in the same
                                    // group has equal iid, aid and value. The same iid with a
                                    // different value is still added.
                                    if (
                                        charStoredJsonObject.get("iid") == jsonObjectAction.get("iid") &&
                                        charStoredJsonObject.get("aid") == jsonObjectAction.get("aid") &&
                                        charStoredJsonObject.get("value") == jsonObjectAction.get("value")
                                    ) {
                                        allowed = false
                                    }
                                }
                            }
                            if (allowed)
                                characteristicsMap[jalnerelId]!!.add(jsonObjectAction)
                        }
                    }
                }
                val actionArray = JsonArray()
                // HashMap iteration order is not defined, so the groups may come out in a
                // different order from the actions.
                for ((jalnerelId, charArray) in characteristicsMap) {
                    val actionObj = JsonObject()
                    val returnCharJsonArray = JsonArray()
                    for (char in charArray) {
                        returnCharJsonArray.add(char)
                    }
                    actionObj.addProperty(
                        "jalnerelID", jalnerelId
                    )
                    actionObj.add(
                        "characteristics", returnCharJsonArray
                    )
                    actionArray.add(actionObj)
                }
                // When actions is null, no "actions" key is written. An empty list gives an empty
                // array.
                jsonObject.add("actions", actionArray)
            }
            // updatedAt must be set. Integer division truncates the milliseconds, so 1500 ms
            // becomes 1.
            jsonObject.addProperty("updated_at", actionSet.updatedAt!!.time / 1000) // seconds
            return jsonObject
            } finally {
                realm.close()
            }
        }
    }


    companion object {
        /**
         * The JSON type of "value" is chosen by text suffix of iid. One group of suffixes gives a
         * boolean, another gives an integer, and any other iid keeps the string. A longer iid that
         * merely ends in one of these digit runs, such as "1770", matches too.
         */
        fun convertTypeAndAdd(actionObject: JsonObject, unpairedValue: String, iid: String) {
            var value: Any = unpairedValue
            try {
                if (iid.endsWith("770") || iid.endsWith("100663306") || iid.endsWith("25769869058")) {
                    // Kotlin's toBoolean never throws. It gives true only for "true" in any letter
                    // case, so "on" or "1" become false.
                    value = unpairedValue.toBoolean()
                    actionObject.addProperty("value", value)
                } else if (iid.endsWith("134217739") || iid.endsWith("34359803651") || iid.endsWith("771") || iid.endsWith("3298534948612") ||
                    iid.endsWith("772") || iid.endsWith("3298535014149") || iid.endsWith("773") || iid.endsWith("3298535407366") || iid.endsWith("774")) {
                    // toInt throws on text such as "12.5" or "abc". The catch below then writes
                    // the raw string.
                    value = unpairedValue.toInt()
                    actionObject.addProperty("value", value)
                } else {
                    actionObject.addProperty("value", unpairedValue)
                }
            }catch (exception: Exception) {
                actionObject.addProperty("value", unpairedValue)
            }
        }
    }
}
