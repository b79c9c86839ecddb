// Stand-in for Sceneform (com.google.ar.sceneform, not served by any registry): timing of one scene update.
package com.google.ar.sceneform;

public class FrameTime {
    private final long deltaNanos;

    FrameTime(long deltaNanos) {
        this.deltaNanos = deltaNanos;
    }

    public float getDeltaSeconds() {
        return deltaNanos / 1e9f;
    }
}
