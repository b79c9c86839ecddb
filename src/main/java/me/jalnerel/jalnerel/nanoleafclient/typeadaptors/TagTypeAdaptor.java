/*
 * Reads a JSON array of strings into a RealmList of Tag objects, making one Tag per string with
 * that string as its name. For example, ["a","b"] gives two tags.
 */
package me.jalnerel.jalnerel.nanoleafclient.typeadaptors;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import io.realm.RealmList;

import java.io.IOException;

import me.jalnerel.jalnerel.models.Tag;

public class TagTypeAdaptor extends TypeAdapter<RealmList<Tag>> {

        @Override
        public void write (JsonWriter out, RealmList<Tag> tags) {

        }

        @Override
        public RealmList<Tag> read (JsonReader in) throws IOException {
            RealmList<Tag> tags = new RealmList<Tag>();

            in.beginArray();
            while (in.hasNext()) {
                Tag tag = new Tag();
                // Each element must be a string: nextString throws IllegalStateException on any
                // other token, such as a nested object.
                tag.setName(in.nextString());
                tags.add(tag);
            }
            in.endArray();

            return tags;

        }
}
