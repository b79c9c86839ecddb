/*
 * Runs a layout editor in which the user builds a panel layout for one of several product types,
 * then sends it to an AR preview, a shop dialog or a share sheet. onViewCreated wires the controls
 * and restores the last chosen product. setCurrentProduct shows that product's view, stores it in
 * currentArPanelView and loads a layout string, preferring the deep-link argument over the one
 * saved in preferences. The panel views call back through the LightViewListener methods, which
 * refresh the count fields and save valid layouts. Count fields, a confirmation dialog and random
 * layout generation connect through validateNumberOfPanelsTextField and
 * showGenerateRandomLayoutAlert.
 */
package me.jalnerel.jalnerel.layoutassistant.fragments

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Point
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Parcelable
import android.util.Log
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.os.bundleOf
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import by.kirich1409.viewbindingdelegate.viewBinding
import com.google.android.material.button.MaterialButton
import com.google.ar.core.ArCoreApk
import com.google.ar.core.exceptions.UnavailableDeviceNotCompatibleException
import com.google.ar.core.exceptions.UnavailableUserDeclinedInstallationException
import me.jalnerel.jalnerel.Constants
import me.jalnerel.jalnerel.Helpers
import me.jalnerel.jalnerel.JalnerelApplication
import me.jalnerel.jalnerel.customui.panel.ArCanvasView
import me.jalnerel.jalnerel.customui.panel.ArPanel
import me.jalnerel.jalnerel.customui.panel.ArPanelView
import me.jalnerel.jalnerel.customui.panel.ArUlpView
import me.jalnerel.jalnerel.layoutassistant.R
import me.jalnerel.jalnerel.layoutassistant.ShopDialogHelper
import me.jalnerel.jalnerel.layoutassistant.activities.SceneformArCoreActivity
import me.jalnerel.jalnerel.layoutassistant.databinding.FragmentLayoutCreatorBinding
import me.jalnerel.jalnerel.layoutassistant.ui.productswitch.ProductSwitcherFragment
import me.jalnerel.jalnerel.utilities.SharedPreferenceHelpers
import me.jalnerel.jalnerel.utilities.hideKeyboard
import me.jalnerel.jalnerel.utilities.showKeyboard
import java.io.File
import java.io.FileOutputStream
import me.jalnerel.jalnerel.R as AppR

/**
 * Acts as the listener for whichever panel view is active; each setup method registers it with
 * setListener, and onDestroyView and setCurrentProduct detach it again.
 */
class LayoutCreatorFragment : Fragment(R.layout.fragment_layout_creator), ArPanelView.LightViewListener {

    /**
     * Bound to the fragment's view, so it may only be touched while that view exists; delayed
     * callbacks such as updatePanelNumbers check view first for this reason.
     */
    private val viewBinding by viewBinding(FragmentLayoutCreatorBinding::bind)
    /**
     * Set from the arguments in onCreate, then replaced in onViewCreated by the product last
     * stored in preferences.
     */
    private lateinit var productType: Constants.PRODUCT_TYPE
    /**
     * The view that all editing commands act on. It stays null until a setup method runs, and many
     * handlers dereference it with !!, so they assume setCurrentProduct has already run.
     */
    var currentArPanelView: ArPanelView? = null
    /**
     * Unlike the other product views, this one is not in the binding: setupCanvas builds it at
     * runtime, and onDestroyView clears it so a recreated view hierarchy gets a fresh one.
     */
    private var canvasView: ArCanvasView? = null
    private var isInLinkerMode = false
    /**
     * Stops a second random-layout confirmation from opening over the first; the dialog's dismiss
     * listener clears it.
     */
    private var isShowingAlert = false
    /**
     * Kept current by the global layout listener, which compares the visible window frame with the
     * root view height.
     */
    private var isKeyboardShowing = false
    /**
     * The ULP count field that is currently outlined, paired with the panel type it counts;
     * clearFocusAndHideInput and validation read and reset this field.
     */
    private var highlightedPanelEditTextPair: Pair<ArPanel.PanelType, EditText>? = null
    /**
     * The ULP panel type used by the add button, by field validation and by random generation; it
     * starts as the non-apex hexagon.
     */
    private var currentUlpType: ArPanel.PanelType = ArPanel.PanelType.Hexagon(false)
    /**
     * Read once, on first access; it is null when newInstance was given a null layout string.
     */
    private val deepLinkLayoutString: String? by lazy { requireArguments().getString(ARG_LAYOUT_STRING) }

