/*
 * Shows a three-page color picker pager with an optional palette strip above it, and switches
 * pages only through two toggle buttons. The fragment shares its state through an activity-scoped
 * ColorPickerViewModel: palette selections write currentColor and set the updateColorWheel and
 * updatePicker flags, and every page switch writes currentPage. onViewCreated must run setUpView
 * before setUpViewModel and initialize, because initialize reads vm and switches the pager that
 * setUpView configured. The controls that appear and whether the palette is editable are decided
 * once, from vm.bulbs, vm.accessory and vm.shouldShowPaletteLayout, when the view is created.
 */
package me.jalnerel.jalnerel.colorpicker.fragments

import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.fragment.app.FragmentPagerAdapter
import androidx.lifecycle.ViewModelProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import me.jalnerel.jalnerel.colorpicker.R
import me.jalnerel.jalnerel.colorpicker.adapters.ColorPickerPagerAdapter
import me.jalnerel.jalnerel.colorpicker.viewmodels.ColorPickerViewModel
import me.jalnerel.jalnerel.customui.MainViewTabPager
import me.jalnerel.jalnerel.customui.PaletteView
import me.jalnerel.jalnerel.fragments.ServiceBoundFragment

/**
 * Receives palette callbacks as the PaletteView listener, and gets a main-dispatcher coroutine
 * scope through delegation to MainScope().
 */
