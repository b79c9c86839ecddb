/*
 * Turns taps on detected AR planes into placements of nodes owned by the activity: rootLayout,
 * referencePlane and hitTestPlane. Every tap anchors a new AnchorNode at the hit and then takes
 * one of three paths. In vertical plane mode, a horizontal tap places a reference plane whose
 * touch listener later stands the layout upright and adds a drag surface. Otherwise the layout is
 * attached on the first tap, or moved to the new anchor on later taps. Flags on the activity and
 * on modeSelectionDialog decide when the guide dialog shows and when the mode switches.
 */
package me.jalnerel.jalnerel.layoutassistant.activities

import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.Toast
import com.google.ar.core.HitResult
import com.google.ar.core.Plane
import com.google.ar.sceneform.AnchorNode
import com.google.ar.sceneform.math.Quaternion
import com.google.ar.sceneform.math.Vector3
import com.google.ar.sceneform.ux.BaseArFragment
import me.jalnerel.jalnerel.R
import kotlin.math.acos
import kotlin.math.cos
import kotlin.math.sin

//tap listener: once the user taps on a plane, the layout (or, in vertical plane mode, a reference plane) is attached.
internal class PlaneTapListener(
    private val activity: SceneformArCoreActivity
) : BaseArFragment.OnTapArPlaneListener {
    /**
     * The path depends on the tapped plane's type and on which shared nodes already have a parent;
     * a null plane never matches a type check, so it takes the horizontal layout paths.
     */
    override fun onTapPlane(hitResult: HitResult, plane: Plane?, motionEvent: MotionEvent?) {
        // Create the Anchor and the Anchor Node
        val anchor = hitResult.createAnchor()
        val anchorNode = AnchorNode(anchor)


        val scene = activity.arFragment.arSceneView.scene
        // Each tap adds a new anchor node to the scene; a tap that places nothing removes it again.
        anchorNode.setParent(scene)



        //vertical plane mode: attach the reference plane to the tapped horizontal plane
        if (plane?.type == Plane.Type.HORIZONTAL_UPWARD_FACING && activity.modeSelectionDialog.verticalPlaneMode) {
            // These are set before the early return below, so even an ignored tap hides the tap
            // hint and marks a model as attached.
            activity.modelAttached = true
            activity.binding.tapLayout.visibility = View.GONE


            // The layout and its drag surface leave the scene before a reference plane is placed;
            // showDeactivateMessage is false only while their parents change, so whatever reads it
            // in that window sees false.
            if (activity.rootLayout.parent != null) {
                //detach it from the attached node
                activity.showDeactivateMessage = false
                activity.hitTestPlane.parent = null
                activity.rootLayout.parent = null
                activity.showDeactivateMessage = true
            }

            // A reference plane is already placed, so the new anchor node is taken out of the
            // scene and its anchor detached; this tap only clears the layout.
            if (activity.referencePlane.parent != null) {
                anchorNode.setParent(null)
                anchor.detach()
                return
            }


            // The reference plane lies flat on the tapped horizontal plane, turned 180° about Y,
            // and is selected so gestures go to it before the user fixes the layout on it.
            activity.referencePlane.apply {
                parent = anchorNode

                select()

                renderable = activity.verticalPlaneRenderable
                transformationSystem.selectionVisualizer =
                    activity.CustomVisualizer()
                localRotation =
                    Quaternion.axisAngle(Vector3(0f, 1f, 0f), 180f)

                // A gesture with more than one pointer blocks placement until the next
                // single-finger ACTION_DOWN. When the last finger lifts after a pinch, the event
                // is an ACTION_UP with pointerCount 1, and without this block it would place the
                // layout.
                setOnTouchListener { hitTestResult, motionEvent ->
                    if (motionEvent.pointerCount > 1) {
                        activity.verticalLayoutPlacementEnabled = false
                    }
                    if (motionEvent.action == MotionEvent.ACTION_DOWN && motionEvent.pointerCount == 1
                    ) {
                        activity.verticalLayoutPlacementEnabled = true
                    }

                    // Placement needs a single-finger release that was not part of a
                    // transformation-system move or rotate.
                    if (motionEvent.action == MotionEvent.ACTION_UP && motionEvent.pointerCount == 1
                        && !isTransforming && activity.verticalLayoutPlacementEnabled
                    ) {
                        activity.rootLayout.apply {
                            // The layout takes the reference plane's anchor node as its parent, so
                            // it stays anchored after the reference plane is detached at the end
                            // of this block.
                            parent = activity.referencePlane.parent
                            select()

                            // Element 3 of layoutData picks the renderable; parseInt throws
                            // NumberFormatException if that element is not an integer.
                            renderable =
                                activity.getRenderableForType(Integer.parseInt(activity.layoutData[3]))

                            scaleController.isEnabled = false
                            transformationSystem.selectionVisualizer =
                                activity.CustomVisualizer()

                            // Rotations apply right to left: first layoutOrientation about Y, then
                            // -90° about X to tip the layout from flat to upright, then the
                            // reference plane's rotation, so the layout follows the way the user
                            // turned the reference plane.
                            localRotation = Quaternion.multiply(
                                activity.referencePlane.localRotation,
                                Quaternion.multiply(
                                    Quaternion.axisAngle(
                                        Vector3(1f, 0f, 0f),
                                        -90f
                                    ),
                                    Quaternion.axisAngle(
                                        Vector3(0f, 1f, 0f),
                                        activity.layoutOrientation
                                    )
                                )
                            )

                            // This is set after the parent, so the world-space hit point on the
                            // reference plane becomes the layout's position under the anchor.
                            worldPosition = hitTestResult.point

                            translationController.isEnabled = false

                            activity.binding.changeLight.visibility = View.VISIBLE
                            // guideFinished is set right after this, so later placements skip this
                            // guide.
                            if (!activity.modeSelectionDialog.skipGuideVertical && !activity.guideFinished) {
                                activity.modeSelectionDialog.show(
                                    activity.supportFragmentManager,
                                    "SceneformARCoreActivity"
                                )
                            }
                            activity.guideFinished = true

                            //add infinite plane
                            //shift it back along the reference plane's rotation axis
                            activity.hitTestPlane.apply {
                                // With all controllers off, this plane never moves by gesture and
                                // only serves as a surface for touch hits while the layout is
                                // dragged.
                                translationController.isEnabled = false
                                rotationController.isEnabled = false
                                scaleController.isEnabled = false

                                parent = anchorNode
                                renderable =
                                    activity.infinitePlaneRenderable
                                // For a rotation about Y, w is cos(θ/2), so acos(w)·2 recovers θ
                                // in radians; the initial 180° gives w = 0 and θ = π. The value is
                                // captured here, so later drags keep this angle after the
                                // reference plane is gone.
                                val infinitePlaneAxisRad =
                                    acos(activity.referencePlane.localRotation.w.toDouble()) * 2
                                Log.d(
                                    "SceneformARCoreActivity",
                                    "infinitePlaneAxisRad: $infinitePlaneAxisRad; dx: ${sin(infinitePlaneAxisRad)}; dz: ${cos(infinitePlaneAxisRad)}"
                                )

                                // This offsets the plane by 0.04 against (sin θ, cos θ) in anchor
                                // space; with θ = π, sin is 0 and cos is -1, so x stays the same
                                // and z grows by 0.04.
                                localPosition = Vector3(
                                    (localPosition.x - sin(infinitePlaneAxisRad) * 0.04).toFloat(),
                                    localPosition.y,
                                    localPosition.z - (cos(infinitePlaneAxisRad) * 0.04).toFloat()
                                )
                                localRotation = Quaternion.multiply(
                                    activity.referencePlane.localRotation,
                                    Quaternion.axisAngle(Vector3(0f, 1f, 0f), 180f)
                                )
                                // ACTION_UP re-arms dragging; a second pointer hands selection to
                                // rootLayout and stops dragging, so two-finger gestures act on the
                                // layout instead.
                                setOnTouchListener { hitTestResult, motionEvent ->
                                    if (motionEvent.action == MotionEvent.ACTION_UP) {
                                        activity.shouldTranslateLayout = true
                                    }
                                    if (motionEvent.pointerCount > 1) {
                                        activity.rootLayout.select()
                                        activity.shouldTranslateLayout = false
                                    } else if (motionEvent.action == MotionEvent.ACTION_MOVE) {
                                        // Only moves that hit this plane itself count, not hits on
                                        // the layout. The layout jumps to the hit point and is
                                        // then moved 0.02 along (sin θ, cos θ), the opposite sign
                                        // to the plane's 0.04 offset.
                                        if (hitTestResult.node == this && activity.shouldTranslateLayout) {
                                            activity.rootLayout.apply {
                                                worldPosition = hitTestResult.point
                                                localPosition = Vector3(
                                                    (localPosition.x + sin(
                                                        infinitePlaneAxisRad
                                                    ) * 0.02).toFloat(),
                                                    localPosition.y,
                                                    localPosition.z + (cos(
                                                        infinitePlaneAxisRad
                                                    ) * 0.02).toFloat()
                                                )
                                            }
                                        }
                                    }
                                    // Returning false leaves the event unconsumed by this
                                    // listener.
                                    false
                                }
                            }

                            //detach reference horizontal plane
                            activity.referencePlane.parent = null
                        }
                    }
                    false
                }
            }

            // guideFinished stays false here, so the same check can show the guide again once the
            // layout is placed on the reference plane.
            if (!activity.modeSelectionDialog.skipGuideVertical && !activity.guideFinished) {
                activity.modeSelectionDialog.show(
                    activity.supportFragmentManager,
                    "SceneformARCoreActivity"
                )
            }
            // Returning here keeps horizontal taps in vertical plane mode out of the layout paths
            // below.
            return
        }


        //if the layout isn't attached yet:
        if (activity.rootLayout.parent == null) {
            // On first placement the layout uses panelRenderable, has scaling off, and faces 180°
            // plus layoutOrientation about Y; with layoutOrientation 90 that is 270°.
            activity.modelAttached = true
            activity.binding.tapLayout.visibility = View.GONE

            activity.rootLayout.parent = anchorNode
            activity.rootLayout.select()

            activity.rootLayout.renderable = activity.panelRenderable
            activity.rootLayout.scaleController.isEnabled = false
            activity.rootLayout.transformationSystem.selectionVisualizer =
                activity.CustomVisualizer()
            activity.rootLayout.localRotation =
                Quaternion.axisAngle(
                    Vector3(0F, 1F, 0F),
                    180f + activity.layoutOrientation
                )

            activity.binding.changeLight.visibility = View.VISIBLE

            //a vertical plane was tapped in vertical plane mode: switch modes
            if (plane?.type == Plane.Type.VERTICAL && activity.modeSelectionDialog.verticalPlaneMode) {
                // A vertical tap in vertical plane mode places the flat layout on the vertical
                // anchor and leaves that mode: the tutorial restarts at step 1 and both helper
                // planes are removed.
                activity.modeSelectionDialog.verticalPlaneMode = false
                activity.modeSelectionDialog.tutorialStep = 1
                activity.referencePlane.parent = null
                activity.hitTestPlane.parent = null
                Toast.makeText(
                    this.activity,
                    R.string.modeSwitchedToTextured,
                    Toast.LENGTH_LONG
                )
                    .show()
            }
            // Unlike the later path, this check ignores guideFinished, so the horizontal guide
            // shows on every first attachment unless it is skipped.
            if (!activity.modeSelectionDialog.skipGuideHorizontal) {
                activity.modeSelectionDialog.show(
                    activity.supportFragmentManager,
                    "SceneformARCoreActivity"
                )
            }
            activity.guideFinished = true
            return
        }


        //subsequent map attachments:
        activity.rootLayout.apply {
            // Later taps move the existing layout: its position resets to the new anchor's origin,
            // the default facing returns, and translation, which vertical placement turns off, is
            // turned back on.
            localPosition = Vector3(0f, 0f, 0f)
            localRotation =
                Quaternion.axisAngle(
                    Vector3(0F, 1F, 0F),
                    180f + activity.layoutOrientation
                )
            translationController.isEnabled = true
        }

        //a vertical plane was tapped in vertical plane mode
        if (plane?.type == Plane.Type.VERTICAL && activity.modeSelectionDialog.verticalPlaneMode) {
            //re-parent without showing the deactivate message
            activity.showDeactivateMessage = false
            activity.rootLayout.parent = anchorNode
            activity.showDeactivateMessage = true
        } else {
            activity.rootLayout.parent = anchorNode
        }
        activity.rootLayout.select()

        activity.binding.changeLight.visibility = View.VISIBLE

        //switch modes
        if (plane?.type == Plane.Type.VERTICAL && activity.modeSelectionDialog.verticalPlaneMode) {
            activity.modeSelectionDialog.verticalPlaneMode = false
            activity.modeSelectionDialog.tutorialStep = 1
            activity.referencePlane.parent = null
            activity.hitTestPlane.parent = null
            Toast.makeText(
                this.activity,
                R.string.modeSwitchedToTextured,
                Toast.LENGTH_LONG
            )
                .show()

        }
        if (!activity.guideFinished && !activity.modeSelectionDialog.skipGuideHorizontal
        ) {
            activity.modeSelectionDialog.show(
                activity.supportFragmentManager,
                "SceneformARCoreActivity"
            )
        }
        // guideFinished is set at the end of this path even when no dialog was shown.
        activity.guideFinished = true
    }

}
