/*
 * Maps ActionSet scenes to and from JSON. Deserializing reads only the name and uuid into a new
 * ActionSet. Serializing uses the default Realm to look up the Accessory that each action's
 * characteristic belongs to, and groups the actions by that accessory. It then emits one entry per
 * accessory, holding its jalnerelID and a characteristics array of iid, aid and a value whose type
 * depends on the characteristic's format. Both classes are non-static inner classes, so they are
 * created through a SceneTypeAdaptor instance.
 */
package me.jalnerel.jalnerel.nanoleafclient.typeadaptors;

import android.content.Context;
import android.util.Base64;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import io.realm.Realm;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import me.jalnerel.jalnerel.JalnerelLog;
import me.jalnerel.jalnerel.models.Accessory;
import me.jalnerel.jalnerel.models.Action;
import me.jalnerel.jalnerel.models.ActionSet;
import me.jalnerel.jalnerel.models.CharacteristicFormat;

public class SceneTypeAdaptor {

    public class SceneDeserializer implements JsonDeserializer<ActionSet> {

        @Override
        public ActionSet deserialize (JsonElement element, Type scene, JsonDeserializationContext context) throws JsonParseException {
            ActionSet actionSet = new ActionSet();
            if (!element.isJsonObject()) {
                throw new JsonParseException("Root was not an object.");
            }

            JsonObject obj = element.getAsJsonObject();

            // Both name and uuid must be present. JsonObject.get returns null for a missing key,
            // and getAsString then throws a NullPointerException.
            actionSet.setName(obj.get("name").getAsString());

            actionSet.setUuid(obj.get("uuid").getAsString());

            return actionSet;
        }
    }

    public class SceneSerializer implements JsonSerializer<ActionSet> {

        public SceneSerializer (Context context) {

        }

        @Override
        public JsonElement serialize (ActionSet actionSet, Type scene, JsonSerializationContext context) {
            Realm realm = Realm.getDefaultInstance();
            JsonObject actionSetJson = new JsonObject();

            JalnerelLog.d("HomeSync", "Serializing Actionset");
            actionSetJson.addProperty("name", actionSet.getName());

            actionSetJson.addProperty("uuid", actionSet.getUuid());

            JsonArray actionsJsonArray = new JsonArray();

            List<Action> actions = actionSet.getActions();

            Accessory accessory;

            // Actions grouped by the accessory they target
            HashMap<Accessory, ArrayList<Action>> accessoryActionsMap = new HashMap<>(3);

            // Each action costs one Realm query, which finds its accessory by uuid. Actions whose
            // accessory is not found are dropped and never reach the output. Each action must have
            // a non-null characteristic.
            for ( Action action : actions) {
                accessory = realm.where(Accessory.class).equalTo("uuid", action.getCharacteristic().getAccessoryUuid()).findFirst();
                if (accessory != null) {
                    // The first action seen for an accessory creates that accessory's list.
                    // Grouping relies on Accessory's equals and hashCode to decide whether two
                    // lookups count as the same key.
                    if (accessoryActionsMap.get(accessory) == null) {
                        accessoryActionsMap.put(accessory, new ArrayList<Action>());
                    }
                    if (accessoryActionsMap.get(accessory) != null ) {
                        accessoryActionsMap.get(accessory).add(action);
                    }
                }
            }

            // HashMap iteration order is unspecified, so the entries in the actions array need not
            // follow the order of the actions in the set.
            for (Accessory key : accessoryActionsMap.keySet() ) {
                JsonObject actionJson = new JsonObject();

                actionJson.addProperty("jalnerelID", Accessory.getJalnerelId(key));

                JsonArray characteristicsJsonArray = new JsonArray();

                for (Action action : accessoryActionsMap.get(key)) {
                    JsonObject characteristicJson = new JsonObject();
                    characteristicJson.addProperty("iid", action.getCharacteristic().getCharacteristicInstanceId());
                    characteristicJson.addProperty("aid", action.getCharacteristic().getAccessoryInstanceId());

                    // The value's type follows the characteristic's format string. Bool, the long
                    // formats, string, float and the byte-array formats each use their matching
                    // getter, and any other format falls back to the boolean value.
                    if (action.getCharacteristic().getFormat().equals(CharacteristicFormat.BOOL.getName())) {
                        characteristicJson.addProperty("value", action.getBooleanValue());
                    }
                    else if (CharacteristicFormat.isLongFormat(action.getCharacteristic().getFormat())) {
                        characteristicJson.addProperty("value", action.getLongValue());
                    }
                    else if (action.getCharacteristic().getFormat().equals(CharacteristicFormat.STRING.getName())) {
                        characteristicJson.addProperty("value", action.getStringValue());
                    }
                    else if (action.getCharacteristic().getFormat().equals(CharacteristicFormat.FLOAT.getName())) {
                        characteristicJson.addProperty("value", action.getFloatValue());
                    }
                    else if (CharacteristicFormat.isByteArrayFormat(action.getCharacteristic().getFormat())) {
                        // Base64.DEFAULT output contains line breaks, a trailing newline plus one
                        // every 76 characters, so longer byte arrays produce a multi-line string
                        // value.
                        characteristicJson.addProperty("value", Base64.encodeToString(action.getByteArrayValue(), Base64.DEFAULT));
                    }
                    else {
                        characteristicJson.addProperty("value", action.getBooleanValue());
                    }
                    characteristicsJsonArray.add(characteristicJson);
                }
                actionJson.add("characteristics", characteristicsJsonArray);
                actionsJsonArray.add(actionJson);
            }

            // The actions array is added even when it is empty, for example when no action's
            // accessory was found in Realm.
            actionSetJson.add("actions", actionsJsonArray);

            // The Realm is closed only after the grouping loop, because Accessory objects fetched
            // from it are still read by getJalnerelId up to that point.
            realm.close();

            return actionSetJson;
        }
    }
}
