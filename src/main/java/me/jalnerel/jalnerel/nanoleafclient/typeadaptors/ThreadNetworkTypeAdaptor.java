/*
 * Converts ThreadNetwork models to and from JSON with a single class that acts as both Gson
 * serializer and deserializer. The byte-array fields (pan ID, extended pan ID, master key and
 * PSKc) travel as hex strings. They go out through Helpers.bytesToHexString and come back through
 * Helpers.hexStringToByteArray. The remaining fields use the same keys in both directions, so a
 * serialized network reads back into the same fields.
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

import me.jalnerel.jalnerel.homekitclient.crypto.Helpers;
import me.jalnerel.jalnerel.models.ThreadNetwork;
import me.jalnerel.jalnerel.nanoleafclient.JsonHelpers;

public class ThreadNetworkTypeAdaptor implements JsonSerializer<ThreadNetwork>, JsonDeserializer<ThreadNetwork> {

    public static final String TAG = "ThreadNetworkTypeAdaptor";

    @Override
    public JsonElement serialize (ThreadNetwork src, Type typeOfSrc, JsonSerializationContext context) {

        JsonObject jsonObject = new JsonObject();

        jsonObject.addProperty("name", src.getNetworkName());
        jsonObject.addProperty("panId", Helpers.bytesToHexString(src.getPanId()));
        jsonObject.addProperty("extPanId", Helpers.bytesToHexString(src.getExtPanId()));
        jsonObject.addProperty("masterKey", Helpers.bytesToHexString(src.getMasterKey()));
        jsonObject.addProperty("PSKc", Helpers.bytesToHexString(src.getPskc()));
        jsonObject.addProperty("channel", src.getChannel());
        // The date is written by JsonHelpers.DateToLong and read back by JsonHelpers.GetJsonDate,
        // so those two helpers must agree on the time unit for a round trip to keep the date.
        jsonObject.addProperty("updated_at", JsonHelpers.DateToLong(src.getUpdatedAt()));
        jsonObject.addProperty("deleted", src.isDeleted());
        jsonObject.addProperty("cloudID", src.getCloudId());

        return jsonObject;
    }

    @Override
    public ThreadNetwork deserialize (JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {

        ThreadNetwork threadNetwork = new ThreadNetwork();

        if (!json.isJsonObject()) {
            throw new JsonParseException("Root was not an object.");
        }

        JsonObject obj = json.getAsJsonObject();

        threadNetwork.setNetworkName(JsonHelpers.GetJsonString(obj, "name"));

        // Every hex-encoded key is decoded back into bytes with hexStringToByteArray, mirroring
        // the encoding done in serialize.
        threadNetwork.setPanId(Helpers.hexStringToByteArray(JsonHelpers.GetJsonString(obj, "panId")));

        threadNetwork.setExtPanId(Helpers.hexStringToByteArray(JsonHelpers.GetJsonString(obj, "extPanId")));

        threadNetwork.setMasterKey(Helpers.hexStringToByteArray(JsonHelpers.GetJsonString(obj, "masterKey")));

        threadNetwork.setPskc(Helpers.hexStringToByteArray(JsonHelpers.GetJsonString(obj, "PSKc")));

        // A channel key that is missing passes through the helper with 0 supplied as its fallback
        // argument.
        threadNetwork.setChannel(JsonHelpers.GetJsonInt(obj, "channel", 0));

        threadNetwork.setUpdatedAt(JsonHelpers.GetJsonDate(obj, "updated_at"));

        threadNetwork.setDeleted(JsonHelpers.GetJsonBoolean(obj, "deleted", false));

        threadNetwork.setCloudId(JsonHelpers.GetJsonString(obj, "cloudID"));

        return threadNetwork;
    }
}
