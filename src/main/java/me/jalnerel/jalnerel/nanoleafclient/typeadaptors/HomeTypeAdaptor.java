/*
 * Converts Home models to and from flat JSON with Gson. The serializer writes name, cloud ID,
 * three flags and an update time in seconds. The deserializer reads the same keys through
 * JsonHelpers, so missing booleans default to false.
 */
package me.jalnerel.jalnerel.nanoleafclient.typeadaptors;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import me.jalnerel.jalnerel.models.Home;
import me.jalnerel.jalnerel.nanoleafclient.JsonHelpers;

public class HomeTypeAdaptor {

    public HomeTypeAdaptor() {}

    public class HomeSerializer implements JsonSerializer<Home> {
        public HomeSerializer() {
        }

        @Override
        public JsonElement serialize(Home src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject result = new JsonObject();
            result.addProperty("name", src.getName() );
            result.addProperty("cloudID", src.getCloudID());
            result.addProperty("primary", src.isPrimary());
            result.addProperty("deleted", src.isDeleted());
            result.addProperty("isCurrentHome", src.isCurrentHome());

            // A home with no update time is sent as 0 instead of leaving the key out. Otherwise
            // milliseconds are divided down to whole seconds, so 90,500 ms becomes 90.
            if (src.getUpdatedAt() == null) {
                result.addProperty("updated_at", 0);
            } else {
                result.addProperty("updated_at", src.getUpdatedAt().getTime() / 1000);
            }

            return result;
        }
    }

    /**
     * Builds a new, unmanaged Home. Only a non-object root throws, and absent keys fall back to
     * JsonHelpers' null or false defaults.
     */
    public class HomeDeserializer implements JsonDeserializer<Home> {
        public HomeDeserializer() {
        }

        @Override
        public Home deserialize(JsonElement json, Type typeOfT,
                JsonDeserializationContext context) throws JsonParseException {

            Home home = new Home();

            if (!json.isJsonObject())
                throw new JsonParseException("Root was not an object.");

            JsonObject jObj = json.getAsJsonObject();
            home.setName(JsonHelpers.GetJsonString(jObj, "name"));
            home.setCloudID(JsonHelpers.GetJsonString(jObj, "cloudID"));
            home.setPrimary(JsonHelpers.GetJsonBoolean(jObj, "primary", false));
            home.setDeleted(JsonHelpers.GetJsonBoolean(jObj, "deleted", false), false);
            home.setCurrentHome(JsonHelpers.GetJsonBoolean(jObj, "isCurrentHome", false));
            home.setUpdatedAt(JsonHelpers.GetJsonDate(jObj, "updated_at"));
            return home;
        }
    }
}
