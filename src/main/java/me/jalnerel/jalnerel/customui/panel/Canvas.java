/*
 * A panel model built on Aurora that also records a light shape. The two shorter constructors
 * chain into the longest one, filling in a colour of -1 and then a SQUARE shape, and only the
 * longest one calls Aurora's constructor, passing every value except the shape.
 */
package me.jalnerel.jalnerel.customui.panel;

import android.content.Context;
import android.graphics.Point;

import me.jalnerel.jalnerel.models.Aurora;
import me.jalnerel.jalnerel.models.Light;

public class Canvas extends Aurora {
    private Light.ShapeType shapeType;

    public Canvas(Context context, int panelID, Point centre, float sideLength, float orientation, float brightness, int index) {
           // Without a colour argument, -1 is forwarded as the colour, and the next constructor
           // then supplies the SQUARE shape.
           this(context, panelID, centre, sideLength, orientation, -1, brightness, index);
    }

    public Canvas(Context context, int panelID, Point centre, float sideLength, float orientation, int color, float brightness, int index) {
        this(context, panelID, centre, sideLength, orientation, color, brightness, index, Light.ShapeType.SQUARE);
    }

    public Canvas(Context context, int panelID, Point centre, float sideLength, float orientation, int color, float brightness, int index, Light.ShapeType shapeType) {
        super(context, panelID, centre, sideLength, orientation, color, brightness, index, false);
        this.shapeType = shapeType;
    }

    /**
     * Returns false for every Canvas, whatever Aurora itself would report.
     */
    @Override
    public boolean isRhythm() {
        return false;
    }

    public Light.ShapeType getShapeType() {
        return shapeType;
    }
}
