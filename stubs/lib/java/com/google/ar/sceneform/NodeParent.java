// Stand-in for Sceneform (com.google.ar.sceneform, not served by any registry): something nodes can be attached to.
package com.google.ar.sceneform;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class NodeParent {
    private final List<Node> children = new ArrayList<>();

    public final List<Node> getChildren() {
        return Collections.unmodifiableList(children);
    }

    void addChild(Node child) {
        children.add(child);
    }

    void removeChild(Node child) {
        children.remove(child);
    }
}
