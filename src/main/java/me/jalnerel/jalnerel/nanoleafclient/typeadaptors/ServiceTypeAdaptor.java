/*
 * Serializes a Service and its characteristics into JSON for sync, and deserializes a minimal
 * Accessory that holds only a name and uuid. The serializer queries the default Realm for the
 * service's non-deleted accessory and writes the service's type and instance IDs. It then walks
 * the characteristics, skipping two fixed types. For each one it writes iid, type, unit and
 * format, a value chosen by format, range fields for numeric formats, and the permissions. Both
 * classes are non-static inner classes, created through a ServiceTypeAdaptor instance.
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
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import io.realm.Realm;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import me.jalnerel.jalnerel.models.Accessory;
import me.jalnerel.jalnerel.models.Characteristic;
import me.jalnerel.jalnerel.models.CharacteristicFormat;
import me.jalnerel.jalnerel.models.Service;

public class ServiceTypeAdaptor {

    public class ServiceSerializer implements JsonSerializer<Service> {

        private Context realmContext;

        public ServiceSerializer (Context context) {
            this.realmContext = context;
        }

        @Override
        public JsonElement serialize (Service service, Type serviceType, JsonSerializationContext context) {
            Realm realm = Realm.getDefaultInstance();
            JsonObject serviceJson = new JsonObject();

            // Only a non-deleted accessory counts. Without one, "jalnerelID" is omitted entirely
            // rather than written as null.
            Accessory accessory = realm.where(Accessory.class).equalTo("uuid", service.getAccessoryUuid()).equalTo("deleted", false).findFirst();

            if (accessory != null) {
                serviceJson.addProperty("jalnerelID", Accessory.getJalnerelId(accessory));
            }

            serviceJson.addProperty("type", service.getType());

            serviceJson.addProperty("iid", service.getAccessoryServerInstanceId());

            serviceJson.addProperty("aid", service.getAccessoryInstanceId());

            JsonArray characteristicsJsonArray = new JsonArray();

            // The list starts empty so that a service whose isValid() is false still serializes,
            // with an empty characteristics array, and its characteristics are never read.
            List<Characteristic> characteristics = new ArrayList<Characteristic>();
            if (service.isValid()) {
                characteristics = service.getCharacteristics();
            }

            for (Characteristic characteristic : characteristics) {
                JsonObject characteristicJson = new JsonObject();

                String charType = characteristic.getType();

                // These two characteristic types are left out of the serialized service
                if (charType.equals("A18E6904-CFA1-4D37-A10F-0071CEEEEEBD") || charType.equals("A18E8902-CFA1-4D37-A10F-0071CEEEEEBD")) {
                    continue;
                }

                characteristicJson.addProperty("iid", characteristic.getCharacteristicInstanceId());
                characteristicJson.addProperty("type", characteristic.getType());
                characteristicJson.addProperty("unit", characteristic.getUnit());
                characteristicJson.addProperty("format", characteristic.getFormat());
                // The format decides which value getter is used. Long and float formats also carry
                // maxValue, minValue and minStep so the receiver gets the allowed range, and
                // unrecognised formats fall back to the boolean value.
                if (characteristic.getFormat().equals(CharacteristicFormat.BOOL.getName())) {
                    characteristicJson.addProperty("value", characteristic.getBooleanValue());
                }
                else if (CharacteristicFormat.isLongFormat(characteristic.getFormat())) {
                    characteristicJson.addProperty("value", characteristic.getLongValue());
                    characteristicJson.addProperty("maxValue", characteristic.getLongMaxValue());
                    characteristicJson.addProperty("minValue", characteristic.getLongMinValue());
                    characteristicJson.addProperty("minStep", characteristic.getLongStepValue());
                }
                else if (characteristic.getFormat().equals(CharacteristicFormat.STRING.getName())) {
                    characteristicJson.addProperty("value", characteristic.getStringValue());
                }
                else if (characteristic.getFormat().equals(CharacteristicFormat.FLOAT.getName())) {
                    characteristicJson.addProperty("value", characteristic.getFloatValue());
                    characteristicJson.addProperty("maxValue", characteristic.getFloatMaxValue());
                    characteristicJson.addProperty("minValue", characteristic.getFloatMinValue());
                    characteristicJson.addProperty("minStep", characteristic.getFloatStepValue());
                }
                else if (CharacteristicFormat.isByteArrayFormat(characteristic.getFormat())) {
                    // A byte-array characteristic without bytes sends its string value instead, so
                    // "value" is still present. When bytes exist they are sent as Base64.DEFAULT
                    // text, which includes line breaks.
                    if (characteristic.getByteArrayValue() != null) {
                        characteristicJson.addProperty("value", Base64.encodeToString(characteristic.getByteArrayValue(), Base64.DEFAULT));
                    }
                    else {
                        characteristicJson.addProperty("value", characteristic.getStringValue());
                    }
                }
                else {
                    characteristicJson.addProperty("value", characteristic.getBooleanValue());
                }
                // Permissions become a JSON array of strings, in the order getPermissions()
                // returns them. An empty permission list gives an empty perms array.
                JsonArray perms = new JsonArray();
                for (String s : characteristic.getPermissions()) {
                    perms.add(new JsonPrimitive(s));
                }
                characteristicJson.add("perms", perms);
                characteristicsJsonArray.add(characteristicJson);
            }

            serviceJson.add("characteristics", characteristicsJsonArray);

            // The Realm is closed only after the loop, once the accessory looked up from it is no
            // longer needed.
            realm.close();

            return serviceJson;
        }
    }

    public class AccessoryDeserializer implements JsonDeserializer<Accessory> {

        @Override
        public Accessory deserialize (JsonElement element, Type accessoryType, JsonDeserializationContext context) throws JsonParseException {
            Accessory accessory = new Accessory();

            if (!element.isJsonObject()) {
                throw new JsonParseException("Root was not an object.");
            }

            JsonObject obj = element.getAsJsonObject();

            // Both name and uuid keys must exist. A missing key makes get return null, and
            // getAsString then throws.
            accessory.setName(obj.get("name").getAsString());

            accessory.setUuid(obj.get("uuid").getAsString());

            return accessory;
        }
    }
}
