/*
 * Streams a JSON array of HSB colour objects into a Palette of packed ARGB integers. It reads one
 * object at a time and converts each with Android's Color.HSVToColor.
 */
package me.jalnerel.jalnerel.nanoleafclient.typeadaptors;

import android.graphics.Color;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

import me.jalnerel.jalnerel.models.Palette;

public class PaletteTypeAdaptor extends TypeAdapter<Palette> {

    public PaletteTypeAdaptor() {}

    @Override public void write(final JsonWriter out, final Palette value) {

    }

    @Override
    public Palette read(JsonReader in) throws IOException {

        // Each array element adds exactly one colour, even an empty object, whose components stay
        // 0.
        Palette palette = new Palette();

        in.beginArray();
        while (in.hasNext()) {
            float hue = 0;
            float brightness = 0;
            float saturation = 0;

            in.beginObject();

            // Keys may come in any order, and unknown keys are skipped. A "probability" key sets
            // the palette's main probability, so a later entry overwrites an earlier one.
            while (in.hasNext()) {
                String name = in.nextName();
                if (name.equals("hue"))
                    hue = (float)in.nextDouble();
                else if (name.equals("brightness"))
                    brightness = (float)in.nextDouble();
                else if (name.equals("saturation"))
                    saturation = (float)in.nextDouble();
                else if (name.equals("probability"))
                    palette.setMainProbability((float)in.nextDouble());
                else
                    in.skipValue();

            }

            // Hue is passed on unchanged, while saturation and brightness are scaled from 0–100 to
            // 0–1. For example, hue 120, saturation 50 and brightness 100 give {120, 0.5, 1.0}.
            float[] hsv = new float[]{hue, (saturation / 100.0f), (brightness / 100.0f)};
            Integer hsvToRGB = Color.HSVToColor(hsv);

            palette.getColours().add(hsvToRGB);

            in.endObject();
        }
        in.endArray();

        return palette;
    }
}
