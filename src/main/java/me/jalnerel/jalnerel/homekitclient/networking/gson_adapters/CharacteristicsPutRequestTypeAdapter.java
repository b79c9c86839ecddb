/*
 * Serializes a CharacteristicsPutRequest as {"characteristics":[...]}, one object per request
 * holding "aid" and "iid" plus either "ev" for an event registration or "value" for a write. The
 * JSON type of "value" follows the request's format name: boolean, long, string and float values
 * are written directly, and TLV8 and data byte arrays as Base64 text. Reading is not supported and
 * returns null.
 */
package me.jalnerel.jalnerel.homekitclient.networking.gson_adapters;

import android.util.Base64;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import io.realm.RealmObject;

import java.io.IOException;

import me.jalnerel.jalnerel.homekitclient.networking.request_models.CharacteristicsPutRequest;
import me.jalnerel.jalnerel.models.CharacteristicFormat;

public class CharacteristicsPutRequestTypeAdapter extends TypeAdapter<CharacteristicsPutRequest> {
    private static Gson defaultGson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                                                       .setExclusionStrategies(new ExclusionStrategy() {
                                                           @Override
                                                           public boolean shouldSkipField(FieldAttributes f) {
                                                               return f.getDeclaringClass().equals(RealmObject.class);
                                                           }


                                                           @Override
                                                           public boolean shouldSkipClass(Class<?> clazz) {
                                                               return false;
                                                           }
                                                       })
                                                       .create();


    @Override
    public void write(JsonWriter out, CharacteristicsPutRequest value) throws IOException {

        out.beginObject();
        out.name("characteristics");
        out.beginArray();

        // An empty request list gives {"characteristics":[]}.
        for (CharacteristicsPutRequest.CharacteristicRequest cr : value.getCharacteristicRequests()) {

            out.beginObject();
            out.name("aid");
            out.value(cr.getAccessoryInstanceId());
            out.name("iid");
            out.value(cr.getCharacteristicInstanceId());
            // Event-registration entries carry no value, whatever their format.
            if (cr.isEventRegisterRequest()) {
                out.name("ev");
                out.value(cr.isRegisterForUpdates());

            } else {

                // Write entries need a non-null format, because it is dereferenced here. A format
                // matching none of the branches writes an entry with aid and iid only.
                if (cr.getFormat().equals(CharacteristicFormat.BOOL.getName())) {
                    out.name("value");
                    out.value(cr.isBooleanValue());
                } else if (CharacteristicFormat.isLongFormat(cr.getFormat())) {
                    out.name("value");
                    out.value(cr.getLongValue());

                } else if (cr.getFormat().equals(CharacteristicFormat.STRING.getName())) {
                    out.name("value");
                    out.value(cr.getStringValue());
                } else if (cr.getFormat().equals(CharacteristicFormat.FLOAT.getName())) {
                    out.name("value");
                    out.value(cr.getFloatValue());
                } else if (cr.getFormat().equals(CharacteristicFormat.TLV8.getName())) {
                    out.name("value");
                    // Base64.NO_WRAP gives one unbroken string with no line breaks or trailing
                    // newline, and this value is written as encoded.
                    out.value(Base64.encodeToString(cr.getByteArrayValue(), Base64.NO_WRAP));

                } else if (cr.getFormat().equals(CharacteristicFormat.DATA.getName())) {

                    out.name("value");
                    // Flag 0 is Base64.DEFAULT, which breaks lines every 76 characters and ends
                    // with a newline. The regex strips every CR and LF, so 60 bytes encode to 80
                    // characters on two lines and come out as one 80-character string.
                    out.value(Base64.encodeToString(cr.getByteArrayValue(), 0).replaceAll("(?:\\r\\n|\\n\\r|\\n|\\r)", ""));

                }
            }

            out.endObject();
        }

        out.endArray();
        out.endObject();
    }

    @Override
    public CharacteristicsPutRequest read(JsonReader characteristicJSON) {
        // Returning null means a Gson read through this adapter yields no object.
        return null;
    }
}
