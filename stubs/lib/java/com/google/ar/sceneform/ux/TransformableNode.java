// Stand-in for Sceneform UX (com.google.ar.sceneform.ux, not served by any registry): a selectable node with
// translation, rotation and scale controllers.
package com.google.ar.sceneform.ux;

public class TransformableNode extends BaseTransformableNode {
    private final BaseTransformationController translationController = new BaseTransformationController();
    private final BaseTransformationController rotationController = new BaseTransformationController();
    private final BaseTransformationController scaleController = new BaseTransformationController();

    public TransformableNode(TransformationSystem transformationSystem) {
        super(transformationSystem);
    }

    public BaseTransformationController getTranslationController() { return translationController; }

    public BaseTransformationController getRotationController() { return rotationController; }

    public BaseTransformationController getScaleController() { return scaleController; }

    @Override
    public boolean isTransforming() {
        // Always false here, as the controllers track no gestures; Sceneform reports true
        // mid-drag, twist or pinch.
        return translationController.isTransforming() || rotationController.isTransforming() || scaleController.isTransforming();
    }
}
