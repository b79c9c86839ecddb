/*
 * Shows one step of a panel assembly guide, chosen by an integer step passed through newInstance
 * in the fragment arguments. onViewCreated reads that step, finds its views and fills the header,
 * description, image and optional small text, picking day or night drawables from the current
 * night mode. Steps 2 to 4 also show three shape buttons. Tapping one stores the shape in
 * shapeType, then detaches and re-attaches the fragment, so a fresh view is inflated and
 * onViewCreated runs again with the new shape.
 */
package me.jalnerel.jalnerel.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import me.jalnerel.jalnerel.Constants
import me.jalnerel.jalnerel.Helpers
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.utilities.SharedPreferenceHelpers
import me.jalnerel.jalnerel.utilities.dashboard.CanvasLayoutCreator
import me.jalnerel.jalnerel.utilities.intentTo

class HexagonsSetupFragment : ServiceBoundFragment() {

    /**
     * Selects which drawable set steps 2, 3 and 4 show. Steps 0 and 1 ignore it.
     */
    enum class ShapesSetup { HEXAGON_SETUP, TRIANGLE_SETUP, SMALL_TRIANGLE_SETUP }

    interface HexagonsSetupFragmentListener {
        fun onBackButtonPressed(): Unit
        fun onNextButtonPressed(): Unit
    }

    /**
     * Set through setFragmentListener and held here as a nullable reference.
     */
    private var mFragmentListener: HexagonsSetupFragmentListener? = null
    /**
     * Starts as HEXAGON_SETUP. It is an instance field, so it survives the detach and re-attach in
     * setShapesSetup, because the same instance is attached again.
     */
    private var shapeType = ShapesSetup.HEXAGON_SETUP

    private lateinit var bottomHeader: TextView
    private lateinit var imageView: ImageView
    private lateinit var description: TextView
    private lateinit var smallText: TextView
    private lateinit var layoutAssistantButton: TextView
    private lateinit var hexagonSetup: TextView
    private lateinit var triangleSetup: TextView
    private lateinit var smallTriangleSetup: TextView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_hexagon_setup, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // This is 0 when the key is absent from the bundle. It is null when arguments itself is
        // null, and then no branch of the when below matches.
        val step = arguments?.getInt(INSTRUCTION_STEP_TAG, 0)
        // Read on every view creation, so each rebuild picks the drawable variant for the current
        // mode.
        val nightMode = Helpers.isNightMode(requireContext())
        bottomHeader = view.findViewById(R.id.headerBottom)
        imageView = view.findViewById(R.id.setupImage)
        description = view.findViewById(R.id.description)
        smallText = view.findViewById(R.id.smallText)
        layoutAssistantButton = view.findViewById(R.id.layoutAssistantButton)
        hexagonSetup = view.findViewById(R.id.hexagonSetup)
        triangleSetup = view.findViewById(R.id.triangleSetup)
        smallTriangleSetup = view.findViewById(R.id.smallTriangleSetup)

        // Each shape button only records the choice and rebuilds the view. The image change
        // happens when onViewCreated runs again on the new view.
        hexagonSetup.setOnClickListener {
            shapeType = ShapesSetup.HEXAGON_SETUP
            setShapesSetup()
        }

        triangleSetup.setOnClickListener{
            shapeType = ShapesSetup.TRIANGLE_SETUP
            setShapesSetup()
        }

        smallTriangleSetup.setOnClickListener{
            shapeType = ShapesSetup.SMALL_TRIANGLE_SETUP
            setShapesSetup()
        }

