/*
 * Reads one characteristic JSON object into a Characteristic, taking keys in any order. Strings,
 * booleans, ids and permissions are set as they are read. The numeric value, minValue and maxValue
 * are held as doubles until the whole object is read, because only then is "format" known and the
 * numbers can go to the float or long setters. Writing emits nothing.
 */
package me.jalnerel.jalnerel.homekitclient.networking.gson_adapters;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import io.realm.RealmList;
import io.realm.RealmObject;

import java.io.IOException;

import me.jalnerel.jalnerel.JalnerelLog;
import me.jalnerel.jalnerel.models.Characteristic;

public class CharacteristicTypeAdapter extends TypeAdapter<Characteristic> {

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
    public void write(JsonWriter out, Characteristic value) {
        // will not implement
    }

    @Override
    public Characteristic read(JsonReader characteristicJSON) throws IOException {
        Characteristic characteristic = new Characteristic();

        characteristicJSON.beginObject();

        // All three stay 0 when the key is absent, null or of another token type.
        double doubleValue = 0;
        double maxValue = 0;
        double minValue = 0;

        while (characteristicJSON.hasNext()) {

            String nextName = characteristicJSON.nextName();

            if (nextName.equals("type")) {

                characteristic.setType(characteristicJSON.nextString());
            } else if (nextName.equals("description")) {

                characteristic.setDescription(characteristicJSON.nextString());
            } else if (nextName.equals("value")) {

                JsonToken token = characteristicJSON.peek();
                // A null value is consumed and sets nothing.
                if (token.equals(JsonToken.NULL)) {
                    characteristicJSON.skipValue();
                } else if (token.equals(JsonToken.BOOLEAN)) {
                    // Boolean and string values are stored at once, whatever the format.
                    characteristic.setBooleanValue(characteristicJSON.nextBoolean());
                } else if (token.equals(JsonToken.STRING)) {
                    characteristic.setStringValue(characteristicJSON.nextString());
                } else if (token.equals(JsonToken.NUMBER)) {
                    // A number is kept for the format step after the loop.
                    doubleValue = characteristicJSON.nextDouble();
                }
            } else if (nextName.equals("maxValue")) {

                JsonToken maxValueToken = characteristicJSON.peek();
                if (maxValueToken.equals(JsonToken.NULL)) {
                    characteristicJSON.skipValue();
                } else if (maxValueToken.equals(JsonToken.NUMBER)) {
                    maxValue = characteristicJSON.nextDouble();
                }
            } else if (nextName.equals("minValue")) {

                JsonToken minValueToken = characteristicJSON.peek();
                if (minValueToken.equals(JsonToken.NULL)) {
                    characteristicJSON.skipValue();
                } else if (minValueToken.equals(JsonToken.NUMBER)) {
                    minValue = characteristicJSON.nextDouble();
                }
            } else if (nextName.equals("format")) {

                characteristic.setFormat(characteristicJSON.nextString());
            } else if (nextName.equals("iid")) {

                // nextLong needs an integral iid, and a fractional one throws.
                characteristic.setCharacteristicInstanceId(characteristicJSON.nextLong());
            } else if (nextName.equals("perms")) {

                characteristicJSON.beginArray();
                // A fresh list replaces any earlier one, and names are added in array order.
                characteristic.setPermissions(new RealmList<>());

                while (characteristicJSON.hasNext()) {
                    characteristic.getPermissions()
                                  .add(characteristicJSON.nextString());
                }

                characteristicJSON.endArray();
            } else {
                // Unknown keys are skipped along with their whole value, nested or not.
                characteristicJSON.skipValue();
            }

        }
        // For {"format":"float","value":21.5,"minValue":10,"maxValue":38} the float setters get
        // 21.5, 10 and 38. A missing format, or one matching none of the branches, leaves the
        // buffered numbers unused.
        if (characteristic.getFormat() != null && characteristic.getFormat()
                                                                .equals("float")) {
            characteristic.setFloatValue((float) doubleValue);
            characteristic.setFloatMinValue((float) minValue);
            characteristic.setFloatMaxValue((float) maxValue);
        } else if (characteristic.getFormat() != null && (characteristic.getFormat()
                                                                        .contains("int"))) {
            // The contains test matches any format with "int" in it, such as "int" or "uint8". The
            // cast truncates toward zero, so a value of 3.7 stores 3.
            characteristic.setLongValue((long) doubleValue);
            characteristic.setLongMinValue((long) minValue);
            characteristic.setLongMaxValue((long) maxValue);

        } else if (characteristic.getFormat() != null && characteristic.getFormat()
                                                                       .equals("bool") && doubleValue != 0) {
            // A "bool" characteristic given a number counts any nonzero value as true, such as 1.
            // A numeric 0 sets nothing, leaving the boolean as it was.
            characteristic.setBooleanValue(true);
        }

        // Closes the object so the reader is left after it, ready for the next array element.
        characteristicJSON.endObject();

        JalnerelLog.d("Accessory.class", "create permission from Json: " + characteristic.getDescription());

        return characteristic;
    }

    }
