/*
 * Reads a JSON object and returns the elements of its "characteristics" array as Characteristic
 * objects, each parsed by CharacteristicTypeAdapter through a shared static Gson; other keys are
 * skipped, and writing emits nothing.
 */
package me.jalnerel.jalnerel.homekitclient.networking.gson_adapters;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import io.realm.RealmObject;

import java.io.IOException;
import java.util.ArrayList;

import me.jalnerel.jalnerel.JalnerelLog;
import me.jalnerel.jalnerel.models.Characteristic;

public class CharacteristicsTypeAdapter extends TypeAdapter<ArrayList<Characteristic>> {

    /**
     * Registering CharacteristicTypeAdapter for the exact Characteristic type is what makes
     * getAdapter below return it instead of Gson's reflective adapter.
     */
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
                                                       .registerTypeAdapter(new TypeToken<Characteristic>() {}.getType(),
                                                                            new CharacteristicTypeAdapter())
                                                       .create();


    public CharacteristicsTypeAdapter() {
        super();
    }


    @Override
    public void write(JsonWriter out, ArrayList<Characteristic> value) {

    }


    @Override
    public ArrayList<Characteristic> read(JsonReader characteristicsJson)
            throws IOException {
        // Empty when the key is missing or the array has no elements.
        ArrayList<Characteristic> characteristics = new ArrayList<>();

        characteristicsJson.beginObject();

        while (characteristicsJson.hasNext()) {
            // A repeated "characteristics" key appends its elements to the same list.
            if (characteristicsJson.nextName()
                                   .equals("characteristics")) {
                characteristicsJson.beginArray();

                while (characteristicsJson.hasNext()) {
                    // Each element must be a JSON object, since CharacteristicTypeAdapter starts
                    // with beginObject.
                    Characteristic c = defaultGson.getAdapter(Characteristic.class)
                                                  .read(characteristicsJson);
                    characteristics.add(c);
                }
                characteristicsJson.endArray();
            } else {
                // Other keys are consumed whole, so the loop stays on key boundaries.
                characteristicsJson.skipValue();
            }
        }

        // Consumes the closing brace so the caller's reader continues after this object.
        characteristicsJson.endObject();

        JalnerelLog.d("Accessory.class", "create permission from characterstics Type Adapter");

        return characteristics;

    }

}
