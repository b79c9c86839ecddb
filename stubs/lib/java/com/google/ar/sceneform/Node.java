// Stand-in for Sceneform (com.google.ar.sceneform, not served by any registry): a scene-graph node with a local pose
// relative to its parent node (the scene is the world origin). A node is active while attached, directly or through
// its ancestors, to a Scene; onActivate/onDeactivate run when that changes.
package com.google.ar.sceneform;

import android.view.MotionEvent;

import com.google.ar.sceneform.math.Quaternion;
import com.google.ar.sceneform.math.Vector3;
import com.google.ar.sceneform.rendering.Light;
import com.google.ar.sceneform.rendering.ModelRenderable;

public class Node extends NodeParent {
    public interface OnTouchListener {
        boolean onTouch(HitTestResult hitTestResult, MotionEvent motionEvent);
    }

    private NodeParent parent;
    private Vector3 localPosition = new Vector3();
    private Quaternion localRotation = new Quaternion();
    private ModelRenderable renderable;
    private Light light;
    private OnTouchListener onTouchListener;
    private boolean active;

    public void setParent(NodeParent newParent) {
        if (newParent == parent) return;
        if (parent != null) parent.removeChild(this);
        parent = newParent;
        if (newParent != null) newParent.addChild(this);
        updateActive();
    }

    /** Same as setParent(NodeParent); lets Kotlin treat parent as a read/write property. */
    public void setParent(Node newParent) {
        setParent((NodeParent) newParent);
    }

    /** The parent node, or null when the node is detached or attached straight to the scene. */
    public Node getParent() {
        return parent instanceof Node ? (Node) parent : null;
    }

    public Scene getScene() {
        return parent instanceof Scene ? (Scene) parent : parent instanceof Node ? ((Node) parent).getScene() : null;
    }

    public void onActivate() { }

    public void onDeactivate() { }

    private void updateActive() {
        boolean nowActive = getScene() != null;
        if (nowActive != active) {
            active = nowActive;
            if (active) onActivate();
            else onDeactivate();
        }
        for (Node child : getChildren()) child.updateActive();
    }

    public Vector3 getLocalPosition() { return new Vector3(localPosition); }

    public void setLocalPosition(Vector3 position) { localPosition = new Vector3(position); }

    public Quaternion getLocalRotation() { return new Quaternion(localRotation.x, localRotation.y, localRotation.z, localRotation.w); }

    public void setLocalRotation(Quaternion rotation) { localRotation = new Quaternion(rotation.x, rotation.y, rotation.z, rotation.w); }

    public Vector3 getWorldPosition() {
        Node p = getParent();
        return p == null ? getLocalPosition() : Vector3.add(p.getWorldPosition(), p.getWorldRotation().rotateVector(localPosition));
    }

    public void setWorldPosition(Vector3 position) {
        Node p = getParent();
        localPosition = p == null ? new Vector3(position)
                : p.getWorldRotation().inverted().rotateVector(Vector3.subtract(position, p.getWorldPosition()));
    }

    public Quaternion getWorldRotation() {
        Node p = getParent();
        return p == null ? getLocalRotation() : Quaternion.multiply(p.getWorldRotation(), localRotation);
    }

    public ModelRenderable getRenderable() { return renderable; }

    public void setRenderable(ModelRenderable renderable) { this.renderable = renderable; }

    public Light getLight() { return light; }

    public void setLight(Light light) { this.light = light; }

    public void setOnTouchListener(OnTouchListener onTouchListener) { this.onTouchListener = onTouchListener; }
}