class ColorPickerFragment :
    ServiceBoundFragment(),
    PaletteView.PaletteViewListener,
    CoroutineScope by MainScope() {

    companion object {
        const val TAG = "ColorPickerFragment"
        /**
         * These indices are used both as the pager's currentItem and as the value stored in
         * vm.currentPage.
         */
        const val COLORS_FRAG_INDEX = 0
        const val WHITES_FRAG_INDEX = 1
        const val ADVANCED_FRAG_INDEX = 2
        const val TOTAL_COLOR_PICKER_TAB_ITEMS = 3
    }

    /**
     * Reading this before setUpViewModel runs throws UninitializedPropertyAccessException.
     */
    lateinit var vm: ColorPickerViewModel
    private lateinit var colorPickerPagerAdapter : FragmentPagerAdapter

    private var isCreatingBasicScene = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_color_picker, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setUpView()
        setUpViewModel()
        initialize()
    }

    private fun setUpView() {
        // Uses childFragmentManager so the page fragments are nested inside this fragment's
        // lifecycle.
        colorPickerPagerAdapter = ColorPickerPagerAdapter(childFragmentManager)

        val pager = requireView().findViewById<MainViewTabPager>(R.id.pager)
        // With 3 pages this gives a limit of 2, so every page stays alive and switching never
        // recreates one.
        pager.offscreenPageLimit = TOTAL_COLOR_PICKER_TAB_ITEMS - 1
        pager.adapter = colorPickerPagerAdapter
        // Swiping is turned off, so the pager changes pages only through setCurrentPage.
        pager.setPagingEnabled(false)

        requireView().findViewById<PaletteView>(R.id.paletteView).setListener(this)
    }

    private fun setUpViewModel() {
        // Scoping the ViewModel to the activity gives every fragment in that activity the same
        // instance; activity!! throws if the fragment is detached.
        val viewModelProvider = ViewModelProvider(activity!!)
        vm = viewModelProvider.get(ColorPickerViewModel::class.java)
    }

    private fun initialize() {
        // There are three cases: with bulbs set, the palette, toggles and add button are all
        // hidden; with no accessory, the add button is shown; otherwise the add button is hidden
        // and the palette is centred.
        if (vm.bulbs.value != null) {
            requireView().findViewById<PaletteView>(R.id.paletteView).visibility = View.GONE
            requireView().findViewById<Group>(R.id.togglesLayout).visibility = View.GONE
            requireView().findViewById<RelativeLayout>(R.id.addColoursButtonLayout).visibility = View.GONE
        } else if (vm.accessory.value == null) {
            requireView().findViewById<RelativeLayout>(R.id.addColoursButtonLayout).visibility = View.VISIBLE
        } else {
            requireView().findViewById<RelativeLayout>(R.id.addColoursButtonLayout).visibility = View.GONE
            requireView().findViewById<PaletteView>(R.id.paletteView).centerHorizontal()
        }

        if (vm.shouldShowPaletteLayout) {
            requireView().findViewById<PaletteView>(R.id.paletteView).setEditing(true)
            val coloursArray = vm.palette.value?.coloursArray
            if (coloursArray != null) {
                requireView().findViewById<PaletteView>(R.id.paletteView).setColoursArray(coloursArray)
            }

            // After loading, the first stored colour becomes current; an empty palette instead
            // gets a placeholder colour of -1, so the selection of index 0 below has an entry.
            if (requireView().findViewById<PaletteView>(R.id.paletteView).coloursArray.isNotEmpty()) {
                vm.currentColor.value =
                    requireView().findViewById<PaletteView>(R.id.paletteView).coloursArray[0]
            } else {
                vm.currentColor.value = -1
                requireView().findViewById<PaletteView>(R.id.paletteView).addColour(-1, 0, 0, 100)
            }

            requireView().findViewById<PaletteView>(R.id.paletteView).selectColourAtIndex(0)
            requireView().findViewById<PaletteView>(R.id.paletteView).clipChildren = true
            requireView().findViewById<View>(R.id.editingPaletteOverlay).visibility =
                View.INVISIBLE
            requireView().findViewById<ImageView>(R.id.paletteDeleteIcon).visibility =
                View.INVISIBLE
            // The delete icon's window position exists only after layout. Its bounds are therefore
            // its location plus its measured size, e.g. an icon at (40, 900) measuring 48x48 gives
            // Rect(40, 900, 88, 948). The listener then removes itself so this runs only once.
            requireView().findViewById<ImageView>(R.id.paletteDeleteIcon).viewTreeObserver.addOnGlobalLayoutListener(
                object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        val coordinates = IntArray(2)
                        requireView().findViewById<ImageView>(R.id.paletteDeleteIcon)
                            .getLocationInWindow(coordinates)
                        requireView().findViewById<PaletteView>(
                            R.id.paletteView
                        ).setDeletionRectBounds(
                            Rect(
                                coordinates[0],
                                coordinates[1],
                                coordinates[0] + requireView().findViewById<ImageView>(R.id.paletteDeleteIcon).measuredWidth,
                                coordinates[1] + requireView().findViewById<ImageView>(R.id.paletteDeleteIcon).measuredHeight
                            )
                        )
                        requireView().findViewById<ImageView>(R.id.paletteDeleteIcon)
                            .viewTreeObserver.removeOnGlobalLayoutListener(this)
                    }
                })
            // addColour returning false means the palette refused the colour, and a dialog reports
            // the maximum-colours message; on success the new -1 colour becomes current.
            requireView().findViewById<ImageView>(R.id.addColoursButton).setOnClickListener(object :
                View.OnClickListener {
                override fun onClick(view: View) {
                    val addColorRet =
                        requireView().findViewById<PaletteView>(R.id.paletteView).addColour(-1, 0, 0, 100)
                    if (addColorRet) {
                        vm.currentColor.value = -1
                    } else {
                        AlertDialog.Builder(context!!)
                            .setMessage(getString(me.jalnerel.jalnerel.R.string.maximumColors))
                            .setPositiveButton(getString(me.jalnerel.jalnerel.R.string.ok), null)
                            .show()
                    }
                }
            })
        } else {
            // Without a palette, the palette layout is hidden and the pager's margins are zeroed.
            // Assigning layoutParams back to itself makes the pager apply the changed margins.
            requireView().findViewById<RelativeLayout>(R.id.paletteViewLayout).visibility = View.GONE
            (requireView().findViewById<MainViewTabPager>(R.id.pager).layoutParams as ConstraintLayout.LayoutParams).setMargins(0, 0, 0, 0)
            requireView().findViewById<MainViewTabPager>(R.id.pager).layoutParams =
                requireView().findViewById<MainViewTabPager>(R.id.pager).layoutParams
        }

        // Every view creation starts on the colours page, whatever vm.currentPage held before.
        setCurrentPage(COLORS_FRAG_INDEX)

        requireView().findViewById<ImageView>(R.id.advancedToggle).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(view: View) {
                advancedTogglePressed()
            }
        })

        requireView().findViewById<ImageView>(R.id.colorWheelToggle).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(view: View) {
                colorWheelTogglePressed()
            }
        })
    }

    /**
     * Only the packed colour is stored; the two flags ask the colour wheel and picker observers to
     * refresh from it.
     */
    override fun paletteViewSelectedColor(
        color: Int,
        hue: Int,
        saturation: Int,
        brightness: Int
    ) {
        vm.currentColor.value = color
        vm.updateColorWheel.value = true
        vm.updatePicker.value = true
    }

    /**
     * The temperature-based selection is ignored here, so white selections do not change
     * vm.currentColor.
     */
    override fun paletteViewSelectedColor(color: Int, temperature: Int, brightness: Int) {
        // do nothing
    }

    override fun paletteViewCanAddColors(canAddColors: Boolean) {
        // do nothing
    }

    /**
     * The overlay and delete icon are visible only while the palette is being edited; initialize
     * starts them INVISIBLE.
     */
    override fun paletteViewStartedEditing() {
        requireView().findViewById<View>(R.id.editingPaletteOverlay).visibility = View.VISIBLE
        requireView().findViewById<ImageView>(R.id.paletteDeleteIcon).visibility =
            View.VISIBLE
    }

    override fun paletteViewFinishedEditing() {
        requireView().findViewById<View>(R.id.editingPaletteOverlay).visibility =
            View.INVISIBLE
        requireView().findViewById<ImageView>(R.id.paletteDeleteIcon).visibility =
            View.INVISIBLE
    }

    /**
     * Advanced acts as an on/off switch: it goes to the advanced page from either the colours or
     * the whites page, and back to colours from advanced.
     */
    private fun advancedTogglePressed() {
        when (requireView().findViewById<MainViewTabPager>(R.id.pager).currentItem) {
            COLORS_FRAG_INDEX -> {
                setCurrentPage(ADVANCED_FRAG_INDEX)
            }
            WHITES_FRAG_INDEX -> {
                setCurrentPage(ADVANCED_FRAG_INDEX)
            }
            ADVANCED_FRAG_INDEX -> {
                setCurrentPage(COLORS_FRAG_INDEX)
            }
        }
    }

    /**
     * Reaches the whites page only when vm.hasWhiteLightTab is true; otherwise the button does
     * nothing on the colours page and returns to colours from advanced.
     */
    private fun colorWheelTogglePressed() {
        when (requireView().findViewById<MainViewTabPager>(R.id.pager).currentItem) {
            COLORS_FRAG_INDEX -> {
                if (vm.hasWhiteLightTab.value == true) {
                    setCurrentPage(WHITES_FRAG_INDEX)
                }
            }
            WHITES_FRAG_INDEX -> {
                setCurrentPage(COLORS_FRAG_INDEX)
            }
            ADVANCED_FRAG_INDEX -> {
                if (vm.hasWhiteLightTab.value == true) {
                    setCurrentPage(WHITES_FRAG_INDEX)
                } else {
                    setCurrentPage(COLORS_FRAG_INDEX)
                }
            }
        }
    }

    /**
     * vm.currentPage is written before the pager moves, and the switch has no animation. The
     * toggle icons are then set from the new page and vm.hasWhiteLightTab.
     */
    private fun setCurrentPage(pageIndex: Int) {
        vm.currentPage.value = pageIndex
        requireView().findViewById<MainViewTabPager>(R.id.pager).setCurrentItem(pageIndex, false)
        when (pageIndex) {
            COLORS_FRAG_INDEX -> {
                requireView().findViewById<ImageView>(R.id.advancedToggle).setBackgroundResource(R.drawable.background_color_picker_tab_button)
                // On this page the wheel toggle shows the CCT icon only when a whites page can be
                // reached.
                if (vm.hasWhiteLightTab.value == true) {
                    requireView().findViewById<ImageView>(R.id.colorWheelToggle).setImageResource(R.drawable.ic_color_cct)
                } else {
                    requireView().findViewById<ImageView>(R.id.colorWheelToggle).setImageResource(R.drawable.ic_color_hsv)
                }
                requireView().findViewById<ImageView>(R.id.advancedToggle).visibility = View.VISIBLE
            }
            WHITES_FRAG_INDEX -> {
                // From whites the wheel toggle leads back to colours, so it shows the HSV icon,
                // and advanced is hidden on this page.
                requireView().findViewById<ImageView>(R.id.colorWheelToggle).setImageResource(R.drawable.ic_color_hsv)
                requireView().findViewById<ImageView>(R.id.advancedToggle).visibility = View.GONE
            }
            ADVANCED_FRAG_INDEX -> {
                // The selected background marks the advanced toggle as active while this page is
                // shown.
                requireView().findViewById<ImageView>(R.id.advancedToggle).setBackgroundResource(R.drawable.background_color_picker_tab_button_selected)
                if (vm.hasWhiteLightTab.value == true) {
                    requireView().findViewById<ImageView>(R.id.colorWheelToggle).setImageResource(R.drawable.ic_color_cct)
                } else {
                    requireView().findViewById<ImageView>(R.id.colorWheelToggle).setImageResource(R.drawable.ic_color_hsv)
                }
                requireView().findViewById<ImageView>(R.id.advancedToggle).visibility = View.VISIBLE
            }
        }
    }
}
