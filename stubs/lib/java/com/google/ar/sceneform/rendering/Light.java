// Stand-in for Sceneform (com.google.ar.sceneform, not served by any registry): a light's settings (nothing renders it).
package com.google.ar.sceneform.rendering;

public class Light {
    /**
     * Only POINT here; Sceneform also has DIRECTIONAL, SPOTLIGHT and FOCUSED_SPOTLIGHT.
     */
    public enum Type { POINT }

    private final Type type;
    private final Color color;
    private final float intensity;

    private Light(Builder builder) {
        type = builder.type;
        color = builder.color;
        intensity = builder.intensity;
    }

    public static Builder builder(Type type) {
        return new Builder(type);
    }

    @Override
    public String toString() {
        return "Light{" + type + ", rgb=" + color.r + "," + color.g + "," + color.b + ", intensity=" + intensity + "}";
    }

    public static final class Builder {
        private final Type type;
        private Color color = new Color(1f, 1f, 1f);
        private float intensity = 2500f;

        private Builder(Type type) {
            this.type = type;
        }

        public Builder setColor(Color color) {
            this.color = color;
            return this;
        }

        public Builder setIntensity(float intensity) {
            this.intensity = intensity;
            return this;
        }

        public Light build() {
            return new Light(this);
        }
    }
}
