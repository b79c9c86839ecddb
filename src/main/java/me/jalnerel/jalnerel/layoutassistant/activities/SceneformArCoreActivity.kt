/*
 * Shows a panel layout, passed in through the launching intent as space-separated tokens, as a 3D
 * model in an ARCore scene rendered with Sceneform. onCreate rejects devices below Android N or
 * OpenGL ES 3.0. onPostCreate opens and configures the ARCore session, starts loading the model
 * renderables for the product type, opens the plane-mode dialog and wires the buttons. The first
 * read of rootLayout builds the node tree in createPanelLayout: one child node per panel record,
 * plus a rig of coloured point lights that can orbit the layout. Renderables arrive asynchronously
 * into lateinit fields and rootLayout needs arFragment, so rootLayout must not be read before
 * onPostCreate has run and loading has finished.
 */
package me.jalnerel.jalnerel.layoutassistant.activities

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import by.kirich1409.viewbindingdelegate.viewBinding
import com.google.ar.core.Config
import com.google.ar.core.Plane
import com.google.ar.core.Session
import com.google.ar.core.exceptions.UnavailableApkTooOldException
import com.google.ar.core.exceptions.UnavailableArcoreNotInstalledException
import com.google.ar.core.exceptions.UnavailableDeviceNotCompatibleException
import com.google.ar.sceneform.ArSceneView
import com.google.ar.sceneform.FrameTime
import com.google.ar.sceneform.Node
import com.google.ar.sceneform.Scene
import com.google.ar.sceneform.math.Quaternion
import com.google.ar.sceneform.math.QuaternionEvaluator
import com.google.ar.sceneform.math.Vector3
import com.google.ar.sceneform.rendering.Color
import com.google.ar.sceneform.rendering.Light
import com.google.ar.sceneform.rendering.ModelRenderable
import com.google.ar.sceneform.ux.ArFragment
import com.google.ar.sceneform.ux.BaseTransformableNode
import com.google.ar.sceneform.ux.SelectionVisualizer
import com.google.ar.sceneform.ux.TransformableNode
import com.google.ar.sceneform.ux.TransformationSystem
import me.jalnerel.jalnerel.Constants
import me.jalnerel.jalnerel.Helpers
import me.jalnerel.jalnerel.customui.panel.ArPanel
import me.jalnerel.jalnerel.layoutassistant.R
import me.jalnerel.jalnerel.layoutassistant.ShopDialogHelper
import me.jalnerel.jalnerel.layoutassistant.databinding.ActivitySceneformArcoreBinding
import me.jalnerel.jalnerel.layoutassistant.fragments.PlaneDetectionModeFragment

class SceneformArCoreActivity : AppCompatActivity() {
    companion object {
        const val TAG = "SceneformARCoreActivity"
        const val MIN_OPENGL_VERSION = 3.0
        /**
         * Intent extra keys read by the lazy properties below. PRODUCT_TYPE and ORIENTATION must
         * be present, because productType and layoutOrientation throw on first read when their
         * extra is missing.
         */
        const val LAYOUT_DATA = "LAYOUT_DATA"
        const val PRODUCT_TYPE = "PRODUCT_TYPE"
        const val NUM_PANELS = "NUM_PANELS"
        const val PANEL_TYPES = "PANEL_TYPES"
        const val ORIENTATION = "ORIENTATION"

        // Light constants
        const val LIGHT_ROTATION_DURATION = 4000L
        /**
         * Distance of each coloured light from lightRoot's origin in scene metres, along +Y, +X,
         * -X and -Y.
         */
        const val LIGHT_DISTANCE = 0.8f

        //Scale down layout data
        const val LAYOUT_DATA_SCALE_LIGHT_PANELS = 600f
        /**
         * Divisors that turn layout coordinate units into scene metres for each product. For
         * example, a ULP panel 340 units right of the first panel lands at 340 / 680 = 0.5 m.
         */
        const val LAYOUT_DATA_SCALE_ULP = 680f
        const val LAYOUT_DATA_SCALE_CANVAS = 657.9f

        /**
         * Added to the z offset of LIGHT_PANELS children that are turned 180° about Y, e.g. a
         * computed z of 0.5 becomes 0.5663.
         */
        const val ROTATION_OFFSET_Y = .0663f
    }

