/*
 * Shows one step of the light strip assembly instructions. newInstance stores the step number in
 * the fragment arguments, and onViewCreated reads it back to choose a header string and an
 * illustration. Each illustration has a night variant, chosen through Helpers.isNightMode, and is
 * loaded into the image view through Glide with fitCenter scaling. setFragmentListener returns the
 * fragment, so a listener can be attached in the same expression that creates it.
 */
package me.jalnerel.jalnerel.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import me.jalnerel.jalnerel.Helpers
import me.jalnerel.jalnerel.R

class LightStripSetupFragment : ServiceBoundFragment() {
    private lateinit var bottomHeader: TextView
    private lateinit var imageView: ImageView

    /**
     * Set only through setFragmentListener, and nullable so the fragment can exist with no
     * listener attached.
     */
    private var mFragmentListener: LightStripSetupFragmentListener? = null

    interface LightStripSetupFragmentListener {
        fun onBackButtonPressed()
        fun onNextButtonPressed()
    }

    /**
     * Returns this so it chains onto creation, for example newInstance(2).setFragmentListener(l).
     * The listener lives in a plain field rather than the arguments bundle, so it is not restored
     * when the system recreates the fragment.
     */
    fun setFragmentListener(listener: LightStripSetupFragmentListener): LightStripSetupFragment {
        mFragmentListener = listener
        return this
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_light_strip_setup, container, false)

        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Null when there is no arguments bundle, and 0 when the bundle lacks the key. A null
        // step, or any value outside 0..3, matches no branch below, so the header and image stay
        // as the layout defines them.
        val instructionStepTag = arguments?.getInt(INSTRUCTION_STEP_TAG, 0)
        bottomHeader = view.findViewById(R.id.headerBottomLightStrip)
        imageView = view.findViewById(R.id.setupImageLightStrip)

        // Falls back to day images when the fragment has no activity.
        val isNightMode = activity?.let { Helpers.isNightMode(it); } ?: false
                when (instructionStepTag) {
            0 -> {
                bottomHeader.setText(R.string.LightStripAssemblyStep1Title)
                // requireActivity throws if the fragment is detached at this point. Glide ties the
                // image request to that activity's lifecycle.
                Glide.with(this.requireActivity())
                        .load(
                                if (isNightMode) {
                                    context?.getDrawable(R.drawable.light_strip_step_1_night)
                                } else {
                                    context?.getDrawable(R.drawable.light_strip_step_1)
                                }
                        )
                        .fitCenter()
                        .into(imageView)
            }
            1 -> {
                // For the day image here, Glide receives a resource id rather than a Drawable.
                // Glide accepts either form as a load source.
                Glide.with(this.requireActivity())
                        .load(
                                if (isNightMode) {
                                    context?.getDrawable(R.drawable.light_strip_step_2_night)
                                } else {
                                    R.drawable.light_strip_step_2
                                }
                        )
                        .fitCenter()
                        .into(imageView)
                bottomHeader.setText(R.string.LightStripAssemblyStep2Title)
            }
            2 -> {
                Glide.with(this.requireActivity())
                        .load(
                                if (isNightMode) {
                                    context?.getDrawable(R.drawable.light_strip_step_3_night)
                                } else {
                                    R.drawable.light_strip_step_3
                                }
                        )
                        .fitCenter()
                        .into(imageView)
                bottomHeader.setText(R.string.LightStripAssemblyStep3Title)
            }
            3 -> {
                Glide.with(this.requireActivity())
                        .load(
                                if (isNightMode) {
                                    context?.getDrawable(R.drawable.light_strip_step_4_night)
                                } else {
                                    R.drawable.light_strip_step_4
                                }
                        )
                        .fitCenter()
                        .into(imageView)
                bottomHeader.setText(R.string.LightStripAssemblyStep4Title)
            }
        }
    }

    companion object {
        /**
         * The key written by newInstance and read in onViewCreated. Both must use the same key, or
         * the step falls back to 0.
         */
        private const val INSTRUCTION_STEP_TAG = "INSTRUCTION_STEP_TAG"

        /**
         * @param step Instruction step number
         *
         * @return A new instance of fragment LightStripSetupFragment.
         */
        fun newInstance(step: Int) =
                LightStripSetupFragment().apply {
                    // The fragment manager keeps arguments across recreation, unlike constructor
                    // parameters, which is why onViewCreated reads the step from here.
                    arguments = Bundle().apply {
                        putInt(INSTRUCTION_STEP_TAG, step)
                    }
                }
    }
}
