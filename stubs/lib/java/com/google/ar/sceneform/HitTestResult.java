// Stand-in for Sceneform (com.google.ar.sceneform, not served by any registry): the node and world point a touch hit.
package com.google.ar.sceneform;

import com.google.ar.sceneform.math.Vector3;

public class HitTestResult {
    private final Node node;
    private final Vector3 point;

    public HitTestResult(Node node, Vector3 point) {
        this.node = node;
        this.point = point;
    }

    public Node getNode() {
        return node;
    }

    public Vector3 getPoint() {
        return new Vector3(point);
    }
}