    /**
     * Binds the views of activity_sceneform_arcore, which onCreate sets as the content view; it is
     * first read in onPostCreate.
     */
    internal val binding by viewBinding(ActivitySceneformArcoreBinding::bind)

    /**
     * Shown in onPostCreate and again by the plane-mode button. Its verticalPlaneMode decides
     * whether LayoutNode warns on deactivation, and the reset sets its tutorialStep back to 0.
     */
    internal lateinit var modeSelectionDialog: PlaneDetectionModeFragment

    var verticalLayoutPlacementEnabled = false

    /**
     * Layout description split on single spaces; each product branch of createPanelLayout reads
     * fixed indices from it. A missing extra is replaced by an empty string, so split never
     * receives null.
     */
    internal val layoutData by lazy {
        (intent.getStringExtra(LAYOUT_DATA) ?: "").split(' ')
    }
    /**
     * Filled asynchronously by the loaders in onPostCreate. Each field stays uninitialized until
     * its load succeeds, and the triangle models load only for ULP, so reading them earlier, or
     * for another product, throws.
     */
    private lateinit var smallTriangleRenderable: ModelRenderable
    private lateinit var triangleRenderable: ModelRenderable
    lateinit var infinitePlaneRenderable: ModelRenderable
    private lateinit var arSceneView: ArSceneView

    internal lateinit var arFragment: ArFragment
    internal lateinit var panelRenderable: ModelRenderable
    internal lateinit var verticalPlaneRenderable: ModelRenderable

    /**
     * Created in onPostCreate; the first-frame listener polls it for tracked planes.
     */
    private lateinit var arSession: Session

    /**
     * Assigned only inside createPanelLayout, so the changeLight handler checks isInitialized
     * before touching it.
     */
    internal lateinit var orbitAnimation: ObjectAnimator

    /**
     * Four light carriers placed around lightRoot at ±LIGHT_DISTANCE. They get lights only from
     * createPanelLayout and the changeLight handler.
     */
    private val yellowNode by lazy {
        Node()
    }

    private val blueNode by lazy {
        Node()
    }

    private val redNode by lazy {
        Node()
    }

    private val greenNode by lazy {
        Node()
    }

    /**
     * Pivot of the light rig. It is parented to the layout root so the lights follow the layout,
     * and orbitAnimation rotates it about Z.
     */
    private val lightRoot by lazy {
        Node()
    }

    /**
     * The changeLight handler compares the nodes' lights with these instances to tell which step
     * of the cycle is active. Lazy builds each light once, so every comparison sees the same
     * object.
     */
    private val yellowLight by lazy {
        Light.builder(Light.Type.POINT)
            .setColor(Color(1f, 1f, 0f)).build()
    }

    private val redLight by lazy {
        Light.builder(Light.Type.POINT)
            .setColor(Color(1f, 0f, 0f)).build()
    }

    private val blueLight by lazy {
        Light.builder(Light.Type.POINT)
            .setColor(Color(0f, 0f, 1f)).build()
    }

    private val greenLight by lazy {
        Light.builder(Light.Type.POINT)
            .setColor(Color(0f, 1f, 0f)).build()
    }

    /**
     * Cast to a non-null type, so a missing PRODUCT_TYPE extra throws on first read.
     */
    private val productType by lazy {
        intent.getSerializableExtra(PRODUCT_TYPE) as Constants.PRODUCT_TYPE
    }

    /**
     * Defaults to 0 when NUM_PANELS is absent; it is only forwarded to the shop dialog.
     */
    private val numPanels by lazy {
        intent.getIntExtra(NUM_PANELS, 0)
    }

    /**
     * Unchecked cast of the serialized map, which is passed to the shop dialog.
     */
    @Suppress("UNCHECKED_CAST")
    private val panelTypes by lazy {
        intent.getSerializableExtra(PANEL_TYPES) as HashMap<ArPanel.PanelType, Int>
    }

    /**
     * Negated float parsed from the ORIENTATION string, e.g. "90" gives -90f. The !! throws if the
     * extra is missing, and a non-numeric string throws NumberFormatException.
     */
    internal val layoutOrientation by lazy {
        -intent.getStringExtra(ORIENTATION)!!.toFloat()
    }

