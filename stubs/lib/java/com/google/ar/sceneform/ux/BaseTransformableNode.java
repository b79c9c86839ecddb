// Stand-in for Sceneform UX (com.google.ar.sceneform.ux, not served by any registry): a node the user can select.
package com.google.ar.sceneform.ux;

import com.google.ar.sceneform.Node;

public abstract class BaseTransformableNode extends Node {
    private final TransformationSystem transformationSystem;

    public BaseTransformableNode(TransformationSystem transformationSystem) {
        this.transformationSystem = transformationSystem;
    }

    public TransformationSystem getTransformationSystem() { return transformationSystem; }

    public boolean select() { return transformationSystem.selectNode(this); }

    public boolean isSelected() { return transformationSystem.getSelectedNode() == this; }

    public abstract boolean isTransforming();

    @Override
    public void onDeactivate() {
        if (isSelected()) transformationSystem.selectNode(null);
    }
}
