// Stand-in for Sceneform UX (com.google.ar.sceneform.ux, not served by any registry): tracks the one selected node.
package com.google.ar.sceneform.ux;

public class TransformationSystem {
    private SelectionVisualizer selectionVisualizer;
    private BaseTransformableNode selectedNode;

    public TransformationSystem(SelectionVisualizer selectionVisualizer) {
        this.selectionVisualizer = selectionVisualizer;
    }

    public SelectionVisualizer getSelectionVisualizer() { return selectionVisualizer; }

    public void setSelectionVisualizer(SelectionVisualizer selectionVisualizer) {
        if (selectedNode != null) this.selectionVisualizer.removeSelectionVisual(selectedNode);
        this.selectionVisualizer = selectionVisualizer;
        if (selectedNode != null) selectionVisualizer.applySelectionVisual(selectedNode);
    }

    public BaseTransformableNode getSelectedNode() { return selectedNode; }

    /** Selects node (null clears the selection); a node that is not in a scene cannot be selected. */
    public boolean selectNode(BaseTransformableNode node) {
        if (node != null && node.getScene() == null) return false;
        if (selectedNode != null) selectionVisualizer.removeSelectionVisual(selectedNode);
        selectedNode = node;
        if (node != null) selectionVisualizer.applySelectionVisual(node);
        return true;
    }
}