        // Steps outside 0 to 4, or a null step, match no branch. The inflated layout is then left
        // as it comes from the XML, with the shape buttons set up but not made visible or hidden
        // here.
        when (step) {
            0 -> {
                hexagonSetup.visibility = View.GONE
                triangleSetup.visibility = View.GONE
                smallTriangleSetup.visibility = View.GONE
                imageView.setImageResource(
                        when (nightMode) {
                            true -> R.drawable.ic_prepare_surface_night
                            false -> R.drawable.ic_prepare_surface
                        })
                // Only step 0 shrinks the image, to 70 percent on both axes. Every other step gets
                // a freshly inflated view, so no scale carries over.
                imageView.scaleX = 0.7f
                imageView.scaleY = 0.7f
                bottomHeader.setText(R.string.hexagonsAssemblyStep1Title)
                description.setText(R.string.hexagonsAssemblyStep1Text)
            }
            1 -> {
                hexagonSetup.visibility = View.GONE
                triangleSetup.visibility = View.GONE
                smallTriangleSetup.visibility = View.GONE
                imageView.setImageResource(
                        when (nightMode) {
                            true -> R.drawable.ic_plan_layout_night
                            false -> R.drawable.ic_plan_layout
                        })
                bottomHeader.setText(R.string.hexagonsAssemblyStep2Title)
                description.setText(R.string.hexagonsAssemblyStep2Text)
                // The small text and layout assistant button are made visible only in this step
                // and in step 3. Other steps rely on the layout's own default visibility.
                smallText.visibility = View.VISIBLE
                smallText.setText(R.string.designInspiration)
                smallText.setTextColor(ContextCompat.getColor(view.context, R.color.textColor))
                layoutAssistantButton.visibility = View.VISIBLE
                // Writes ULP as the last selected product before starting the canvas layout
                // activity.
                layoutAssistantButton.setOnClickListener {
                    SharedPreferenceHelpers.putLastProductSelected(view.context,
                            Constants.PRODUCT_TYPE.ULP)
                    startActivity(intentTo(CanvasLayoutCreator))
                }
            }
            2 -> {
                hexagonSetup.visibility = View.VISIBLE
                triangleSetup.visibility = View.VISIBLE
                smallTriangleSetup.visibility = View.VISIBLE
                // Every ShapesSetup value has a branch. For example, tapping triangleSetup on step
                // 2 sets TRIANGLE_SETUP, the view is rebuilt, and this branch shows the triangle
                // mounting plate image.
                when (shapeType) {
                    ShapesSetup.HEXAGON_SETUP -> {
                        imageView.setImageResource(
                                when (nightMode) {
                                    true -> R.drawable.ic_mounting_plate_hexagon_night
                                    false -> R.drawable.ic_mounting_plate_hexagon
                                })
                    }
                    ShapesSetup.TRIANGLE_SETUP -> {
                        imageView.setImageResource(
                                when (nightMode) {
                                    true -> R.drawable.ic_mounting_plate_triangle_night
                                    false -> R.drawable.ic_mounting_plate_triangle
                                })
                    }
                    ShapesSetup.SMALL_TRIANGLE_SETUP -> {
                        imageView.setImageResource(
                                when (nightMode) {
                                    true -> R.drawable.ic_mounting_plate_small_triangle_night
                                    false -> R.drawable.ic_mounting_plate_small_triangle
                                })
                    }
                }
                bottomHeader.setText(R.string.hexagonsAssemblyStep3Title)
                description.setText(R.string.hexagonsAssemblyStep3Text)
            }
            3 -> {
                hexagonSetup.visibility = View.VISIBLE
                triangleSetup.visibility = View.VISIBLE
                smallTriangleSetup.visibility = View.VISIBLE
                // Set before the shape switch so that the SMALL_TRIANGLE_SETUP branch can
                // overwrite it. Moving this line below the when would lose the small triangle
                // text.
                description.setText(R.string.hexagonsAssemblyStep5Text)
                when (shapeType) {
                    ShapesSetup.HEXAGON_SETUP -> {
                        imageView.setImageResource(
                                when (nightMode) {
                                    true -> R.drawable.ic_press_panel_hexagon_night
                                    false -> R.drawable.ic_press_panel_hexagon
                                }
                        )
                    }
                    ShapesSetup.TRIANGLE_SETUP -> {
                        imageView.setImageResource(
                                when (nightMode) {
                                    true -> R.drawable.ic_press_panel_triangle_night
                                    false -> R.drawable.ic_press_panel_triangle
                                }
                        )
                    }
                    ShapesSetup.SMALL_TRIANGLE_SETUP -> {
                        imageView.setImageResource(
                                when (nightMode) {
                                    true -> R.drawable.ic_press_panel_small_triangle_night
                                    false -> R.drawable.ic_press_panel_small_triangle
                                }
                        )
                        description.setText(R.string.miniTrianglesAssemblyStep5Text)
                    }
                }
                bottomHeader.setText(R.string.hexagonsAssemblyStep5Title)
                // Step 3 sets the small text but not its color, unlike step 1. The color comes
                // from the layout.
                smallText.visibility = View.VISIBLE
                smallText.setText(R.string.porousSurfaces)
            }
            4 -> {
                hexagonSetup.visibility = View.VISIBLE
                triangleSetup.visibility = View.VISIBLE
                smallTriangleSetup.visibility = View.VISIBLE
                // This is the same three-way shape switch as steps 2 and 3, here choosing the
                // power plug images. Header and description text do not depend on the shape.
                when (shapeType) {
                    ShapesSetup.HEXAGON_SETUP -> {
                        imageView.setImageResource(
                                when (nightMode) {
                                    true -> R.drawable.ic_plug_in_power_hexagon_night
                                    false -> R.drawable.ic_plug_in_power_hexagons
                                }
                        )
                    }
                    ShapesSetup.TRIANGLE_SETUP -> {
                        imageView.setImageResource(
                                when (nightMode) {
                                    true -> R.drawable.ic_plug_in_power_triangle_night
                                    false -> R.drawable.ic_plug_in_power_triangle
                                }
                        )
                    }
                    ShapesSetup.SMALL_TRIANGLE_SETUP -> {
                        imageView.setImageResource(
                                when (nightMode) {
                                    true -> R.drawable.ic_plug_in_power_small_triangle_night
                                    false -> R.drawable.ic_plug_in_power_small_triangle
                                }
                        )
                    }
                }
                bottomHeader.setText(R.string.hexagonsAssemblyStep6Title)
                description.setText(R.string.hexagonsAssemblyStep6Text)
            }
        }
    }

    // Detaches and re-attaches this fragment so its view is rebuilt for the selected shape.
    private fun setShapesSetup() {
        // Detach destroys the current view and attach inflates a new one, running onCreateView and
        // onViewCreated again with the unchanged arguments and the updated shapeType. If
        // fragmentManager is null, the safe calls skip the whole transaction and the view is not
        // refreshed.
        fragmentManager
                ?.beginTransaction()
                ?.detach(this)
                ?.attach(this)
                ?.commit()
    }

    /**
     * Returns this so it can be chained after newInstance, as in
     * newInstance(2).setFragmentListener(listener).
     */
    fun setFragmentListener(listener: HexagonsSetupFragmentListener): HexagonsSetupFragment {
        this.mFragmentListener = listener
        return this
    }

    companion object {
        /**
         * This one key is used both to write the step in newInstance and to read it in
         * onViewCreated, so the two stay in step.
         */
        private val INSTRUCTION_STEP_TAG = "INSTRUCTION_STEP_TAG"

        /**
         * Values 0 to 4 select a guide step. Any other value still builds the fragment, but it
         * produces a view that onViewCreated does not fill.
         */
        fun newInstance(step: Int): HexagonsSetupFragment {
            return HexagonsSetupFragment().apply {
                arguments = Bundle().apply { putInt(INSTRUCTION_STEP_TAG, step) }
            }
        }
    }

}
