/*
 * Runs the paint screen of the scene editor. It builds a panel view that matches the accessory
 * type and places it in a zoomable layout. The user can then paint, fill, erase or pan and zoom
 * it, using colours from a palette or the fixed black, white and transparent swatches. State is
 * shared through the activity-scoped SceneEditViewModel: its observers push palette, layout,
 * plugin and overlay changes into the view, and panel edits flow back through vm.setModeStatic,
 * displayOverlay or sendDisplayCommand. Enabling any one of the paint, fill or transform tools
 * turns the other two off. onViewCreated must assign the lateinit auroraView before most handlers
 * can run.
 */
package me.jalnerel.jalnerel.scenecreator.fragments

import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.view.ContextMenu
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope

import me.jalnerel.jalnerel.Helpers
import me.jalnerel.jalnerel.JalnerelApplication
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.customui.ColourView
import me.jalnerel.jalnerel.customui.PaletteView
import me.jalnerel.jalnerel.customui.panel.AuroraView
import me.jalnerel.jalnerel.customui.panel.CanvasView
import me.jalnerel.jalnerel.customui.panel.LinesView
import me.jalnerel.jalnerel.customui.panel.Panel
import me.jalnerel.jalnerel.customui.panel.PanelView
import me.jalnerel.jalnerel.customui.panel.UlpView
import me.jalnerel.jalnerel.customui.panel.ZoomableLayout
import me.jalnerel.jalnerel.models.Aurora
import me.jalnerel.jalnerel.models.Characteristic
import me.jalnerel.jalnerel.models.PluginOption
import me.jalnerel.jalnerel.scenecreator.R
import me.jalnerel.jalnerel.scenecreator.viewmodels.SceneEditViewModel
import me.jalnerel.jalnerel.utilities.SharedPreferenceHelpers
import me.jalnerel.jalnerel.R as AppR

/**
 * Acts as the listener for both the panel view and the palette view; initAuroraView and
 * onViewCreated register it with each.
 */
