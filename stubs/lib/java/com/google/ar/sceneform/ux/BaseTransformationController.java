// Stand-in for Sceneform UX (com.google.ar.sceneform.ux, not served by any registry): a gesture-driven transform of a
// node that can be switched off. No gesture recognition is rebuilt here.
package com.google.ar.sceneform.ux;

public class BaseTransformationController {
    private boolean enabled = true;

    public boolean isEnabled() { return enabled; }

    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    public boolean isTransforming() { return false; }
}
