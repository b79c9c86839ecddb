/*
 * Reads typed values from a Gson object by key, returning null or a caller default when the object
 * or key is absent, and converts between Date and whole Unix seconds. Only the string reader
 * absorbs conversion errors; the others let Gson's exceptions through.
 */
package me.jalnerel.jalnerel.nanoleafclient;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Date;

import me.jalnerel.jalnerel.JalnerelLog;

public class JsonHelpers {

    private static final String TAG = "JsonHelpers";

    public static String GetJsonString(JsonObject root, String element) {
        if (root != null) {
            JsonElement jsonElement = root.get(element);
            if (jsonElement != null) {
                // A JSON null or a nested object makes getAsString throw; that is logged and
                // treated like a missing key.
                try {
                    return jsonElement.getAsString();
                } catch (Exception ex) {
                    JalnerelLog.d(TAG, ex.getMessage());
                }
            }
        }
        return null;
    }

    public static boolean GetJsonBoolean(JsonObject root, String element, boolean defaultValue) {
        if (root != null) {
            JsonElement jsonElement = root.get(element);
            if (jsonElement != null) {
                // A present but unconvertible value, including JSON null, throws instead of
                // returning the default.
                return jsonElement.getAsBoolean();
            }
        }
        return defaultValue;
    }

    public static int GetJsonInt(JsonObject root, String element, int defaultValue) {
        if (root != null) {
            JsonElement jsonElement = root.get(element);
            if (jsonElement != null) {
                return jsonElement.getAsInt();
            }
        }
        return defaultValue;
    }

    public static long GetJsonLong(JsonObject root, String element, long defaultValue) {
        if (root != null) {
            JsonElement jsonElement = root.get(element);
            if (jsonElement != null) {
                return jsonElement.getAsLong();
            }
        }
        return defaultValue;
    }

    public static Date GetJsonDate(JsonObject root, String element) {
        if (root != null) {
            JsonElement jsonElement = root.get(element);
            if (jsonElement != null) {
                // Values are seconds, so 90 becomes a Date 90000 ms past the epoch.
                return new Date(jsonElement.getAsLong() * 1000L);
            }
        }
        return null;
    }

    public static JsonArray GetJsonArray(JsonObject root, String element) {
        if (root != null) {
            JsonElement jsonElement = root.get(element);
            if (jsonElement != null) {
                // Throws if the key holds anything other than an array.
                return jsonElement.getAsJsonArray();
            }
        }
        return null;
    }

    public static Long DateToLong(Date value) {
        // Integer division drops milliseconds: 90999 ms gives 90, the inverse of GetJsonDate up to
        // that loss.
        return value == null ? null : value.getTime() / 1000L;
    }
}