class SceneEditPaintFragment : Fragment(),
    PanelView.AuroraViewListener,
    PaletteView.PaletteViewListener,
    CoroutineScope by MainScope() {

    //region Properties
    lateinit var auroraView: PanelView
    /**
     * Scoped to the hosting activity, so every fragment of the scene editor reads and writes the
     * same palette, layout and overlay state.
     */
    internal val vm: SceneEditViewModel by activityViewModels()
    /**
     * Cleared after the first onResume, so the layout is recentred only once and later resumes
     * keep the user's pan and zoom.
     */
    private var isFirstResume = true
    /**
     * Passed to setTransparentPanels whenever the overlay is switched on.
     */
    var checkPreviouslyTransparent: Boolean = false
    private var selectedAnimationString: String = "STATIC"

    //endregion

    //region Static Properties + Methods
    companion object {

        /**
         * Bundle key under which newInstance stores the overlay flag.
         */
        private const val IS_OVERLAY = "EDIT_PAINT_IS_OVERLAY"
        private const val TAG = "SceneEditPaintFragment"

        /**
         * Passes the flag through fragment arguments, which the framework restores when it
         * recreates the fragment.
         */
        fun newInstance(isOverlay: Boolean): SceneEditPaintFragment {
            val fragment = SceneEditPaintFragment()
            val bundle = Bundle()
            bundle.putBoolean(IS_OVERLAY, isOverlay)
            fragment.arguments = bundle
            return fragment
        }
    }

    //endregion

    //region Fragment Lifecycle
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_scene_edit_paint, container, false) as ViewGroup
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Observers are registered before initAuroraView assigns auroraView, which is why the
        // setupVM observers check isAuroraViewInitialized.
        setupVM()
        // A missing characteristic gives null, which is passed on as an empty layout string at the
        // initAuroraView call below.
        val layoutString: String? = vm.accessory.getCharacteristic(
            "A18E7901-CFA1-4D37-A10F-0071CEEEEEBD",
            "A18E7903-CFA1-4D37-A10F-0071CEEEEEBD"
        )?.stringValue
        // Keeps the Characteristic object rather than its value, so both initAuroraView and the
        // layout observer can read the current value later.
        this@SceneEditPaintFragment.orientationString =
                vm.accessory.getCharacteristic(
                    "A18E7901-CFA1-4D37-A10F-0071CEEEEEBD",
                    "A18E7904-CFA1-4D37-A10F-0071CEEEEEBD"
                )
        this@SceneEditPaintFragment.initAuroraView(layoutString ?: "")

        // The first palette colour becomes the brush and is highlighted, so a palette must hold at
        // least one colour.
        vm.currentPalette.observe(viewLifecycleOwner, Observer {
            it?.let { palette ->
                auroraView.selectedColour = palette.coloursArray[0]
                requireView().findViewById<PaletteView>(R.id.paletteView)
                    .setColoursArray(palette.coloursArray)
                // Select the first colour view
                requireView().findViewById<PaletteView>(R.id.paletteView)
                    .selectColourAtIndex(0)
            }
        })

        // On a new layout, the panels are rebuilt, their colours are reloaded from the animation
        // being edited, and the rotation is reapplied. For example, an orientation value of 90
        // gives 90f, while a missing or non-numeric value gives 0f.
        vm.panelLayoutString.observe(viewLifecycleOwner, Observer {
            it?.let { layoutString ->
                JalnerelLog.d(TAG, "updating layout to $layoutString")
                auroraView.updateLayoutString(layoutString)
                auroraView.loadColoursFromAnimationDataString(
                    vm.currentEditingAnimation.animationData,
                    vm.isDisplayOverlay.value == true
                )
                auroraView.rotationAngle = (orientationString?.value as? Number)?.toFloat() ?: 0f
            }
        })

        // The motion card is visible only while a plugin is set, and shows the bold label
        // "Background motion:" followed by the plugin name.
        vm.currentPlugin.observe(viewLifecycleOwner, Observer {
            if (it != null) {
                requireView().findViewById<FrameLayout>(R.id.motionCard).visibility = View.VISIBLE
                val motionText =
                    "<b>${this@SceneEditPaintFragment.getString(AppR.string.backgroundMotion)}:</b> ${it.name}"
                requireView().findViewById<TextView>(R.id.motionTextView)
                    .text = HtmlCompat.fromHtml(motionText, 0)
            } else {
                requireView().findViewById<FrameLayout>(R.id.motionCard).visibility = View.GONE
            }
        })

        // The resend waits 300 ms and then reads auroraView's animation data as it stands at that
        // later time.
        vm.paletteSelected.observe(viewLifecycleOwner, Observer {
            // Palette has been changed
            if (it && vm.currentEditingAnimation.hasOverlay && vm.currentPlugin.value != null) {
                Handler().postDelayed({
                    vm.displayOverlay(auroraView.animationData()) // Display overlay for the new colours
                }, 300)
            }
        })

        // Setting isDisplayOverlay fires its observer in setupVM, which shows the transparent
        // swatch and sends the overlay.
        if (vm.currentEditingAnimation.hasOverlay) {
            vm.isDisplayOverlay.value = true
        }

        requireView().findViewById<ImageView>(R.id.paintButton).setOnClickListener {
            this@SceneEditPaintFragment.togglePaint(true)
        }

        // Makes the card clip its content to its own outline.
        requireView().findViewById<CardView>(R.id.transparentColourLayout).clipToOutline = true

        requireView().findViewById<ColourView>(R.id.blackColourView)
            .updateColour(Color.BLACK, 0, 0.0f)

        requireView().findViewById<ColourView>(R.id.whiteColourView)
            .updateColour(Color.WHITE, 0, 0.0f)

        // set up colour view listeners
        requireView().findViewById<ColourView>(R.id.whiteColourView)
            .setOnClickListener {
                transparentSelected = false
                this@SceneEditPaintFragment.toggleEraser(false)
                if (this@SceneEditPaintFragment.isTransformable) {
                    this@SceneEditPaintFragment.togglePaint(true, false)
                } else {
                    this@SceneEditPaintFragment.togglePaint(paintToggled, false)
                }
                auroraView.selectedColour =
                    ContextCompat.getColor(
                        requireContext(),
                        AppR.color.white
                    )
                requireView().findViewById<View>(R.id.transparentColourBorder)
                    .setBackgroundResource(R.drawable.frame_transparent_view)
                requireView().findViewById<PaletteView>(R.id.paletteView)
                    .unSelectColourView()

                requireView().findViewById<ColourView>(R.id.whiteColourView).isSelected = true
                requireView().findViewById<ColourView>(R.id.blackColourView).isSelected = false
            }

        // Black swatch: behaves like the white one, but also calls toggleTransform(false)
        // explicitly.
        requireView().findViewById<ColourView>(R.id.blackColourView)
            .setOnClickListener {
                transparentSelected = false
                this@SceneEditPaintFragment.toggleEraser(false)
                if (this@SceneEditPaintFragment.isTransformable) {
                    this@SceneEditPaintFragment.togglePaint(true, false)
                } else {
                    this@SceneEditPaintFragment.togglePaint(paintToggled, false)
                }
                this@SceneEditPaintFragment.toggleTransform(false)
                auroraView.selectedColour =
                    ContextCompat.getColor(
                        requireContext(),
                        AppR.color.black
                    )
                requireView().findViewById<View>(R.id.transparentColourBorder)
                    .setBackgroundResource(R.drawable.frame_transparent_view)
                requireView().findViewById<PaletteView>(R.id.paletteView)
                    .unSelectColourView()

                requireView().findViewById<ColourView>(R.id.blackColourView).isSelected = true
                requireView().findViewById<ColourView>(R.id.whiteColourView).isSelected = false

            }

        // The transparent swatch switches the view to clean mode and leaves selectedColour
        // unchanged. transparentSelected makes a fill clear every panel instead of colouring them.
        requireView().findViewById<CardView>(R.id.transparentColourLayout)
            .setOnClickListener {
                transparentSelected = true
                this@SceneEditPaintFragment.toggleEraser(true)

                requireView().findViewById<View>(R.id.transparentColourBorder)
                    .setBackgroundResource(R.drawable.frame_transparent_selected)
                requireView().findViewById<PaletteView>(R.id.paletteView)
                    .unSelectColourView()

                requireView().findViewById<ColourView>(R.id.blackColourView).isSelected = false
                requireView().findViewById<ColourView>(R.id.whiteColourView).isSelected = false
            }
        // The zoomable layout stays disabled until toggleTransform first runs.
        requireView().findViewById<ZoomableLayout>(R.id.zoomableLayout).isEnabled = false
        requireView().findViewById<ImageView>(R.id.zoomButton).setOnClickListener {
            this@SceneEditPaintFragment.toggleTransform(true)
        }

        requireView().findViewById<ImageView>(R.id.fillButton).setOnClickListener {
            this@SceneEditPaintFragment.toggleFillButton(true)
        }
        requireView().findViewById<PaletteView>(R.id.paletteView).setListener(this@SceneEditPaintFragment)
        requireView().findViewById<ImageView>(R.id.edit_palette_icon).setOnClickListener {
            this.editButtonPressed()
        }

        // Opens in paint mode, which locks the zoomable layout and may show the first-time dialog.
        togglePaint(true)
    }

    override fun onResume() {
        super.onResume()
        if (isFirstResume) {
            requireView().findViewById<ZoomableLayout>(R.id.zoomableLayout).recenter()
            isFirstResume = false
        }
    }

    override fun onDetach() {
        // Cancels any stroke still in progress before the fragment leaves its activity.
        auroraView.cancelPaint()
        super.onDetach()
    }
    //endregion

    //region Palette Button Methods
    private fun editButtonPressed() {
        // Logs an analytics event, then opens this fragment's own context menu on its root view.
        JalnerelApplication.mLoggingInstance.sendFirebaseEvent(
            "DashBoard",
            "More Options Pressed"
        )
        view?.let { fview ->
            registerForContextMenu(fview)
            activity?.openContextMenu(fview)
        }
    }

    override fun onCreateContextMenu(
        menu: ContextMenu,
        v: View,
        menuInfo: ContextMenu.ContextMenuInfo?
    ) {
        super.onCreateContextMenu(menu, v, menuInfo)
        menu.setHeaderTitle(AppR.string.moreSceneOptions)
        activity?.menuInflater?.inflate(R.menu.menu_palette_options, menu)
    }

    override fun onContextItemSelected(item: MenuItem): Boolean {
        // The menu choice is only published as a code on vm.paletteAction (new is 0, swap is 1,
        // edit is 2); this fragment takes no further action on it.
        return when (item.itemId) {
            R.id.action_new -> {
                vm.paletteAction.value = 0
                true
            }
            R.id.action_swap -> {
                vm.paletteAction.value = 1
                true
            }
            R.id.action_edit -> {
                vm.paletteAction.value = 2
                true
            }
            else -> super.onContextItemSelected(item)
        }
    }
    //endregion

    //region AuroraView Methods
    private fun initAuroraView(layoutString: String) {
        // Checks run in order, so an accessory flagged both isAurora and isCanvas gets an
        // AuroraView. Only accessories matching none of the flags get a LinesView.
        auroraView  =
            when {
                vm.accessory.isAurora -> {
                    AuroraView(requireActivity())
                }
                vm.accessory.isULP || vm.accessory.isElements -> {
                    UlpView(requireActivity())
                }
                else -> {
                    if (vm.accessory.isCanvas) {
                        CanvasView(requireActivity())
                    } else {
                        LinesView(requireActivity())
                    }
                }
            }

        // The view is added to the zoomable layout before its layout string is parsed, so it stays
        // in place even when parsing fails.
        requireView().findViewById<ZoomableLayout>(R.id.zoomableLayout).addView(auroraView)
        try {
            auroraView.initWithLayoutString(layoutString)
        } catch (e: IllegalArgumentException) {
            // An invalid layout string leaves the view without panels
        }

        // The view starts disabled; toggleTransform or a panel colour change enables it. The
        // rotation uses the same fallback to 0f as the layout observer.
        auroraView.listener = this@SceneEditPaintFragment
        auroraView.isContinuedPaintSession = true
        auroraView.isEnabled = false
        auroraView.rotationAngle = (orientationString?.value as? Number)?.toFloat() ?: 0f
    }

    /**
     * Allows code that runs before initAuroraView to test the lateinit field instead of throwing.
     */
    fun isAuroraViewInitialized(): Boolean {
        return this::auroraView.isInitialized
    }

    /**
     * Clears every panel, then pushes both the static data and the full animation data to the view
     * model.
     */
    private fun setAllTransparent() {
        auroraView.setAllTransparent()
        vm.setModeStatic(true, auroraView.getStaticAnimationData(), auroraView.animationData())
    }

    private fun enableBackgroundMotionButtons(enable: Boolean) {
        requireView().findViewById<CardView>(R.id.transparentColourLayout).visibility =
            if (enable) View.VISIBLE else View.GONE
    }

    private var paintToggled = false

    /**
     * Enabling turns off transform and fill. Disabling only cancels painting and never calls the
     * other toggles, so the toggles cannot recurse into one another. At the end, paint mode also
     * locks the zoomable layout, so a drag paints panels instead of panning.
     */
    private fun togglePaint(enable: Boolean, showPanningWarning: Boolean = true) {
        paintToggled = enable
        val buttonView = requireView().findViewById<ImageView>(R.id.paintButton)
        if (enable) {
            context?.let { fcontext ->
                if (SharedPreferenceHelpers.getIsFirstTimePainting(fcontext)) {
                    SharedPreferenceHelpers.putNotFirstTimePainting(fcontext)
                    this@SceneEditPaintFragment.showFirstTimePaintDialog()
                }
            }

            // The toast appears only when a palette is selected and the caller asks for it; the
            // white and black swatch handlers pass false.
            if (vm.paletteSelected.value!! && showPanningWarning) {
                Toast.makeText(context, AppR.string.panningDisabled, Toast.LENGTH_SHORT).show()
            }

            buttonView.setBackgroundResource(R.drawable.frame_control_icon)
            if (isTransformable) {
                toggleTransform(false)
            }

            if (isFillActive) {
                toggleFillButton(false)
            }

        } else {
            buttonView.setBackgroundResource(AppR.color.transparent)
            auroraView.cancelPaint()
        }
        auroraView.setPaintMode(paintToggled)
        requireView().findViewById<ZoomableLayout>(R.id.zoomableLayout).setLockLayout(paintToggled)
    }

    private var eraserToggled = false
    private var isFillActive = false
    private var isTransformable = false
    private var transparentSelected = false

    /**
     * Enabling the eraser ends transform mode. Disabling it leaves the other tools unchanged.
     */
    private fun toggleEraser(enable: Boolean) {
        eraserToggled = enable
        if (enable && isTransformable) {
            this@SceneEditPaintFragment.toggleTransform(false)
        }

        // set eraser
        auroraView.setCleanMode(enable)
    }

    /**
     * Both branches enable the zoomable layout; they differ only in locking. Transform mode
     * unlocks it for pan and zoom, while leaving transform mode locks it again. Enabling also
     * turns off paint and fill.
     */
    private fun toggleTransform(enable: Boolean) {
        isTransformable = enable
        if (enable) {
            requireView().findViewById<ZoomableLayout>(R.id.zoomableLayout).isEnabled = true
            requireView().findViewById<ZoomableLayout>(R.id.zoomableLayout).setLockLayout(false)
            requireView().findViewById<ImageView>(R.id.zoomButton)
                .setBackgroundResource(R.drawable.frame_control_icon)
            if (paintToggled) {
                togglePaint(false)
            }
            if (isFillActive) {
                toggleFillButton(false)
            }

        } else {
            requireView().findViewById<ZoomableLayout>(R.id.zoomableLayout).isEnabled = true
            requireView().findViewById<ImageView>(R.id.zoomButton)
                .setBackgroundResource(AppR.color.transparent)
            requireView().findViewById<ZoomableLayout>(R.id.zoomableLayout).setLockLayout(true)
        }

        // Guarded because this method can run before initAuroraView has assigned the view.
        if (isAuroraViewInitialized()) {
            auroraView.isEnabled = true
        }
    }

    /**
     * Enabling turns off paint and transform. Disabling only resets the button background.
     */
    private fun toggleFillButton(enable: Boolean) {
        isFillActive = enable
        if (enable) {
            requireView().findViewById<ImageView>(R.id.fillButton)
                .setBackgroundResource(R.drawable.frame_control_icon)
            if (paintToggled) {
                togglePaint(false)
            }

            if (isTransformable) {
                toggleTransform(false)
            }
        } else {
            requireView().findViewById<ImageView>(R.id.fillButton)
                .setBackgroundResource(AppR.color.transparent)
        }
        // The flag tells the view to report taps as fill requests; auroraViewPanelColorChanged
        // then performs the fill.
        auroraView.fillEnabled = enable
    }

    /**
     * Colours every panel with the current brush and then pushes the static data and the full
     * data.
     */
    private fun fillPanels() {
        auroraView.fillAllPanels(auroraView.selectedColour)
        vm.setModeStatic(true, auroraView.getStaticAnimationData(), auroraView.animationData())
    }

    /**
     * Public entry point that puts the screen back into paint mode.
     */
    fun init() {
        togglePaint(true)
    }
    //endregion

    //region ViewModel Listeners
    private fun setupVM() {
        // Each layout characteristic update is passed straight to vm.updateUI.
        vm.layoutCharacteristic.observe(viewLifecycleOwner, Observer {
            vm.updateUI(it)
        })

        // Keeps the transparent swatch visibility and the animation's hasOverlay flag in step with
        // the overlay state. A null value counts as false.
        vm.isDisplayOverlay.observe(viewLifecycleOwner, Observer {
            // Toggle motion UI
            enableBackgroundMotionButtons(it ?: false)

            vm.currentEditingAnimation.hasOverlay = (it ?: false)
            // Check to ensure auroraView has been initialised
            if (isAuroraViewInitialized()) {
                if (it) {
                    // User has selected overlay
                    JalnerelApplication.mLoggingInstance.sendFirebaseEvent(
                        "SCENE_CREATOR",
                        "overlay_enabled"
                    )
                    // Marks panels transparent from the edited animation's data, or from an empty
                    // string when that data is null. The overlay is then sent using the data that
                    // results.
                    auroraView.setTransparentPanels(
                        vm.currentEditingAnimation.animationData ?: "",
                        checkPreviouslyTransparent
                    )
                    vm.displayOverlay(auroraView.animationData())
                } else {
                    // User has disabled overlay
                    JalnerelApplication.mLoggingInstance.sendFirebaseEvent(
                        "SCENE_CREATOR",
                        "overlay_disabled"
                    )
                    // Removes the transparent panels and leaves eraser mode. Then either static
                    // data or a display command is sent, depending on whether a static scene is
                    // being edited.
                    auroraView.clearTransparentPanels()
                    if (eraserToggled) {
                        this@SceneEditPaintFragment.toggleEraser(false)
                    }
                    if (vm.isEditingStatic.value == true) {
                        vm.setModeStatic(
                            true,
                            auroraView.animationData(),
                            auroraView.animationData()
                        )
                    } else {
                        vm.sendDisplayCommand()
                    }
                }
            }
        })

        // Acts only while the overlay is off, because the overlay observer sends its own command.
        vm.isEditingStatic.observe(viewLifecycleOwner, Observer {
            if (vm.isDisplayOverlay.value != true) {
                // Check to ensure auroraView has been initialised
                if (isAuroraViewInitialized()) {
                    if (it == true) {
                        // Static mode sends the full animation data as both the static and the
                        // full argument.
                        vm.setModeStatic(
                            true,
                            auroraView.animationData(),
                            auroraView.animationData()
                        )
                    } else {
                        vm.sendDisplayCommand()
                    }
                }
            }
        })
    }

    //endregion

    //region View Maintenance
    private fun showFirstTimePaintDialog() {
        // Shown only while a context is attached; the OK button only closes the dialog.
        context?.let {
            AlertDialog.Builder(it)
                .setTitle(AppR.string.paintTitle)
                .setMessage(AppR.string.firstTimePainting)
                .setPositiveButton(AppR.string.ok, null)
                .show()
        }
    }

    private fun clearCanvas(pushToAurora: Boolean, panelsOn: Boolean) {
        auroraView.clearAll(panelsOn)
        vm.setModeStatic(
            pushToAurora,
            auroraView.getStaticAnimationData(),
            auroraView.animationData()
        )
    }
    //endregion

    //region AuroraViewListener Methods
    private var orientationString: Characteristic? = null
    /**
     * Stores the new angle, and advances the tutorial when it is on step 3.
     */
    override fun auroraOrientationFinished(rotationAngle: Float) {
        vm.updateOrientation(rotationAngle)
        if (vm.isDisplayingColorTutorial && vm.tutorialStep == 3) {
            vm.stepThroughSceneCreatorTutorial()
        }

    }

    /**
     * Shows the percentage and fades the panels to match. For example, a brightness of 40 gives
     * alpha 0.4, and 150 is clamped to 1.0.
     */
    override fun auroraViewBrightnessChanged(aurora: Aurora) {
        requireView().findViewById<TextView>(R.id.panelBrightnessTextView)?.let {
            val string = resources.getString(AppR.string.brightnessPercentage)
            val text = String.format(string, aurora.brightness.toInt())
            it.text = text
        }
        requireView().findViewById<ZoomableLayout>(R.id.zoomableLayout)?.let {
            it.alpha = Helpers.clamp((aurora.brightness.toFloat()) / 100.0F, 0.0F, 1.0F)
        }
        // The updated static brightness is sent together with the full animation data.
        vm.updateStaticBrightness(auroraView.animationData())
    }

    override fun auroraViewBrightnessStarted(aurora: Aurora) {
        requireView().findViewById<TextView>(R.id.panelBrightnessTextView)?.let {
            it.visibility = View.VISIBLE
        }
    }

    /**
     * Advances the tutorial on step 6, then hides the brightness UI and restores full alpha and an
     * empty background.
     */
    override fun auroraViewBrightnessFinished(aurora: Aurora) {
        if (vm.isDisplayingColorTutorial && vm.tutorialStep == 6) {
            vm.stepThroughSceneCreatorTutorial()
        }

        requireView().findViewById<View>(R.id.brightnessView).visibility = View.INVISIBLE
        requireView().findViewById<TextView>(R.id.panelBrightnessTextView).visibility = View.INVISIBLE
        requireView().findViewById<ZoomableLayout>(R.id.zoomableLayout)?.alpha = 1.0F
        requireView().findViewById<ZoomableLayout>(R.id.zoomableLayout)?.background = null
    }

    /**
     * A colour change advances the tutorial on step 4. In fill mode the transparent swatch clears
     * every panel, and any other colour fills them all. Otherwise the data is pushed and the view
     * is re-enabled.
     */
    override fun auroraViewPanelColorChanged() {
        // Panel colour has been changed
        if (vm.isDisplayingColorTutorial && vm.tutorialStep == 4) {
            vm.stepThroughSceneCreatorTutorial()
        }

        if (isFillActive) {
            if (transparentSelected) {
                this@SceneEditPaintFragment.setAllTransparent()
            } else {
                this@SceneEditPaintFragment.fillPanels()
            }
        } else {
            vm.setModeStatic(true, auroraView.getStaticAnimationData(), auroraView.animationData())
            auroraView.isEnabled = true
        }
    }

    /**
     * Panel presses need no handling here.
     */
    override fun auroraViewPanelPressed(panel: Panel) {
    }

    /**
     * Every panel may change colour.
     */
    override fun auroraViewPanelShouldChangeColor(auroraPanel: Panel): Boolean {
        return true
    }

    /**
     * Lets the panel view ask for the zoomable layout to be recentred.
     */
    override fun auroraViewRecenter() {
        requireView().findViewById<ZoomableLayout>(R.id.zoomableLayout)?.recenter()
    }
    //endregion

    //region Dialogs
    private fun checkAndShowBackgroundMotionWarning() {
        if (auroraView.doesNotHaveTransparent()) {
            context?.let {
                AlertDialog.Builder(it)
                        .setTitle(AppR.string.backgroundMotionWarning)
                        .setPositiveButton(AppR.string.ok, null)
                        .show()
            }
        }
    }
    //endregion

    //region Info Button Action
    fun showInfoButtonPressed(text: String, pluginOption: PluginOption?, primaryAction: Runnable?,
            actionStringID: Int) {
        // With no plugin option, the title and message become the generic motion strings and the
        // text argument is ignored. Without a context the method returns and shows nothing.
        val localizedName: String?
        var message = text
        if (pluginOption != null) {
            val fcontext = context ?: return
            localizedName = pluginOption.getLocalizedName(fcontext)
        } else {
            localizedName = getString(AppR.string.motion)
            message = getString(AppR.string.motionInfoText)
        }

        // With no action there is a single OK button. Otherwise a button labelled with
        // actionStringID runs primaryAction, next to a dismiss button.
        if (primaryAction == null) {
            val fcontext = context ?: return
            AlertDialog.Builder(fcontext).setTitle(localizedName).setMessage(message)
                    .setPositiveButton(getString(AppR.string.ok), null).show()
        } else {
            context?.let {
                AlertDialog.Builder(it).setTitle(localizedName).setMessage(message)
                        .setPositiveButton(
                                getString(actionStringID),
                                DialogInterface.OnClickListener { _, _ -> primaryAction.run() }
                        ).setNegativeButton(getString(AppR.string.dismiss), null).show()
            }
        }
    }

    //endregion

    //region PaletteView Methods
    override fun paletteViewCanAddColors(canAddColors: Boolean) {
    }

    override fun paletteViewFinishedEditing() {
    }

    override fun paletteViewStartedEditing() {
    }

    /**
     * Temperature variant: selecting a colour meets the tutorial objective, and unless an
     * animation is loading it sets the brush, leaves eraser mode, turns painting on if neither
     * paint nor fill is active, and deselects the fixed swatches.
     */
    override fun paletteViewSelectedColor(color: Int, temperature: Int, brightness: Int) {
        if (vm.isDisplayingColorTutorial && vm.tutorialStep == 4 && vm.tutorialObjective == 0) {
            vm.tutorialObjectiveCompleted()
        }

        if (!vm.isLoadingAnimation) {
            auroraView.selectedColour = color
            if (eraserToggled) {
                this@SceneEditPaintFragment.toggleEraser(false)
            }
            if (!paintToggled && !isFillActive) {
                this@SceneEditPaintFragment.togglePaint(true)
            }

            // Deselect the white, black and transparent colour views
            requireView().findViewById<ColourView>(R.id.whiteColourView).isSelected = false
            requireView().findViewById<ColourView>(R.id.blackColourView).isSelected = false
            requireView().findViewById<View>(R.id.transparentColourBorder)
                .setBackgroundResource(R.drawable.frame_transparent_view)
        }
        // In this variant, transparentSelected is cleared even while an animation is loading.
        transparentSelected = false
    }

    /**
     * Hue and saturation variant: behaves like the one above, except that transparentSelected is
     * cleared only when no animation is loading.
     */
    override fun paletteViewSelectedColor(
        color: Int,
        hue: Int,
        saturation: Int,
        brightness: Int
    ) {
        if (vm.isDisplayingColorTutorial && vm.tutorialStep == 4 && vm.tutorialObjective == 0) {
            vm.tutorialObjectiveCompleted()
        }

        if (!vm.isLoadingAnimation) {
            auroraView.selectedColour = color
            if (eraserToggled) {
                this@SceneEditPaintFragment.toggleEraser(false)
            }
            if (!paintToggled && !isFillActive) {
                this@SceneEditPaintFragment.togglePaint(true)
            }

            // Deselect the white, black and transparent colour views
            requireView().findViewById<ColourView>(R.id.whiteColourView).isSelected = false
            requireView().findViewById<ColourView>(R.id.blackColourView).isSelected = false
            requireView().findViewById<View>(R.id.transparentColourBorder)
                    .setBackgroundResource(R.drawable.frame_transparent_view)
            transparentSelected = false
        }
    }

    //endregion
}
