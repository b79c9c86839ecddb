/*
 * Reads a JSON object and returns the elements of its "accessories" array as Accessory objects,
 * skipping every other key; writing emits nothing. Each element is read by a shared static Gson
 * that ignores fields declared on RealmObject and parses nested Characteristic values with
 * CharacteristicTypeAdapter.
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
import me.jalnerel.jalnerel.models.Accessory;
import me.jalnerel.jalnerel.models.Characteristic;

public class AccessoriesTypeAdapter extends TypeAdapter<ArrayList<Accessory>> {
    /**
     * The exclusion test matches only fields whose declaring class is RealmObject itself, so
     * fields declared on model subclasses are still read. The date pattern applies to Date fields.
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


    @Override
    public void write(JsonWriter out, ArrayList<Accessory> value) {
        // will not implement
    }

    @Override
    public ArrayList<Accessory> read(JsonReader accessoryJson)
            throws IOException {
        // Stays empty if the key is missing or its array is empty.
        ArrayList<Accessory> accessories = new ArrayList<>();

        accessoryJson.beginObject();

        while (accessoryJson.hasNext()) {
            // If "accessories" appears twice, both arrays are appended to the same list.
            if (accessoryJson.nextName()
                             .equals("accessories")) {
                accessoryJson.beginArray();

                while (accessoryJson.hasNext()) {
                    // Gson caches the adapter it returns, so looking it up for each element does
                    // not rebuild it.
                    Accessory a = defaultGson.getAdapter(Accessory.class)
                                             .read(accessoryJson);
                    accessories.add(a);
                }
                accessoryJson.endArray();
            } else {
                accessoryJson.skipValue();
            }
        }

        // Consuming the closing brace leaves the reader after this object, where the caller of a
        // TypeAdapter expects it.
        accessoryJson.endObject();

        JalnerelLog.d("Accessory.class", "create permission from accessory TypeAdapter");

        return accessories;

    }
}
