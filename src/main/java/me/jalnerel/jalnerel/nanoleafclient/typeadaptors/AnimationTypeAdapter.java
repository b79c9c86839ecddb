package me.jalnerel.jalnerel.nanoleafclient.typeadaptors;

import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import me.jalnerel.jalnerel.JalnerelLog;
import me.jalnerel.jalnerel.models.Animation;
import me.jalnerel.jalnerel.models.Palette;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Converts Animation models to and from Gson JSON. Serializing delegates to the model's own
 * org.json output and reparses that text with Gson. Deserializing reads a fixed set of required
 * keys, builds the palette as an org.json array, and tags every result as "featured". Any required
 * key that is missing, or has the wrong shape, makes Gson throw.
 */
public class AnimationTypeAdapter {
    /**
     * An instance field, so the inner serializer reads it through its enclosing
     * AnimationTypeAdapter instance.
     */
    private String TAG = "AnimationTypeAdapter";
    public AnimationTypeAdapter() {}

    /**
     * A single class implements both directions, so one instance can be registered for serializing
     * and deserializing.
     */
    public class AnimationSerializer implements JsonDeserializer<Animation>, JsonSerializer<Animation> {
        public AnimationSerializer() {
        }

        @Override
        public JsonElement serialize(final Animation src, final Type typeOfSrc,
                                     final JsonSerializationContext context) {
            try {
                JalnerelLog.d(TAG,"Serializing animation");
                // Asks the model for its formatted dictionary with "2.0" and false. The resulting
                // string is reparsed so Gson receives a JsonElement tree.
                JSONObject rootObject = src.formattedDictionary("2.0", false);
                JsonParser parser = new JsonParser();

                return parser.parse(rootObject.toString());

            } catch (JSONException e) {
                Log.e(TAG, "Error serializing animation, ", e);
                // A JSONException is logged and yields null, so the caller gets a null element
                // instead of an exception.
                return null;
            }
        }

        @Override
        public Animation deserialize(final JsonElement json, final Type typeOfT,
                                     final JsonDeserializationContext context) throws JsonParseException {
            Animation animation = new Animation();

            if (!json.isJsonObject())
                throw new JsonParseException("Root was not an object.");

            JsonObject jObj = json.getAsJsonObject();

            animation.setName(jObj.get("animName").getAsString());
            // Every deserialized animation gets "featured" as its uuid and accessory uuid, so this
            // path does not tie it to any real accessory.
            animation.setUuidAndAccessoryUuid("featured");
            animation.setAnimationType(jObj.get("animType").getAsString());

            // "animData" is the only optional top-level key. Every other key read here must be
            // present.
            if (jObj.has("animData"))
                animation.setAnimationData(jObj.get("animData").getAsString());

            animation.setLoop(jObj.get("loop").getAsBoolean());

            // "transTime" must be an object with "maxValue" and "minValue". The same holds for
            // "delayTime" and "brightnessRange" below.
            animation.setMaxTransitTime(jObj.get("transTime").getAsJsonObject().get("maxValue").getAsInt());
            animation.setMinTransitTime(jObj.get("transTime").getAsJsonObject().get("minValue").getAsInt());

            animation.setVersion(jObj.get("version").getAsString());

            JsonArray paletteArray = jObj.get("palette").getAsJsonArray();
            JSONArray palette  = new JSONArray();

            // Copies each palette entry into an org.json object for the Palette constructor.
            // Brightness, hue and saturation are required, while probability is copied only when
            // present. If put throws a JSONException, for example on a NaN or infinite double,
            // only that entry is logged and dropped, and the loop goes on.
            for (int i = 0; i < paletteArray.size(); ++i) {
                JsonObject paletteItem = paletteArray.get(i).getAsJsonObject();
                JSONObject obj = new JSONObject();

                try {
                    obj.put("brightness", paletteItem.get("brightness").getAsDouble());
                    obj.put("hue",paletteItem.get("hue").getAsDouble());
                    obj.put("saturation",paletteItem.get("saturation").getAsDouble());

                    if (paletteItem.has("probability"))
                        obj.put("probability", paletteItem.get("probability").getAsDouble());

                    palette.put(obj);
                } catch (JSONException e) {
                    Log.e(TAG, "JSONException occurred while parsing palette: " + e);
                }

            }

            animation.setPalette(new Palette(palette));

            animation.setWindowSize(jObj.get("windowSize").getAsInt());
            animation.setFlowFactor(jObj.get("flowFactor").getAsFloat());
            animation.setMaxDelayTime(jObj.get("delayTime").getAsJsonObject().get("maxValue").getAsInt());
            animation.setMinDelayTime(jObj.get("delayTime").getAsJsonObject().get("minValue").getAsInt());
            animation.setColorType(jObj.get("colorType").getAsString());
            animation.setExplodeFactor(jObj.get("explodeFactor").getAsFloat());
            animation.setMaxBrightness(jObj.get("brightnessRange").getAsJsonObject().get("maxValue").getAsInt());
            animation.setMinBrightness(jObj.get("brightnessRange").getAsJsonObject().get("minValue").getAsInt());
            animation.setDirection(jObj.get("direction").getAsString());
            animation.setDescription(jObj.get("description").getAsString());
            animation.setCategory(jObj.get("category").getAsString());

            return animation;
        }
    }
}
