// Stand-in for Sceneform (com.google.ar.sceneform, not served by any registry): settings of the detected-plane overlay.
package com.google.ar.sceneform.rendering;

public class PlaneRenderer {
    private boolean shadowReceiver = true;

    public void setShadowReceiver(boolean shadowReceiver) {
        this.shadowReceiver = shadowReceiver;
    }
}
