/*
 * Shows one step of the Elements assembly instructions, selected by a step number stored in the
 * fragment arguments by newInstance. onViewCreated finds the image, header, description, small
 * text and layout assistant views, then fills them for steps 0 to 4, with night-mode drawables
 * when Helpers reports night mode. Step 1 also shows a button that saves the ULP product type to
 * shared preferences and opens CanvasLayoutCreator. setFragmentListener chains onto newInstance
 * and stores a listener with next and back callbacks.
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

class ElementsSetupFragment : ServiceBoundFragment() {
    private var mFragmentListener: ElementsSetupFragmentListener? = null
    private lateinit var imageView: ImageView
    private lateinit var bottomHeader: TextView
    private lateinit var description: TextView
    private lateinit var smallText: TextView
    private lateinit var layoutAssistantButton: TextView

    companion object {
        private const val INSTRUCTION_STEP_TAG = "INSTRUCTION_STEP_TAG"
        /**
         * The step travels in the arguments Bundle so it survives fragment recreation. It is read
         * back in onViewCreated.
         */
        fun newInstance(step: Int): ElementsSetupFragment {
            val instructionFragment =
                ElementsSetupFragment()
            val args = Bundle()
            args.putInt(INSTRUCTION_STEP_TAG, step)
            instructionFragment.arguments = args
            return instructionFragment
        }
    }
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_elements_setup, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // A missing key yields step 0. If arguments is null the result is null and matches no
        // branch.
        val instructionStepArgument = arguments?.getInt(INSTRUCTION_STEP_TAG, 0)
        bottomHeader = view.findViewById(R.id.headerBottom)
        imageView = view.findViewById(R.id.setupImage)
        description = view.findViewById(R.id.description)
        smallText = view.findViewById(R.id.smallText)
        layoutAssistantButton = view.findViewById(R.id.layoutAssistantButton)

        // Night mode
        val isNightMode = activity?.let { Helpers.isNightMode(it) } ?: false
        // Each branch sets only the views it needs. A view a branch leaves out keeps the state it
        // was inflated with, which is why visibility and scale are only ever set, never cleared.
        when {
            instructionStepArgument == 0 -> {
                imageView.setImageResource(if (isNightMode) R.drawable.ic_prepare_surface_night else R.drawable.ic_prepare_surface)
                // Shrinks only the step 0 image to 70 percent. No other step touches scale, which
                // holds because each instance shows a single step.
                imageView.scaleX = 0.7f
                imageView.scaleY = 0.7f
                bottomHeader.setText(R.string.elementsAssemblyStep1Title)
                description.setText(R.string.elementsAssemblyStep1Text)
            }
            instructionStepArgument == 1 -> {
                imageView.setImageResource(if (isNightMode) R.drawable.ic_plan_layout_night_elements else R.drawable.ic_plan_layout_elements)
                bottomHeader.setText(R.string.elementsAssemblyStep2Title)
                description.setText(R.string.elementsAssemblyStep2Text)
                // The small text is made visible only in steps 1 and 3. Only this step sets its
                // color explicitly.
                smallText.visibility = View.VISIBLE
                smallText.setText(R.string.designInspiration)
                // view.context is the inflated view's context, which stays valid here without
                // relying on the fragment still being attached.
                smallText.setTextColor(ContextCompat.getColor(view.context, R.color.textColor))
                layoutAssistantButton.visibility = View.VISIBLE
                // The assistant button is made visible and wired only in step 1.
                layoutAssistantButton.setOnClickListener (object: View.OnClickListener {
                        override fun onClick(clickedView: View?) {
                            // The ULP product type is saved before the activity starts, so it is
                            // stored by the time CanvasLayoutCreator opens.
                            SharedPreferenceHelpers.putLastProductSelected(view.context, Constants.PRODUCT_TYPE.ULP)
                            startActivity(intentTo (CanvasLayoutCreator) )
                        }
                })

            }
            instructionStepArgument == 2 -> {
                imageView.setImageResource(if (isNightMode) R.drawable.ic_mounting_plate_hexagon_night else R.drawable.ic_mounting_plate_hexagon)
                bottomHeader.setText(R.string.elementsAssemblyStep3Title)
                description.setText(R.string.elementsAssemblyStep3Text)
            }
            // Step 3 reuses smallText with a different string and leaves its color as inflated.
            instructionStepArgument == 3 -> {
                description.setText(R.string.elementsAssemblyStep4Text)
                imageView.setImageResource(if (isNightMode) R.drawable.ic_press_panel_hexagon_night else R.drawable.ic_press_panel_hexagon)
                bottomHeader.setText(R.string.elementsAssemblyStep4Title)
                smallText.visibility = View.VISIBLE
                smallText.setText(R.string.porousSurfaces)
            }
            // Step 4 is the last step handled. Any higher number leaves the layout's defaults.
            instructionStepArgument == 4 -> {
                imageView.setImageResource(if (isNightMode) R.drawable.ic_plug_in_power_hexagon_night else R.drawable.ic_plug_in_power_hexagons)
                bottomHeader.setText(R.string.elementsAssemblyStep5Title)
                description.setText(R.string.elementsAssemblyStep5Text)
            }
        }
    }

    /**
     * Returns this for chaining after newInstance. The stored listener is not called anywhere in
     * this class.
     */
    fun setFragmentListener(listener: ElementsSetupFragmentListener): ElementsSetupFragment {
        this.mFragmentListener = listener
        return this
    }

    /**
     * Next and back callbacks that a host can supply through setFragmentListener.
     */
    interface ElementsSetupFragmentListener {
        fun onNextButtonPressed()
        fun onBackButtonPressed()
    }
}
