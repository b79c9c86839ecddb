// Stand-in for Sceneform (com.google.ar.sceneform, not served by any registry): a linear RGBA colour.
package com.google.ar.sceneform.rendering;

public class Color {
    public float r;
    public float g;
    public float b;
    public float a = 1f;

    public Color(float r, float g, float b) {
        this.r = r;
        this.g = g;
        this.b = b;
    }

    /** From an Android ARGB colour int. */
    public Color(int argb) {
        this(android.graphics.Color.red(argb) / 255f, android.graphics.Color.green(argb) / 255f, android.graphics.Color.blue(argb) / 255f);
        a = android.graphics.Color.alpha(argb) / 255f;
    }
}