    /**
     * The first read builds the tree once. Later reads, including the plane-mode reset, reuse and
     * re-parent that same tree.
     */
    internal val rootLayout by lazy {
        createPanelLayout(layoutData)
    }

    /**
     * Both nodes are bound to the fragment's transformation system, so they can only be created
     * after onPostCreate assigns arFragment. The plane-mode reset detaches both.
     */
    internal val referencePlane by lazy {
        TransformableNode(arFragment.transformationSystem)
    }
    internal val hitTestPlane by lazy {
        TransformableNode(arFragment.transformationSystem)
    }
    /**
     * Cleared by the plane-mode reset together with the dialog's tutorialStep.
     */
    var guideFinished = false
    var modelAttached = false


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Stops before inflating the layout on an unsupported device; the check has already called
        // finish.
        if (!checkIsSupportedDeviceOrFinish(this)) {
            return
        }
        setContentView(R.layout.activity_sceneform_arcore)
    }

    /**
     * Called after onCreate and onStart. It looks up the AR fragment inflated from the layout and
     * does all of the AR setup.
     */
    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // The cast assumes that the fragment with this tag in the layout is an ArFragment.
        arFragment = supportFragmentManager.findFragmentByTag("tag_ar_fragment") as ArFragment
        arSceneView = arFragment.arSceneView

        // Planes drawn by the plane renderer do not receive shadows.
        arSceneView.planeRenderer.setShadowReceiver(false)

        // Each of the three caught ARCore errors shows a message and closes the activity, and an
        // APK that is too old reuses the not-installed message. Any other exception thrown by
        // Session propagates.
        try {
            arSession = Session(this)
        } catch (e: UnavailableApkTooOldException) {
            Toast.makeText(this, me.jalnerel.jalnerel.R.string.arcoreNotInstalled, Toast.LENGTH_LONG).show()
            finish()
            return
        } catch (e: UnavailableDeviceNotCompatibleException) {
            Toast.makeText(this, me.jalnerel.jalnerel.R.string.arcoreNotSupported, Toast.LENGTH_LONG).show()
            finish()
            return
        } catch (e: UnavailableArcoreNotInstalledException) {
            Toast.makeText(this, me.jalnerel.jalnerel.R.string.arcoreNotInstalled, Toast.LENGTH_LONG).show()
            finish()
            return
        }
        val config = Config(arSession)
        // With estimation disabled, ARCore computes no lighting estimate from the camera image.
        config.lightEstimationMode = Config.LightEstimationMode.DISABLED

        // LATEST_CAMERA_IMAGE lets each session update return without waiting for a new camera
        // frame.
        config.updateMode = Config.UpdateMode.LATEST_CAMERA_IMAGE

        arSession.configure(config)

        // The scene view renders from this configured session.
        arFragment.arSceneView.setupSession(arSession)
        // One-shot listener: on the first frame where the session tracks any plane, it shows the
        // tap hint and removes itself, so later frames skip the trackable query.
        arFragment.arSceneView.scene.addOnUpdateListener(object : Scene.OnUpdateListener {
            override fun onUpdate(frameTime: FrameTime?) {
                val trackables = arSession.getAllTrackables(Plane::class.java)
                if (trackables.isNotEmpty()) {
                    binding.tapLayout.visibility = View.VISIBLE
                    arFragment.arSceneView.scene.removeOnUpdateListener(this)
                }
            }
        })

        // Loads the panel models for the product, and each load assigns its lateinit field in
        // thenAccept. ULP also loads the two triangle models; any other product type loads nothing
        // here.
        when (productType) {
            Constants.PRODUCT_TYPE.LIGHT_PANELS -> {
                ModelRenderable.builder()
                    .setSource(this, Uri.parse("AR_Export_3.sfb"))
                    .build()
                    .thenAccept { panelRenderable = it }
                    .exceptionally {
                        // On a failed load, a centred toast is shown and the field stays
                        // uninitialized. Returning null gives the future its recovered value.
                        val toast = Toast.makeText(
                            this,
                            "Unable to load panel renderable",
                            Toast.LENGTH_LONG
                        )
                        toast.setGravity(Gravity.CENTER, 0, 0)
                        toast.show()
                        null
                    }
            }
            Constants.PRODUCT_TYPE.CANVAS -> {
                ModelRenderable.builder()
                    .setSource(this, Uri.parse("Canvas_Export_for_AR.sfb"))
                    .build()
                    .thenAccept { panelRenderable = it }
                    .exceptionally {
                        val toast = Toast.makeText(
                            this,
                            "Unable to load panel renderable",
                            Toast.LENGTH_LONG
                        )
                        toast.setGravity(Gravity.CENTER, 0, 0)
                        toast.show()
                        null
                    }
            }
            Constants.PRODUCT_TYPE.ULP -> {
                ModelRenderable.builder()
                    .setSource(this, Uri.parse("Hexagon.sfb"))
                    .build()
                    .thenAccept { panelRenderable = it }
                    .exceptionally {
                        val toast = Toast.makeText(
                            this,
                            "Unable to load panel renderable",
                            Toast.LENGTH_LONG
                        )
                        toast.setGravity(Gravity.CENTER, 0, 0)
                        toast.show()
                        null
                    }
                // Used by getRenderableForType and by the ULP branch of createPanelLayout for
                // Triangle panels and for any other non-hexagon type.
                ModelRenderable.builder()
                    .setSource(this, Uri.parse("Big Triangle.sfb"))
                    .build()
                    .thenAccept { triangleRenderable = it }
                    .exceptionally {
                        val toast = Toast.makeText(
                            this,
                            "Unable to load panel renderable",
                            Toast.LENGTH_LONG
                        )
                        toast.setGravity(Gravity.CENTER, 0, 0)
                        toast.show()
                        null
                    }

                ModelRenderable.builder()
                    .setSource(this, Uri.parse("Small Triangle.sfb"))
                    .build()
                    .thenAccept { smallTriangleRenderable = it }
                    .exceptionally {
                        val toast = Toast.makeText(
                            this,
                            "Unable to load panel renderable",
                            Toast.LENGTH_LONG
                        )
                        toast.setGravity(Gravity.CENTER, 0, 0)
                        toast.show()
                        null
                    }
            }
            else -> {}
        }
        // Loaded for every product type, whatever branch ran above.
        ModelRenderable.builder()
            .setSource(this, Uri.parse("cube.sfb"))
            .build()
            .thenAccept { verticalPlaneRenderable = it }
            .exceptionally {
                val toast = Toast.makeText(this, "Unable to load vertical plane", Toast.LENGTH_LONG)
                toast.setGravity(Gravity.CENTER, 0, 0)
                toast.show()
                null
            }

        ModelRenderable.builder()
            .setSource(this, Uri.parse("infinitePlane.sfb"))
            .build()
            .thenAccept { infinitePlaneRenderable = it }
            .exceptionally {
                val toast = Toast.makeText(this, "Unable to load vertical plane", Toast.LENGTH_LONG)
                toast.setGravity(Gravity.CENTER, 0, 0)
                toast.show()
                null
            }

        modeSelectionDialog = PlaneDetectionModeFragment()
        modeSelectionDialog.show(supportFragmentManager, TAG)


        // Plane taps go to PlaneTapListener, which receives this activity and can reach its
        // internal members.
        arFragment.setOnTapArPlaneListener(PlaneTapListener(this))

        // Each tap moves the rig one step through five states: yellow only, red only, blue only,
        // green only, then all four lit with the orbit running. The tap after that returns to
        // yellow only, with the orbit paused and the rotation zeroed. Taps do nothing until the
        // layout has been built.
        binding.changeLight.setOnClickListener {
            if (::orbitAnimation.isInitialized) {
                if (yellowNode.light == greenLight) {
                    yellowNode.light = yellowLight
                    redNode.light = redLight
                    blueNode.light = blueLight
                    greenNode.light = greenLight
                    orbitAnimation.start()
                }
                else if (yellowNode.light == blueLight) {
                    yellowNode.light = greenLight
                }
                else if (yellowNode.light == redLight) {
                    yellowNode.light = blueLight
                }
                else if (yellowNode.light == yellowLight && blueNode.light == null) {
                    yellowNode.light = redLight
                }
                else {
                    yellowNode.light = yellowLight
                    blueNode.light = null
                    redNode.light = null
                    greenNode.light = null
                    // Pausing stops the orbit, and resetting localRotation puts each light back at
                    // its starting offset before the cycle begins again.
                    orbitAnimation.pause()
                    lightRoot.localRotation = Quaternion.axisAngle(Vector3(0f, 0f, 1f), 0f)
                }
            }
        }

        // Forwards the product data from the intent to the shop dialog.
        binding.shopButton.setOnClickListener {
            ShopDialogHelper.showShopDialog(this, productType, numPanels, panelTypes)
        }

        // Resets placement so the layout can be placed again. It reopens the dialog, clears the
        // layout's transform, detaches the three placed nodes and hides the controls.
        binding.planeModeButton.setOnClickListener {
            // Turned off while detaching, because removing rootLayout from the scene deactivates
            // the LayoutNode, which would otherwise show its step-back toast.
            showDeactivateMessage = false
            modeSelectionDialog.show(supportFragmentManager, TAG)
            rootLayout.localPosition = Vector3(0f, 0f, 0f)
            rootLayout.localRotation = Quaternion.axisAngle(Vector3(0f, 0f, 0f), 0f)
            rootLayout.parent = null
            referencePlane.parent = null
            hitTestPlane.parent = null
            binding.changeLight.visibility = View.GONE
            binding.planeModeButton.visibility = View.GONE
            binding.shopButton.visibility = View.GONE
            modeSelectionDialog.tutorialStep = 0
            guideFinished = false
            showDeactivateMessage = true
        }
    }

    /**
     * Non-ULP products always get panelRenderable, whatever the value. For ULP, the type value
     * selects the big or the small triangle model, and every other type, including Hexagon, gets
     * panelRenderable.
     */
    internal fun getRenderableForType(panelTypeValue: Int): ModelRenderable {
        if (productType != Constants.PRODUCT_TYPE.ULP) {
            return panelRenderable
        }

        Log.d("arulp", "panelType: ${layoutData[3].toInt()}")
        val type = ArPanel.PanelType.fromTypeValue(panelTypeValue)

        if ( type == ArPanel.PanelType.Triangle) {
            return triangleRenderable
        } else if (type == ArPanel.PanelType.SmallTriangle) {
            return smallTriangleRenderable
        }
        return panelRenderable
    }

    /**
     * Checked by LayoutNode.onDeactivate. The plane-mode reset turns it off only while it detaches
     * the tree.
     */
    var showDeactivateMessage = true
    var shouldTranslateLayout = true

    /**
     * Root node type of the layout. When it leaves the active scene in vertical-plane mode, it
     * shows the stepBack message unless showDeactivateMessage is off.
     */
    inner class LayoutNode(transformationSystem: TransformationSystem)
        : TransformableNode(transformationSystem) {
        override fun onDeactivate() {
            super.onDeactivate()
            if (modeSelectionDialog.verticalPlaneMode && showDeactivateMessage) {
                Toast.makeText(applicationContext, me.jalnerel.jalnerel.R.string.stepBack, Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Builds a LayoutNode root, the light rig under it and one child per panel record in the
     * tokens. Panel x maps to local X and panel y to local Z at height 0, so the layout lies flat
     * in the root's XZ plane.
     */
    private fun createPanelLayout(layoutData: List<String>) : LayoutNode {

        val rootNode = LayoutNode(arFragment.transformationSystem)

        // For ULP, the root itself also shows the model for the type in token 3. For other
        // products the argument is ignored.
        rootNode.renderable = getRenderableForType(
            if (productType == Constants.PRODUCT_TYPE.ULP) layoutData[3].toInt() else 0
        )

        val startValue = Quaternion.axisAngle(Vector3(1f, 0f, 0f), 0f)

        // Keyframes at it*360/3 degrees about Z are 0, 120, 240 and 360. One pass therefore turns
        // the rig a full circle, and restarting at 0 matches the orientation at 360.
        val quatArray = Array(4) {Quaternion.axisAngle(Vector3(0f, 0f, 1f), (it*360/3).toFloat())}
        for (i in quatArray.indices) {
            quatArray[i] = Quaternion.multiply(startValue, quatArray[i])
        }

        // Animates lightRoot.localRotation through the keyframes with QuaternionEvaluator,
        // linearly and without end. setAutoCancel cancels other running animators on the same
        // target and property when this one starts.
        orbitAnimation = ObjectAnimator()
        orbitAnimation.setObjectValues(*quatArray)
        orbitAnimation.setPropertyName("localRotation")
        orbitAnimation.setEvaluator(QuaternionEvaluator())
        orbitAnimation.repeatCount = ValueAnimator.INFINITE
        orbitAnimation.repeatMode = ValueAnimator.RESTART
        orbitAnimation.interpolator = LinearInterpolator()
        orbitAnimation.setAutoCancel(true)

        // Parenting the rig to the root makes the lights move and turn with the placed layout.
        lightRoot.parent = rootNode

        orbitAnimation.target = lightRoot
        orbitAnimation.duration = LIGHT_ROTATION_DURATION

        when (productType) {
            Constants.PRODUCT_TYPE.LIGHT_PANELS -> {
                // Tokens 3 and 4 hold the first panel's coordinates, which become the origin of
                // every child offset.
                val firstPanelX = layoutData[3].toInt()
                val firstPanelY = layoutData[4].toInt()
                // Test for vertical layouts
                var layoutInVertical = false
                // Token 5 integer-divided by 60 being odd marks a vertical layout, e.g. 60 gives 1
                // (vertical) and 120 gives 2 (horizontal). A vertical layout turns the whole root
                // 180° about Y.
                if ((layoutData[5].toInt() / 60) % 2 != 0) {
                    rootNode.localRotation = Quaternion.axisAngle(Vector3(0f, 1f, 0f), 180f)
                    layoutInVertical = true
                }
                // Records are four tokens long and start at index 9: token i-2 is x, i-1 is y and
                // i is the panel's orientation value. The first record reads tokens 7, 8 and 9,
                // the next 11, 12 and 13.
                for (i in 9 until layoutData.size step 4) {
                    val child = Node()
                    child.setParent(rootNode)
                    if (!layoutInVertical) {
                        // Panels whose parity matches the layout's parity sit unturned; the others
                        // are turned 180° about Y and shifted by ROTATION_OFFSET_Y in z.
                        if ((layoutData[i].toInt() / 60) % 2 == 0) {
                            // Horizontal panels in horizontal layout
                            val x =
                                (layoutData[i - 2].toInt() - firstPanelX) / LAYOUT_DATA_SCALE_LIGHT_PANELS
                            val y =
                                -(layoutData[i - 1].toInt() - firstPanelY) / LAYOUT_DATA_SCALE_LIGHT_PANELS
                            // Example: an x token of 900 with firstPanelX 300 gives (900 - 300) /
                            // 600 = 1.0 m. The y offset is negated, so a larger layout y moves the
                            // panel towards -Z.
                            child.localPosition = Vector3(x, 0f, y)
                            child.renderable = panelRenderable
                        } else {
                            // Vertical panels in horizontal layout
                            val x =
                                (layoutData[i - 2].toInt() - firstPanelX) / LAYOUT_DATA_SCALE_LIGHT_PANELS
                            var y =
                                -(layoutData[i - 1].toInt() - firstPanelY) / LAYOUT_DATA_SCALE_LIGHT_PANELS
                            y += ROTATION_OFFSET_Y
                            child.localPosition = Vector3(x, 0f, y)
                            child.localRotation = Quaternion.axisAngle(Vector3(0f, 1f, 0f), 180f)
                            child.renderable = panelRenderable
                        }
                    } else {
                        // In a vertical layout the parity test is inverted, and both offsets
                        // switch sign compared with the horizontal case.
                        if ((layoutData[i].toInt() / 60) % 2 != 0) {
                            // Horizontal panels in vertical layout
                            val x =
                                -(layoutData[i - 2].toInt() - firstPanelX) / LAYOUT_DATA_SCALE_LIGHT_PANELS
                            val y =
                                (layoutData[i - 1].toInt() - firstPanelY) / LAYOUT_DATA_SCALE_LIGHT_PANELS
                            child.localPosition = Vector3(x, 0f, y)
                            child.renderable = panelRenderable
                        } else {
                            // Vertical panels in vertical layout
                            val x =
                                -(layoutData[i - 2].toInt() - firstPanelX) / LAYOUT_DATA_SCALE_LIGHT_PANELS
                            var y =
                                (layoutData[i - 1].toInt() - firstPanelY) / LAYOUT_DATA_SCALE_LIGHT_PANELS
                            y += ROTATION_OFFSET_Y
                            child.localPosition = Vector3(x, 0f, y)
                            child.localRotation = Quaternion.axisAngle(Vector3(0f, 1f, 0f), 180f)
                            child.renderable = panelRenderable
                        }
                    }
                }
            }
            Constants.PRODUCT_TYPE.CANVAS -> {
                // Each token is parsed as hexadecimal and narrowed to a byte, e.g. "ff" gives 255,
                // which becomes -1. Values above ff keep only their low eight bits.
                val layoutDataBytes = layoutData.map { it.toLong(16).toByte() }
                // Bytes 15 to 18 and 19 to 22 hold the first panel's X and Y, each combined into
                // an Int by Helpers.byteArrayToInt.
                val firstPanelX = Helpers.byteArrayToInt(layoutDataBytes.subList(15, 19).toByteArray())
                val firstPanelY = Helpers.byteArrayToInt(layoutDataBytes.subList(19, 23).toByteArray())

                // Records are 13 bytes long and start at byte 28: bytes i to i+3 are x and i+4 to
                // i+7 are y. The remaining bytes of each record are not read here.
                for (i in 28 until layoutData.size step 13) {
                    val child = Node()
                    child.setParent(rootNode)

                    // Offsets are the first panel minus this panel, the reverse of the other
                    // products. For example, a first X of 1316 and a panel X of 0 give 1316 /
                    // 657.9 ≈ 2.0 m.
                    val x = (firstPanelX - Helpers.byteArrayToInt(layoutDataBytes.subList(i, i + 4).toByteArray())) / LAYOUT_DATA_SCALE_CANVAS
                    val y = (firstPanelY - Helpers.byteArrayToInt(layoutDataBytes.subList(i + 4, i + 8).toByteArray())) / LAYOUT_DATA_SCALE_CANVAS
                    child.localPosition = Vector3(x, 0f, y)
                    child.renderable = panelRenderable
                }
            }
            Constants.PRODUCT_TYPE.ULP -> {
                // Tokens 4 and 5 hold the first panel's coordinates. When token 6 divided by 60 is
                // odd, the root turns 180° about Y, and child offsets keep the same signs either
                // way.
                val firstPanelX = layoutData[4].toInt()
                val firstPanelY = layoutData[5].toInt()
                if ((layoutData[6].toInt() / 60) % 2 != 0) {
                    rootNode.localRotation = Quaternion.axisAngle(Vector3(0f, 1f, 0f), 180f)
                }

                // Records are five tokens long and start at index 11: i-3 is the panel type value,
                // i-2 x, i-1 y and i the orientation value. Token i-4 is not read.
                for (i in 11 until layoutData.size step 5) {
                    val child = Node()
                    child.setParent(rootNode)

                    // Hexagons sit unturned. A Triangle is turned 90° about Y when its value
                    // divided by 60 is even, and 30° when it is odd. In the odd case it is also
                    // nudged, e.g. from (0.5, 0.5) to (0.52, 0.46).
                    when (ArPanel.PanelType.fromTypeValue(layoutData[i - 3].toInt())) {
                        is ArPanel.PanelType.Hexagon -> {
                            Log.d("arulp", "adding hex")
                            val x = (layoutData[i - 2].toInt() - firstPanelX) / LAYOUT_DATA_SCALE_ULP
                            val y = -(layoutData[i - 1].toInt() - firstPanelY) / LAYOUT_DATA_SCALE_ULP
                            child.localPosition = Vector3(x, 0f, y)
                            child.renderable = panelRenderable
                        }
                        is ArPanel.PanelType.Triangle -> {
                            Log.d("arulp", "adding triangle")
                            if ((layoutData[i].toInt() / 60) % 2 == 0) {
                                val x = (layoutData[i - 2].toInt() - firstPanelX) / LAYOUT_DATA_SCALE_ULP
                                val y = -(layoutData[i - 1].toInt() - firstPanelY) / LAYOUT_DATA_SCALE_ULP
                                child.localPosition = Vector3(x, 0f, y)
                                child.localRotation = Quaternion.axisAngle(Vector3(0f, 1f, 0f), 90f)
                                child.renderable = triangleRenderable
                            } else {
                                var x = (layoutData[i - 2].toInt() - firstPanelX) / LAYOUT_DATA_SCALE_ULP
                                var y = -(layoutData[i - 1].toInt() - firstPanelY) / LAYOUT_DATA_SCALE_ULP
                                x += .02f
                                y -= .04f
                                child.localPosition = Vector3(x, 0f, y)
                                child.localRotation = Quaternion.axisAngle(Vector3(0f, 1f, 0f), 30f)
                                child.renderable = triangleRenderable
                            }
                        }
                        else -> {
                            // Every type other than Hexagon and Triangle uses the small triangle
                            // model. In the even case it moves 0.005 m towards -Z; in the odd case
                            // x shifts by 0.012 instead of the big triangle's 0.02.
                            if ((layoutData[i].toInt() / 60) % 2 == 0) {
                                val x = (layoutData[i - 2].toInt() - firstPanelX) / LAYOUT_DATA_SCALE_ULP
                                val y = -(layoutData[i - 1].toInt() - firstPanelY) / LAYOUT_DATA_SCALE_ULP
                                child.localPosition = Vector3(x, 0f, y - .005f)
                                child.localRotation = Quaternion.axisAngle(Vector3(0f, 1f, 0f), 90f)
                                child.renderable = smallTriangleRenderable
                            } else {
                                var x = (layoutData[i - 2].toInt() - firstPanelX) / LAYOUT_DATA_SCALE_ULP
                                var y = -(layoutData[i - 1].toInt() - firstPanelY) / LAYOUT_DATA_SCALE_ULP
                                x += .012f
                                y -= .04f
                                child.localPosition = Vector3(x, 0f, y)
                                child.localRotation = Quaternion.axisAngle(Vector3(0f, 1f, 0f), 30f)
                                child.renderable = smallTriangleRenderable
                            }
                        }
                    }
                }
            }
            else -> {}
        }

        // The lights sit in lightRoot's XY plane, so rotating the rig about Z swings them around a
        // circle of radius 0.8 m. Only yellow is lit at first, which is the state the changeLight
        // cycle starts from.
        yellowNode.run {
            setParent(lightRoot)
            localPosition = Vector3(0f, LIGHT_DISTANCE, 0f)
            light = yellowLight
        }
        blueNode.run {
            setParent(lightRoot)
            localPosition = Vector3(LIGHT_DISTANCE, 0f, 0f)
        }
        redNode.run {
            setParent(lightRoot)
            localPosition = Vector3(-LIGHT_DISTANCE, 0f, 0f)
        }
        greenNode.run {
            setParent(lightRoot)
            localPosition = Vector3(0f, -LIGHT_DISTANCE, 0f)
        }

        return rootNode
    }

    /**
     * Fails on API levels below N or when the reported OpenGL ES version, parsed as a number, is
     * below 3.0: "2.0" finishes the activity while "3.2" passes. On failure it shows a toast and
     * calls finish before returning false.
     */
    private fun checkIsSupportedDeviceOrFinish(activity: Activity): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            Log.e(TAG, "Sceneform requires Android N or later")
            Toast.makeText(activity, "Sceneform requires Android N or later", Toast.LENGTH_LONG)
                .show()
            activity.finish()
            return false
        }
        val openGlVersionString =
            (activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)
                .deviceConfigurationInfo
                .glEsVersion
        if (openGlVersionString.toDouble() < MIN_OPENGL_VERSION) {
            Log.e(TAG, "Sceneform requires OpenGL ES 3.0 later")
            Toast.makeText(
                activity,
                "Sceneform requires OpenGL ES 3.0 or later",
                Toast.LENGTH_LONG
            )
                .show()
            activity.finish()
            return false
        }
        return true
    }

    /**
     * Selection visualizer whose methods do nothing, so a node that uses it shows no marker when
     * selected.
     */
    inner class CustomVisualizer : SelectionVisualizer {
        override fun applySelectionVisual(node: BaseTransformableNode?) {
            return
        }

        override fun removeSelectionVisual(node: BaseTransformableNode?) {
            return
        }

    }
}
