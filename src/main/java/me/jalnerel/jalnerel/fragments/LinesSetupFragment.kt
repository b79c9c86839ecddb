/*
 * Shows one of five assembly steps for the lines product, numbered 0 through 4, chosen by the step
 * number that newInstance puts in the fragment arguments. onViewCreated binds six views. For the
 * chosen step it sets a day or night illustration (picked by Helpers.isNightMode), a header and a
 * description. It also switches the small text, the website link and the layout-assistant link
 * between VISIBLE and GONE. The website link opens an external page through an ACTION_VIEW intent.
 * The layout-assistant link records the product type in shared preferences and then starts the
 * canvas layout screen.
 */
package me.jalnerel.jalnerel.fragments

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import me.jalnerel.jalnerel.Constants
import me.jalnerel.jalnerel.Helpers
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.utilities.SharedPreferenceHelpers
import me.jalnerel.jalnerel.utilities.dashboard.CanvasLayoutCreator
import me.jalnerel.jalnerel.utilities.intentTo

class LinesSetupFragment : ServiceBoundFragment() {
    private lateinit var description: TextView
    private lateinit var bottomHeader: TextView
    private lateinit var imageView: ImageView
    private lateinit var smallText: TextView
    private lateinit var linesWebsiteText: TextView
    private lateinit var layoutAssistantText: TextView

    /**
     * Nullable and held only in a field, so it is empty until setFragmentListener is called and
     * again after the system recreates the fragment.
     */
    private var mFragmentListener: LinesSetupFragmentListener? = null

    interface LinesSetupFragmentListener {
        fun onBackButtonPressed()
        fun onNextButtonPressed()
    }

    /**
     * Returns this so it chains after creation, for example newInstance(1).setFragmentListener(l).
     */
    fun setFragmentListener(listener: LinesSetupFragmentListener): LinesSetupFragment {
        mFragmentListener = listener
        return this
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_lines_setup, container, false)

        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Null when no arguments bundle exists, and 0 when the key is missing. A null step, or any
        // value outside 0..4, matches no branch, leaving every view as inflated from the layout.
        val instructionStepTag = arguments?.getInt(INSTRUCTION_STEP_TAG, 0)

        // requireContext throws if the fragment is not attached when the view is created.
        val isNightMode = Helpers.isNightMode(this.requireContext())

        bottomHeader = view.findViewById(R.id.headerBottom)
        imageView = view.findViewById(R.id.setupImage)
        description = view.findViewById(R.id.description)
        smallText = view.findViewById(R.id.smallText)
        linesWebsiteText = view.findViewById(R.id.linesWebsiteText)
        layoutAssistantText = view.findViewById(R.id.layoutAssistantText)

        // Every branch sets the visibility of the small text, website link and layout-assistant
        // link explicitly. Because of this, the shown views never depend on the layout's default
        // visibility for steps 0..4.
        when (instructionStepTag) {
            0 -> {
                imageView.setImageResource(if (isNightMode) R.drawable.ic_lines_prepare_your_surface_dark else R.drawable.ic_lines_prepare_your_surface)
                bottomHeader.setText(R.string.linesAssemblyStep1Title)
                description.setText(R.string.linesAssemblyStep1Text)
                smallText.visibility = View.VISIBLE
                smallText.setText(R.string.linesAssemblyStep1SmallText)

                layoutAssistantText.visibility = View.GONE
                linesWebsiteText.visibility = View.VISIBLE
                // Opens the page in whichever app handles ACTION_VIEW for this URI. startActivity
                // throws ActivityNotFoundException if no app can.
                linesWebsiteText.setOnClickListener {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example/mylines")))
                }
            }
            1 -> {
                imageView.setImageResource(if (isNightMode) R.drawable.ic_lines_design_your_layout_dark else R.drawable.ic_lines_design_your_layout)
                bottomHeader.setText(R.string.linesAssemblyStep2Title)
                description.setText(R.string.linesAssemblyStep2Text)
                smallText.visibility = View.VISIBLE
                smallText.setText(R.string.designInspiration)

                layoutAssistantText.visibility = View.VISIBLE
                linesWebsiteText.visibility = View.GONE
                layoutAssistantText.setOnClickListener {
                    // Written before startActivity, so the product type is already stored when the
                    // next screen opens.
                    SharedPreferenceHelpers.putLastProductSelected(view.context, Constants.PRODUCT_TYPE.ULP)
                    startActivity(CanvasLayoutCreator.intentTo())
                }
            }
            2 -> {
                imageView.setImageResource(if (isNightMode) R.drawable.ic_lines_connect_and_power_on_dark else R.drawable.ic_lines_connect_and_power_on)
                bottomHeader.setText(R.string.linesAssemblyStep3Title)
                description.setText(R.string.linesAssemblyStep3Text)
                smallText.visibility = View.VISIBLE
                smallText.setText(R.string.forDetailedTutorials)

                linesWebsiteText.visibility = View.VISIBLE
                linesWebsiteText.setOnClickListener {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example/mylines")))
                }
                layoutAssistantText.visibility = View.GONE
            }
            // The only step that hides all three optional views. It also leaves the small text's
            // previous string unchanged because the view is gone.
            3 -> {
                imageView.setImageResource(if (isNightMode) R.drawable.ic_lines_mounting_your_lines_dark else R.drawable.ic_lines_mounting_your_lines)
                description.setText(R.string.linesAssemblyStep4Text)
                bottomHeader.setText(R.string.linesAssemblyStep4Title)

                layoutAssistantText.visibility = View.GONE
                smallText.visibility = View.GONE
                linesWebsiteText.visibility = View.GONE
            }
            // Reuses step 2's small text and website link, and hides the layout assistant as steps
            // 0, 2 and 3 do.
            4 -> {
                imageView.setImageResource(if (isNightMode) R.drawable.ic_lines_secure_your_lines_dark else R.drawable.ic_lines_secure_your_lines)
                bottomHeader.setText(R.string.linesAssemblyStep5Title)
                description.setText(R.string.linesAssemblyStep5Text)

                layoutAssistantText.visibility = View.GONE
                smallText.visibility = View.VISIBLE
                smallText.setText(R.string.forDetailedTutorials)

                linesWebsiteText.visibility = View.VISIBLE
                linesWebsiteText.setOnClickListener {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example/mylines")))
                }
            }
        }

    }

    companion object {
        /**
         * Shared by newInstance and onViewCreated. A mismatch would make every step read back as
         * 0.
         */
        private const val INSTRUCTION_STEP_TAG = "INSTRUCTION_STEP_TAG"

        /**
         * @param step Instruction step number
         *
         * @return A new instance of fragment LinesSetupFragment.
         */
        fun newInstance(step: Int) =
                LinesSetupFragment().apply {
                    // Arguments survive fragment recreation, unlike constructor parameters, so
                    // onViewCreated reads the step from this bundle.
                    arguments = Bundle().apply {
                        putInt(INSTRUCTION_STEP_TAG, step)
                    }
                }
    }
}