    /**
     * Registered in a field initializer because the Activity Result API needs registration before
     * the fragment is started. A grant goes straight on to the AR preview; a denial only shows a
     * toast.
     */
    private val requestCameraPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
            if (isGranted) {
                startArActivity()
            } else {
                Toast.makeText(requireContext(), AppR.string.arFeatureUnavailable, Toast.LENGTH_SHORT)
                    .show()
            }
        }

    /**
     * On a denial nothing happens. On a grant, the same capture and share runs as the share
     * button's granted branch.
     */
    val requestStoragePermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
            if (isGranted) {
                // The result can arrive after the view is gone, which is why the null check
                // follows.
                val screen = view?.rootView

                if (screen != null) {
                    saveScreenshot(screen)
                }
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Needed for the product-switch item in onCreateOptionsMenu to appear.
        setHasOptionsMenu(true)
        // Throws if the argument is missing, so the fragment has to be built through newInstance.
        productType = requireArguments().getSerializable(ARG_PRODUCT_TYPE) as Constants.PRODUCT_TYPE
        isShowingAlert = false
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Refreshes the counts one second after creation, giving the panel views time to lay out
        // and load their layouts first.
        view.postDelayed({ lightViewRecentreOnFrameChanged() }, 1000)

        // Watches for layout changes and infers keyboard visibility from how much of the window is
        // still visible.
        view.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            val r = Rect()

            //r will be populated with the coordinates of your view that area still visible.
            override fun onGlobalLayout() {
                view.getWindowVisibleDisplayFrame(r)

                // Example: with a root height of 2000 px and a visible frame of 1950 px the
                // difference is 50, which counts as hidden. A visible frame of 1200 px gives 800,
                // which counts as showing.
                val heightDiff = view.rootView.height - (r.bottom - r.top)
                isKeyboardShowing = if (heightDiff<250) {
                    // Runs only on the change from showing to hidden, such as a dismissal with the
                    // back key. A field left half-edited is then reset to the real count.
                    if (isKeyboardShowing) {
                        clearFocusAndHideInput()
                    }
                    false
                } else {
                    true
                }

            }
        })

        initOnClickListeners()
        // Replaces the product type from onCreate with the last one stored, and builds that
        // product's view.
        setCurrentProduct(SharedPreferenceHelpers.getLastProductSelected(requireContext()))
    }

    private fun initOnClickListeners() {
        viewBinding.shopButton.setOnClickListener { shopButtonPressed() }

        viewBinding.needInspiration.setOnClickListener {
            val browserIntent =
                Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example/en-US/design-inspirations/"))
            startActivity(browserIntent)
        }

        // Asks for the storage permission when it is missing; otherwise captures at once. Both
        // paths end in saveScreenshot with the root view.
        viewBinding.shareButton.setOnClickListener {
            if (ContextCompat.checkSelfPermission(
                    requireContext(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
                != PackageManager.PERMISSION_GRANTED
            ) {
                requestStoragePermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            } else {
                view?.rootView?.let { saveScreenshot(it) }
            }
        }

        viewBinding.addPanelButton.setOnClickListener { addPanel() }

        viewBinding.removePanelButton.setOnClickListener {
            currentArPanelView?.removeSelectedPanel()
        }

        // The rotate buttons are visible only in linker mode, which is reachable only for the
        // canvas product, so canvasView is expected to exist here.
        viewBinding.rotateLeftButton.setOnClickListener {
            canvasView!!.rotateSelectedPanelCounterClockwise()
        }

        viewBinding.rotateRightButton.setOnClickListener {
            canvasView!!.rotateSelectedPanelClockwise()
        }

        // Asks to regenerate the layout with 0 panels, which empties it once the user confirms.
        viewBinding.deletePanelsButton.setOnClickListener {
            if (!isShowingAlert) {
                showGenerateRandomLayoutAlert(0)
            }
        }

        // Checks in order: a valid layout, API level N or newer, ARCore availability, then the
        // camera permission. Only when all of them pass does startArActivity run. An invalid
        // layout instead shows a toast and an explanatory dialog.
        viewBinding.livePreviewButton.setOnClickListener {
            if (currentArPanelView!!.isLayoutValid()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    if (maybeEnableArButton()) {
                        if (ContextCompat.checkSelfPermission(
                                requireContext(),
                                Manifest.permission.CAMERA
                            )
                            != PackageManager.PERMISSION_GRANTED
                        ) {
                            requestCameraPermissionLauncher.launch(Manifest.permission.CAMERA)
                        } else {
                            startArActivity()
                        }
                    }
                } else {
                    Toast.makeText(requireContext(), getString(AppR.string.arcoreNotSupported), Toast.LENGTH_SHORT)
                        .show()
                }
            } else {
                Toast.makeText(requireContext(), getString(AppR.string.invalidLayout), Toast.LENGTH_SHORT)
                    .show()
                showLayoutInvalidDialog()
            }
        }

        viewBinding.randomizeLayoutButton.setOnClickListener {
            val panelView = currentArPanelView
            // Tapping randomize on a layout with zero panels does nothing.
            if (panelView == null || panelView.numberOfPanels() != 0) {
                showGenerateRandomLayoutAlert()
            }
        }

        // The Done action on the keyboard triggers validation; see getPanelEditorActionListener.
        viewBinding.numberOfPanelsEditText.setOnEditorActionListener(getPanelEditorActionListener())
        viewBinding.linkerModeButton.setOnClickListener { setLinkerMode(!isInLinkerMode) }

        viewBinding.numberOfSmallTriPanelsEditText.setOnEditorActionListener(getPanelEditorActionListener())
        // Each ULP count field gets a touch listener bound to its own panel type, so a tap both
        // selects that type and controls when the field can be edited.
        viewBinding.numberOfSmallTriPanelsEditText.setOnTouchListener(getPanelEditTextTouchListener(ArPanel.PanelType.SmallTriangle))

        viewBinding.numberOfTriPanelsEditText.setOnEditorActionListener(getPanelEditorActionListener())
        viewBinding.numberOfTriPanelsEditText.setOnTouchListener(getPanelEditTextTouchListener(ArPanel.PanelType.Triangle))

        viewBinding.numberOfHexPanelsEditText.setOnEditorActionListener(getPanelEditorActionListener())
        viewBinding.numberOfHexPanelsEditText.setOnTouchListener(getPanelEditTextTouchListener(ArPanel.PanelType.Hexagon(false)))

        viewBinding.numberOfApexHexPanelsEditText.setOnEditorActionListener(getPanelEditorActionListener())
        viewBinding.numberOfApexHexPanelsEditText.setOnTouchListener(getPanelEditTextTouchListener(ArPanel.PanelType.Hexagon(true)))
    }

    /**
     * Validation must run before clearFocusAndHideInput, because that call rewrites the field to
     * the current count and would wipe out the number the user typed.
     */
    private fun getPanelEditorActionListener() = TextView.OnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                validateNumberOfPanelsTextField()
                clearFocusAndHideInput()
                true
            } else {
                false
            }
        }

    /**
     * The first tap on a field selects its panel type and highlights it. A second tap on the field
     * that is already selected opens it for editing, with the cursor at the end. The listener
     * returns true for every event, so the EditText never handles touches itself and focus comes
     * only from this code.
     */
    private fun getPanelEditTextTouchListener(ulpType: ArPanel.PanelType) = View.OnTouchListener { v, event ->
            if (event.actionMasked == MotionEvent.ACTION_UP) {
                if (currentUlpType == ulpType) {
                    val editText = v as EditText
                    editText.setSelection(editText.length())
                    v.requestFocus()
                    requireContext().showKeyboard()
                } else {
                    clearFocusAndHideInput()
                    currentUlpType = ulpType
                    highlightEditTextForUlp(currentUlpType)
                }
            }
            true
        }

    /**
     * Removes the outline from the previously highlighted field, outlines the field for ulpType,
     * records the pair and moves the background indicator beneath it.
     */
    private fun highlightEditTextForUlp(ulpType: ArPanel.PanelType) {
        if (highlightedPanelEditTextPair?.second != null) {
            highlightedPanelEditTextPair?.second?.background = null
        }

        val editText = when {
            ulpType is ArPanel.PanelType.Triangle -> {
                viewBinding.numberOfTriPanelsEditText
            }
            // The apex case has to be tested before the plain Hexagon case, because both match the
            // Hexagon type. SmallTriangle, and any other type, falls through to the else branch.
            ulpType is ArPanel.PanelType.Hexagon && ulpType.apex -> {
                viewBinding.numberOfApexHexPanelsEditText
            }
            ulpType is ArPanel.PanelType.Hexagon -> {
                viewBinding.numberOfHexPanelsEditText
            }
            else -> {
                viewBinding.numberOfSmallTriPanelsEditText
            }
        }

        editText.setBackgroundResource(R.drawable.background_panel_type_stroke)

        highlightedPanelEditTextPair = Pair(ulpType, editText)
        showEditTextBackgroundForUlp(ulpType)
    }

    private fun showEditTextBackgroundForUlp(ulpType: ArPanel.PanelType) {
        // Uses the same mapping from type to field as highlightEditTextForUlp, so the indicator
        // and the outline end up on the same field.
        val filledId = when {
            ulpType is ArPanel.PanelType.Triangle -> {
                viewBinding.numberOfTriPanelsEditText.id
            }
            ulpType is ArPanel.PanelType.Hexagon && ulpType.apex -> {
                viewBinding.numberOfApexHexPanelsEditText.id
            }
            ulpType is ArPanel.PanelType.Hexagon -> {
                viewBinding.numberOfHexPanelsEditText.id
            }
            else -> {
                viewBinding.numberOfSmallTriPanelsEditText.id
            }
        }

        val constraintSet = ConstraintSet()
        // Cloning copies the root's current constraints, so only the three connections below
        // change when the set is applied back.
        constraintSet.clone(viewBinding.rootLayout)

        val viewId = viewBinding.backgroundPanelEditText.id
        // Aligns the indicator's start, end and bottom edges with the chosen field, which places
        // it directly behind that field.
        constraintSet.connect(viewId, ConstraintSet.START, filledId, ConstraintSet.START)
        constraintSet.connect(viewId, ConstraintSet.END, filledId, ConstraintSet.END)
        constraintSet.connect(viewId, ConstraintSet.BOTTOM, filledId, ConstraintSet.BOTTOM)
        constraintSet.applyTo(viewBinding.rootLayout)
        viewBinding.backgroundPanelEditText.visibility = View.VISIBLE
    }

    private fun addPanel() {
        // At the size limit, shows a toast and adds nothing.
        if (currentArPanelView != null && !currentArPanelView!!.canAddPanels()) {
            showMaxPanelsToast(currentArPanelView!!.getPanelSizeLimit())
            return
        }
        // Skips the add while the view reports that an addition is in progress. ULP adds one panel
        // of the selected type; every other product adds a Generic panel.
        if (currentArPanelView != null && !currentArPanelView!!.isAdding()) {
            val panelType = if (productType == Constants.PRODUCT_TYPE.ULP) {
                currentUlpType
            } else {
                ArPanel.PanelType.Generic
            }
            currentArPanelView?.addNumberOfPanels(1, panelType)
            updatePanelNumbers()
        }
    }

    /**
     * Switches the editor to productType: records it in preferences, shows only its view, resets
     * the input controls and linker mode, then loads the product's layout.
     */
    private fun setCurrentProduct(productType: Constants.PRODUCT_TYPE) {
        this.productType = productType

        SharedPreferenceHelpers.putLastProductSelected(requireContext(), productType)

        // INVISIBLE rather than GONE keeps the hidden product views in the layout.
        viewBinding.auroraView.visibility = if (productType == Constants.PRODUCT_TYPE.LIGHT_PANELS) View.VISIBLE else View.INVISIBLE
        canvasView?.visibility = if (productType == Constants.PRODUCT_TYPE.CANVAS) View.VISIBLE else View.INVISIBLE
        viewBinding.ulpView.visibility = if (productType == Constants.PRODUCT_TYPE.ULP) View.VISIBLE else View.INVISIBLE
        viewBinding.elementsView.visibility = if (productType == Constants.PRODUCT_TYPE.ELEMENTS) View.VISIBLE else View.INVISIBLE
        viewBinding.linesView.visibility = if (productType == Constants.PRODUCT_TYPE.LINES) View.VISIBLE else View.INVISIBLE

        viewBinding.livePreviewButton.visibility = View.GONE

        if (productType == Constants.PRODUCT_TYPE.ULP) {
            // Restores the outline on the field of the last selected ULP type.
            highlightEditTextForUlp(currentUlpType)
        }

        // Leaves linker mode first, so the canvas-only rotate controls and the dark styling do not
        // carry over to another product.
        setLinkerMode(false)
        switchInputForPanels()

        // Detaches the previous view before the setup method below chooses and registers the new
        // current view.
        currentArPanelView?.clearListener()

        val layoutStringFromPref = SharedPreferenceHelpers.getLayoutString(requireContext(), this.productType)

        // LINES, and any other value not listed, goes to setupLines.
        when (productType) {
            Constants.PRODUCT_TYPE.LIGHT_PANELS -> setupLightPanel(layoutStringFromPref)

            Constants.PRODUCT_TYPE.CANVAS -> setupCanvas(layoutStringFromPref)

            Constants.PRODUCT_TYPE.ULP -> setupUlp(layoutStringFromPref)

            Constants.PRODUCT_TYPE.ELEMENTS -> setupElements(layoutStringFromPref)

            else -> setupLines(layoutStringFromPref)
        }
    }

    /**
     * ULP shows the group of four count fields; other products show the single count field. The
     * remove button is anchored left of the leftmost field and the add button right of the
     * rightmost. For non-ULP products both buttons hang off the same single field. The linker
     * button is shown only for the canvas product.
     */
    private fun switchInputForPanels() {
        val isULP = productType == Constants.PRODUCT_TYPE.ULP

        viewBinding.numberOfPanelsTextLayout.visibility = if (isULP) View.GONE else View.VISIBLE
        viewBinding.toggleGroupUlp.visibility = if (isULP) View.VISIBLE else View.GONE

        val constraintSet = ConstraintSet()
        constraintSet.clone(viewBinding.rootLayout)

        val leftViewId = if (isULP) {
            viewBinding.numberOfSmallTriPanelsEditText.id
        } else {
            viewBinding.numberOfPanelsTextLayout.id
        }

        val viewId = viewBinding.removePanelButton.id
        constraintSet.connect(viewId, ConstraintSet.END, leftViewId, ConstraintSet.START)
        constraintSet.connect(viewId, ConstraintSet.TOP, leftViewId, ConstraintSet.TOP)
        constraintSet.connect(viewId, ConstraintSet.BOTTOM, leftViewId, ConstraintSet.BOTTOM)

        val rightViewId = if (isULP) {
            viewBinding.numberOfApexHexPanelsEditText.id
        } else {
            leftViewId
        }

        val viewId2 = viewBinding.addPanelButton.id
        constraintSet.connect(viewId2, ConstraintSet.START, rightViewId, ConstraintSet.END)
        constraintSet.connect(viewId2, ConstraintSet.TOP, rightViewId, ConstraintSet.TOP)
        constraintSet.connect(viewId2, ConstraintSet.BOTTOM, rightViewId, ConstraintSet.BOTTOM)

        constraintSet.applyTo(viewBinding.rootLayout)

        viewBinding.linkerModeButton.visibility =
            if (productType != Constants.PRODUCT_TYPE.CANVAS) View.GONE else View.VISIBLE
    }

    /**
     * Clears any existing panels, then loads the deep-link layout if there is one, otherwise the
     * stored layout, otherwise a default single panel via initWithPanel. The boolean argument is
     * true only for the deep-link string.
     */
    private fun setupLightPanel(layoutStringFromPref: String?) {
        if (viewBinding.auroraView.childCount > 0) {
            viewBinding.auroraView.clear()
        }
        if (deepLinkLayoutString.isNullOrBlank()) {
            if (layoutStringFromPref.isNullOrBlank()) {
                viewBinding.auroraView.initWithPanel()
            } else {
                viewBinding.auroraView.initWithLayoutString(layoutStringFromPref, false)
            }
            Log.d(TAG, "layout string from shared pref: $layoutStringFromPref")
        } else {
            viewBinding.auroraView.initWithLayoutString(deepLinkLayoutString!!, true)
        }
        viewBinding.auroraView.setListener(this)
        currentArPanelView = viewBinding.auroraView
    }

    private fun setupCanvas(layoutStringFromPref: String?) {
        // The canvas view is built and loaded only once per view lifetime. Switching back to the
        // canvas product keeps its current in-memory layout instead of reloading it from
        // preferences.
        if (canvasView == null) {
            canvasView = ArCanvasView(requireContext())
            // A generated id gives the runtime-created view an id that ConstraintLayout can work
            // with.
            canvasView!!.id = ViewCompat.generateViewId()
            val layoutString = if (deepLinkLayoutString.isNullOrBlank()) layoutStringFromPref else deepLinkLayoutString
            if (layoutString.isNullOrBlank()) {
                canvasView?.initWithPanel()
            } else {
                canvasView!!.initWithLayoutString(layoutString)
            }
            canvasView?.setShouldAlwaysShowConnectors(false)
            canvasView!!.setListener(this)
            // Inserted at child index 3, so it is drawn above the root's first three children and
            // below the ones after them.
            viewBinding.rootLayout.addView(canvasView, 3)
        }
        currentArPanelView = canvasView
    }

    /**
     * Clears the view, makes it current, then loads the deep-link layout, the stored layout or a
     * default panel of currentUlpType. A layout is skipped when the view already reports the same
     * string.
     */
    private fun setupUlp(layoutStringFromPref: String?) {
        if (viewBinding.ulpView.childCount > 0) {
            viewBinding.ulpView.clear()
        }
        currentArPanelView = viewBinding.ulpView
        viewBinding.ulpView.setListener(this)
        // Keeps the outlined field in step with whatever panel type the view publishes as
        // selected.
        viewBinding.ulpView.selectedPanelType.observe(viewLifecycleOwner) { ulpType ->
            highlightEditTextForUlp(ulpType)
        }
        val layoutString = if (deepLinkLayoutString.isNullOrBlank()) layoutStringFromPref else deepLinkLayoutString
        if (layoutString.isNullOrBlank()) {
            viewBinding.ulpView.initWithPanel(currentUlpType)
        } else if (layoutString != viewBinding.ulpView.layoutString) {
            viewBinding.ulpView.initWithLayoutString(layoutString)
        }
        // Refresh the panel counts shortly after the layout has been set up
        Handler().postDelayed({ updatePanelNumbers() }, 100)
    }

    private fun setupLines(layoutStringFromPref: String?) {
        if (viewBinding.linesView.childCount > 0) {
            viewBinding.linesView.clear()
        }
        val layoutString = if (deepLinkLayoutString.isNullOrBlank()) layoutStringFromPref else deepLinkLayoutString
        currentArPanelView = viewBinding.linesView
        viewBinding.linesView.setListener(this)
        if (layoutString.isNullOrBlank()) {
            viewBinding.linesView.initWithPanel()
        } else if (layoutString != viewBinding.linesView.layoutString) {
            viewBinding.linesView.initWithLayoutString(layoutString)
        }
        // The no-argument Handler posts to the current thread's looper. The 100 ms delay lets the
        // load finish before counting; updatePanelNumbers exits if the view is gone by then.
        Handler().postDelayed({ updatePanelNumbers() }, 100)
    }

    /**
     * Follows the same steps as setupLines, for the elements view.
     */
    private fun setupElements(layoutStringFromPref: String?) {
        if (viewBinding.elementsView.childCount > 0) {
            viewBinding.elementsView.clear()
        }
        currentArPanelView = viewBinding.elementsView
        viewBinding.elementsView.setListener(this)
        val layoutString = if (deepLinkLayoutString.isNullOrBlank()) layoutStringFromPref else deepLinkLayoutString
        if (layoutString.isNullOrBlank()) {
            viewBinding.elementsView.initWithPanel()
        } else if (layoutString != viewBinding.elementsView.layoutString) {
            viewBinding.elementsView.initWithLayoutString(layoutString)
        }
        Handler().postDelayed({ updatePanelNumbers() }, 100)
    }

    /**
     * Passes the layout string, the rotation angle as a string, the product type, the total panel
     * count and the per-type counts to the AR activity, and logs an analytics event named after
     * the product.
     */
    private fun startArActivity() {
        val intent = Intent(requireContext(), SceneformArCoreActivity::class.java)
        intent.putExtra("LAYOUT_DATA", currentArPanelView!!.getLayoutString())
        intent.putExtra("ORIENTATION", currentArPanelView!!.getRotationAngle().toString())
        intent.putExtra("PRODUCT_TYPE", productType)
        intent.putExtra("NUM_PANELS", currentArPanelView!!.numberOfPanels())
        intent.putExtra("PANEL_TYPES", currentArPanelView!!.getNumberOfEachPanel())

        when (productType) {
            // LINES, and any unlisted type, is logged as ar_lines.
            Constants.PRODUCT_TYPE.LIGHT_PANELS -> JalnerelApplication.mLoggingInstance.sendFirebaseEvent("LAYOUT_ASSISTANT", "ar_lp")
            Constants.PRODUCT_TYPE.CANVAS -> JalnerelApplication.mLoggingInstance.sendFirebaseEvent("LAYOUT_ASSISTANT", "ar_canvas")
            Constants.PRODUCT_TYPE.ULP -> JalnerelApplication.mLoggingInstance.sendFirebaseEvent("LAYOUT_ASSISTANT", "ar_ulp")
            Constants.PRODUCT_TYPE.ELEMENTS -> JalnerelApplication.mLoggingInstance.sendFirebaseEvent("LAYOUT_ASSISTANT", "ar_elements")
            else -> JalnerelApplication.mLoggingInstance.sendFirebaseEvent("LAYOUT_ASSISTANT", "ar_lines")
        }

        startActivity(intent)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(AppR.menu.menu_layout_creator, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == AppR.id.action_switch_product) {
            showProductSwitcherDialog()
            return true
        }

        // Any other item is left to the default handling.
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Detaching stops the panel view from calling back into a fragment whose binding is gone.
        currentArPanelView?.clearListener()
        // The canvas view belongs to the destroyed hierarchy, so dropping it makes setupCanvas
        // build a fresh one for the next view.
        canvasView = null
    }

    private fun showProductSwitcherDialog() {
        // Opens with the current product preselected; the user's choice is sent to
        // setCurrentProduct.
        val frag = ProductSwitcherFragment.newInstance(
            productType,
            object : ProductSwitcherFragment.ProductSwitchListener {
                override fun onProductSelected(productType: Constants.PRODUCT_TYPE) {
                    setCurrentProduct(productType)
                }
            })

        frag.show(childFragmentManager, "Product Switcher")
    }

    /**
     * requestedNumPanels of 0 or more is used as given. The default -1 means the count is read
     * from input instead: ULP uses 0, and other products parse the single count field. Example: a
     * field holding "12" generates 12 panels, while a blank field regenerates with the current
     * count. Choosing No restores the fields to the real counts. Nothing opens while another alert
     * is showing or while the view is adding a panel.
     */
    private fun showGenerateRandomLayoutAlert(requestedNumPanels: Int = -1) {
        if (!isShowingAlert && !currentArPanelView!!.isAdding()) {
            isShowingAlert = true
            AlertDialog.Builder(requireContext())
                .setMessage(getString(AppR.string.confirmGenerateNewLayout))
                .setPositiveButton(getString(AppR.string.yes)) { _, _ ->
                    if (requestedNumPanels > -1) {
                        if (productType == Constants.PRODUCT_TYPE.ULP) {
                            (currentArPanelView as ArUlpView).generateRandomLayoutWithNumberOfPanels(requestedNumPanels, currentUlpType)
                        } else {
                            currentArPanelView!!.generateRandomLayoutWithNumberOfPanels(requestedNumPanels)
                        }
                    } else {
                        val size = if (productType == Constants.PRODUCT_TYPE.ULP) {
                            0
                        } else {
                            // Blank or non-numeric text falls back to the current panel count.
                            viewBinding.numberOfPanelsEditText.text.toString().toIntOrNull()
                                ?: currentArPanelView!!.numberOfPanels()
                        }
                        currentArPanelView!!.generateRandomLayoutWithNumberOfPanels(size)
                    }
                }
                .setNegativeButton(getString(AppR.string.no)) { _, _ ->
                    updatePanelNumbers()
                }
                .setOnDismissListener { isShowingAlert = false }
                .show()
        }
    }

    /**
     * Clears focus from the single count field and from the highlighted ULP field. The highlighted
     * field is reset to the view's count for its type whenever the two differ. Example: a field
     * holding "abc" parses as 0; with 5 panels of that type the field becomes "5".
     */
    private fun clearFocusAndHideInput() {
        viewBinding.numberOfPanelsEditText.clearFocus()

        highlightedPanelEditTextPair?.let {
            val editText = it.second
            val numInput = editText.text.toString().toIntOrNull() ?: 0
            val numPanels = currentArPanelView!!.numberOfPanels(it.first)

            if (numPanels != numInput) {
                editText.setText(numPanels.toString())
            }

            editText.clearFocus()
        }

        // The keyboard is hidden only when the layout listener has detected it as showing.
        if (isKeyboardShowing) {
            hideKeyboard()
        }
    }

    /**
     * For ULP, reads the highlighted field and returns when there is none; otherwise reads the
     * single count field. Blank or non-numeric text is ignored.
     */
    private fun validateNumberOfPanelsTextField() {
        val numPanelsString = if (productType == Constants.PRODUCT_TYPE.ULP) {
            highlightedPanelEditTextPair?.second?.text?.toString() ?: return
        } else {
            viewBinding.numberOfPanelsEditText.text.toString()
        }

        if (numPanelsString.isNotBlank()) {
            numPanelsString.toIntOrNull()?.let { numPanels ->

                val maxValue = if (productType == Constants.PRODUCT_TYPE.ULP) {
                    (currentArPanelView as ArUlpView).getPanelSizeLimit(currentUlpType)
                } else {
                    currentArPanelView!!.getPanelSizeLimit()
                }
                // Example: with a limit of 30, an input of 40 and 12 panels present, the user sees
                // a toast and a dialog offering 30, and the field shows 30. When the layout
                // already holds exactly the limit, the field is just reset instead.
                if (numPanels > maxValue) {
                    showMaxPanelsToast(maxValue)
                    if (currentArPanelView != null && currentArPanelView!!.numberOfPanels() == maxValue) {
                        clearFocusAndHideInput()
                    } else {
                        showGenerateRandomLayoutAlert(maxValue)
                    }

                    if (productType == Constants.PRODUCT_TYPE.ULP) {
                        highlightedPanelEditTextPair?.second?.setText(maxValue.toString())
                    } else {
                        viewBinding.numberOfPanelsEditText.setText(maxValue.toString())
                    }
                } else {
                    // A number within the limit still needs confirmation before the layout is
                    // regenerated.
                    showGenerateRandomLayoutAlert(numPanels)
                }
            }
        }
    }

    private fun showMaxPanelsToast(maxPanels: Int) {
        // The maxPanels string takes the limit as its single format argument.
        Toast.makeText(requireContext(), String.format(getString(AppR.string.maxPanels), maxPanels), Toast.LENGTH_SHORT)
            .show()
    }

    private fun updatePanelNumbers() {
        // Exits when the view is gone or the fragment is being removed or detached, because the
        // delayed posts from the setup methods may fire late.
        if (view == null || isRemoving || isDetached) return
        // ULP fills its four fields with per-type counts. Other products fill the single field:
        // Elements counts apex hexagons, and every other product counts Generic panels.
        if (productType == Constants.PRODUCT_TYPE.ULP) {
            viewBinding.numberOfHexPanelsEditText.setText(
                String.format(
                    "%d",
                    currentArPanelView?.numberOfPanels(ArPanel.PanelType.Hexagon(false))
                )
            )
            viewBinding.numberOfApexHexPanelsEditText.setText(
                String.format(
                    "%d",
                    currentArPanelView?.numberOfPanels(ArPanel.PanelType.Hexagon(true))
                )
            )
            viewBinding.numberOfSmallTriPanelsEditText.setText(
                String.format(
                    "%d",
                    currentArPanelView?.numberOfPanels(ArPanel.PanelType.SmallTriangle)
                )
            )
            viewBinding.numberOfTriPanelsEditText.setText(
                String.format(
                    "%d",
                    currentArPanelView?.numberOfPanels(ArPanel.PanelType.Triangle)
                )
            )
        } else {
            viewBinding.numberOfPanelsEditText.setText(String.format("%d", currentArPanelView!!.numberOfPanels(if (productType == Constants.PRODUCT_TYPE.ELEMENTS) ArPanel.PanelType.Hexagon(true) else ArPanel.PanelType.Generic)))
        }
    }

    /**
     * Frame changes need no response here.
     */
    override fun lightViewFrameChanged() {}

    /**
     * Each recentre refreshes the counts, since the layout may have changed.
     */
    override fun lightViewRecentreOnFrameChanged() {
        if (currentArPanelView != null) {
            updatePanelNumbers()
        }
    }

    /**
     * Saves each valid layout under its product, which is the layout setCurrentProduct restores on
     * the next switch or launch.
     */
    override fun lightViewLayoutIsValid() {
        viewBinding.livePreviewButton.setIconResource(AppR.drawable.ic_ar)
        val layoutString = currentArPanelView?.layoutString
        layoutString?.let {
            SharedPreferenceHelpers.putLayoutString(requireContext(), productType, layoutString)
        }
    }

    /**
     * Invalid layouts are not saved, so preferences keep the last valid one.
     */
    override fun lightViewLayoutIsInvalid() {
        viewBinding.livePreviewButton.setIconResource(AppR.drawable.ic_warning)
    }

    /**
     * Toggles the canvas linker view. The rotate buttons replace shop, delete and randomize, and
     * the colours switch to a dark background with white controls. Share and live preview are
     * re-anchored next to whichever buttons are now visible, and the canvas is told whether to
     * show connectors.
     */
    private fun setLinkerMode(isInLinkerMode: Boolean) {
        this.isInLinkerMode = isInLinkerMode

        viewBinding.rotateLeftButton.visibility = if (isInLinkerMode) View.VISIBLE else View.GONE
        viewBinding.rotateRightButton.visibility = if (isInLinkerMode) View.VISIBLE else View.GONE
        viewBinding.shopButton.visibility = if (isInLinkerMode) View.GONE else View.VISIBLE
        viewBinding.deletePanelsButton.visibility = if (isInLinkerMode) View.GONE else View.VISIBLE
        viewBinding.randomizeLayoutButton.visibility = if (isInLinkerMode) View.GONE else View.VISIBLE

        val colorId = if (isInLinkerMode) {
            AppR.color.canvasLayoutBackgroundDark
        } else {
            AppR.color.backgroundColor
        }

        val color = ContextCompat.getColor(requireContext(), colorId)

        viewBinding.rootLayout.setBackgroundColor(color)
        viewBinding.shareButton.backgroundTintList = ColorStateList.valueOf(color)
        val tintColor = if (isInLinkerMode) {
            Color.WHITE
        } else {
            ContextCompat.getColor(requireContext(), AppR.color.layoutAssistantToolbarForeground)
        }
        (viewBinding.shareButton as MaterialButton).iconTint = ColorStateList.valueOf(tintColor)

        val constraintSet = ConstraintSet()
        constraintSet.clone(viewBinding.rootLayout)

        val leftId = viewBinding.shareButton.id
        // In linker mode the share button sits left of rotate-left; otherwise it sits left of
        // randomize.
        val rightId = if (isInLinkerMode) viewBinding.rotateLeftButton.id else viewBinding.randomizeLayoutButton.id

        constraintSet.connect(leftId, ConstraintSet.END, rightId, ConstraintSet.START)

        val leftId2 = viewBinding.livePreviewButton.id
        val rightId2 = if (isInLinkerMode) viewBinding.rotateRightButton.id else viewBinding.shopButton.id

        constraintSet.connect(leftId2, ConstraintSet.START, rightId2, ConstraintSet.END)
        constraintSet.applyTo(viewBinding.rootLayout)

        val backgroundEditTextColor = if (isInLinkerMode) Color.WHITE else ContextCompat.getColor(requireContext(), AppR.color.layoutAssistantEditTextBackground)

        viewBinding.numberOfPanelsTextLayout.setBoxBackgroundColor(backgroundEditTextColor)
        viewBinding.livePreviewButton.backgroundTintList = ColorStateList.valueOf(if (isInLinkerMode) Color.WHITE else ContextCompat.getColor(requireContext(), AppR.color.motionIconTint))

        val iconTint = if (isInLinkerMode) ContextCompat.getColor(requireContext(), AppR.color.layoutAssistantToolbarForeground) else Color.WHITE
        viewBinding.livePreviewButton.iconTint = ColorStateList.valueOf(iconTint)

        canvasView?.setShouldAlwaysShowConnectors(isInLinkerMode)

        if (isInLinkerMode) {
            JalnerelApplication.mLoggingInstance.sendFirebaseEvent("LAYOUT_ASSISTANT", "show_linkers")

            // The flag is saved before the tip is shown, so the tip appears at most once, however
            // the dialog is closed.
            if (!SharedPreferenceHelpers.getHasSeenLinkerTip(requireContext())) {
                SharedPreferenceHelpers.putHasSeenLinkerTip(requireContext(), true)

                AlertDialog.Builder(requireContext())
                    .setTitle(AppR.string.linkerMode)
                    .setMessage(AppR.string.linkerModeHelpMessage)
                    .setPositiveButton(AppR.string.ok) { dialog, _ -> dialog.dismiss() }
                    .create()
                    .show()
            }
        }
    }

    /**
     * After the invalid-layout warning, OK puts the canvas into linker mode so its connectors are
     * visible. For other products the dialog only informs.
     */
    private fun showLayoutInvalidDialog() {
        AlertDialog.Builder(requireContext())
            .setTitle(getString(AppR.string.warning))
            .setMessage(getString(AppR.string.invalidLayoutMessage))
            .setPositiveButton(getString(AppR.string.ok)) { _, _ ->
                if (currentArPanelView == canvasView) {
                    setLinkerMode(true)
                }
            }
            .create()
            .show()
    }

    /**
     * Captures the decor view through its drawing cache and crops away the status bar, using the
     * visible frame's top as its height. Example: a 1080x2340 display with frame.top at 63 gives a
     * 1080x2277 bitmap that starts at y=63.
     */
    private fun screenShot(): Bitmap {
        val decorView = requireActivity().window.decorView
        decorView.isDrawingCacheEnabled = true
        decorView.buildDrawingCache()
        val bmp = decorView.drawingCache
        val frame = Rect()
        decorView.getWindowVisibleDisplayFrame(frame)
        val statusBarHeight = frame.top
        val point = Point()
        requireActivity().windowManager.defaultDisplay.getSize(point)
        val width = point.x
        val height = point.y
        val src = bmp
        val dest = Bitmap.createBitmap(src, 0, statusBarHeight, width, height - statusBarHeight)
        // The cache is released only after the cropped copy has been made from it.
        decorView.destroyDrawingCache()
        return dest
    }

    /**
     * Puts the canvas into screenshot mode for the length of the capture, draws view onto the
     * captured bitmap, then writes the result to a file and shares it.
     */
    fun saveScreenshot(view: View) {
        if (currentArPanelView is ArCanvasView) {
            canvasView?.setScreenshotMode(true)
        }

        val bmp = screenShot()
        //create a canvas object using the bitmap created above
        val screenCanvas = Canvas(bmp)
        //render the view on the canvas
        view.draw(screenCanvas)
        //store the screenshot to the storage
        storeBitmap(bmp)


        if (currentArPanelView is ArCanvasView) {
            canvasView?.setScreenshotMode(false)
        }
    }

    private fun storeBitmap(bitmap: Bitmap){
        // Writes to app-private storage under exportFolder, creating the folder when it is
        // missing. The file name is fixed, so each share overwrites the previous image.
        val folderLocation = File(requireContext().filesDir, "exportFolder")
        if (!folderLocation.exists()) {
            val wallpaperDirectory = folderLocation
            wallpaperDirectory.mkdir()
        }

        val file = File(folderLocation, "canvas_creator_screenshot.png")
        val path = file.absolutePath
        val imagePath = File(path)
        try {
            val resultStream = FileOutputStream(file)
            // Encoded as PNG to match the file name; the quality value is ignored for PNG.
            bitmap.compress(Bitmap.CompressFormat.PNG, 85, resultStream)
            resultStream.flush()
            resultStream.close()
            shareImage(imagePath)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun shareImage(file: File){
        // The authority has to match a FileProvider declared by the app; otherwise getUriForFile
        // throws.
        val FILE_PROVIDER = "me.jalnerel.jalnerel.GenericFileProvider"
        val uri = FileProvider.getUriForFile(requireContext(), FILE_PROVIDER, file)
        val intent = Intent()
        intent.action = Intent.ACTION_SEND
        intent.type="image/*"
        intent.putExtra(Intent.EXTRA_SUBJECT, "")
        intent.putExtra(Intent.EXTRA_TEXT, "")
        intent.putExtra(Intent.EXTRA_STREAM, uri as Parcelable?)
        // The read grant lets the receiving app open the content URI, even though the file is
        // private to this app.
        intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
        try {
            startActivity(Intent.createChooser(intent, "Share Screenshot"))
        } catch (e: ActivityNotFoundException) {
            Log.e(TAG, "Could not share screenshot with exception: $e")
        }
    }

    private fun shopButtonPressed() {
        // The shop dialog receives the product, the total panel count and the per-type counts.
        ShopDialogHelper.showShopDialog(requireActivity(), productType, currentArPanelView!!.numberOfPanels(), currentArPanelView!!.getNumberOfEachPanel())
    }

    /**
     * Returns true only when the app-level ARCore check passes and ARCore reports the device as
     * supported. Otherwise it shows a toast or an install dialog and returns false.
     */
    private fun maybeEnableArButton(): Boolean {
        if (!Helpers.isARCoreEnabled(requireContext())) {
            Toast.makeText(requireContext(), AppR.string.arcoreNotInstalled, Toast.LENGTH_LONG).show()
            return false
        }

        val availability = ArCoreApk.getInstance().checkAvailability(requireContext())
        // The retry runs on the main thread every 200 ms for as long as the availability result
        // stays transient.
        if (availability.isTransient) {
            // Re-query at 5Hz while compatibility is checked in the background.
            Handler().postDelayed({ maybeEnableArButton() }, 200)
        }

        if (!availability.isSupported) {
            val dialog = AlertDialog.Builder(requireContext())
                .setTitle(AppR.string.installARCore)
                .setMessage(AppR.string.getARCore)
                .setPositiveButton(AppR.string.ok) { _, _ ->
                    try {
                        // The true flag marks this as a user-requested install. The two exceptions
                        // map to the unsupported and not-installed toasts.
                        ArCoreApk.getInstance().requestInstall(requireActivity(), true)
                    } catch (e: UnavailableDeviceNotCompatibleException) {
                        Toast.makeText(requireContext(), AppR.string.arcoreNotSupported, Toast.LENGTH_LONG).show()
                    } catch (e: UnavailableUserDeclinedInstallationException) {
                        Toast.makeText(requireContext(), AppR.string.arcoreNotInstalled, Toast.LENGTH_LONG).show()
                    }
                }
                .setNegativeButton(AppR.string.cancel, null)
                .create()
            dialog.show()
            return false
        }
        return true
    }

    companion object {
        private const val TAG = "LayoutCreatorFrag"
        private const val ARG_PRODUCT_TYPE = "product_type"
        private const val ARG_LAYOUT_STRING = "layout_string"

        /**
         * The only code path that sets both arguments onCreate depends on; layoutString may be
         * null when there is no deep link.
         */
        fun newInstance(productType: Constants.PRODUCT_TYPE, layoutString: String?): LayoutCreatorFragment {
            return LayoutCreatorFragment().apply {
                arguments = bundleOf(
                    ARG_PRODUCT_TYPE to productType,
                    ARG_LAYOUT_STRING to layoutString
                )
            }
        }
    }
}
