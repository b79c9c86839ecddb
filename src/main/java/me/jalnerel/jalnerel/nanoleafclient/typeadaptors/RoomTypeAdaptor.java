/*
 * Converts Room models to and from the JSON objects used during home sync, through a deserializer
 * and a serializer declared as inner classes. Both are non-static inner classes, so an enclosing
 * RoomTypeAdaptor instance is needed to create them before registering them with Gson. The
 * deserializer builds a fresh Room from the name, cloudID, homeID, deleted, isDefault and
 * updated_at keys. The serializer writes those same keys back, so the two agree on field names.
 */
package me.jalnerel.jalnerel.nanoleafclient.typeadaptors;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import io.realm.Realm;

import java.lang.reflect.Type;

import me.jalnerel.jalnerel.JalnerelLog;
import me.jalnerel.jalnerel.models.Room;
import me.jalnerel.jalnerel.models.dao.HomeDAO;
import me.jalnerel.jalnerel.nanoleafclient.JsonHelpers;

public class RoomTypeAdaptor {
    public class RoomDeserializer implements JsonDeserializer<Room> {

        @Override
        public Room deserialize (JsonElement element, Type roomType, JsonDeserializationContext context) throws JsonParseException {
            Room room = new Room();

            if (!element.isJsonObject()) {
                throw new JsonParseException("Root was not an object.");
            }

            JsonObject obj = element.getAsJsonObject();

            room.setName(JsonHelpers.GetJsonString(obj, "name"));

            room.setCloudID(JsonHelpers.GetJsonString(obj, "cloudID"));

            room.setHomeCloudID(JsonHelpers.GetJsonString(obj, "homeID"));

            room.setDeleted(JsonHelpers.GetJsonBoolean(obj, "deleted", false), false);

            // The wire key isDefault is stored as the room's unpaired-room flag, and the
            // serializer writes it back from that same flag.
            room.setUnpairedRoom(JsonHelpers.GetJsonBoolean(obj, "isDefault", false));

            room.setUpdatedAt(JsonHelpers.GetJsonDate(obj, "updated_at"));

            return room;
        }
    }

    public class RoomSerializer implements JsonSerializer<Room> {

        @Override
        public JsonElement serialize (Room room, Type roomType, JsonSerializationContext context) {
            Realm realm = Realm.getDefaultInstance();
            JsonObject roomJson = new JsonObject();

            JalnerelLog.d("HomeSync", "Serializing room");

            roomJson.addProperty("name", room.getName());

            roomJson.addProperty("cloudID", room.getCloudID());

            // The home's cloud ID is used only when the room is linked to a home that has one;
            // otherwise homeID comes from HomeDAO.currentHomeCloudID(), so the key is written
            // either way.
            if (room.getHome() != null && room.getHome().getCloudID() != null) {
                JalnerelLog.d("asdfHomeSync", "serializing room with " + room.getHome().getName());
                roomJson.addProperty("homeID", room.getHome().getCloudID());
            }
            else {
                JalnerelLog.d("asdfHomeSync", "serializing room with null room");
                roomJson.addProperty("homeID", HomeDAO.currentHomeCloudID());
            }

            roomJson.addProperty("deleted", room.isDeleted());

            roomJson.addProperty("isDefault", room.getUnpairedRoom());

            // The updated date must be non-null here. Integer division turns the millisecond value
            // from Date.getTime() into whole seconds, so 1500000123456 ms becomes 1500000123.
            roomJson.addProperty("updated_at", room.getUpdatedAt().getTime()/1000);

            // The instance from getDefaultInstance() is closed before returning, so each call
            // releases the Realm instance it opened.
            realm.close();
            return roomJson;
        }
    }
}
