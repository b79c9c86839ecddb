/*
 * Shows one step of the A19 assembly instructions, chosen by a step number passed in through the
 * fragment arguments. newInstance stores the step in a Bundle, onCreateView inflates the layout,
 * and onViewCreated reads the step back to pick an image and header text. The image is loaded with
 * Glide and uses a night variant when Helpers reports night mode. setFragmentListener is meant to
 * be chained onto newInstance and stores the listener in a field.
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

/**
 * One instance shows exactly one step, so the views are set once in onViewCreated and never reset.
 */
class A19SetupFragment : ServiceBoundFragment() {
    private var mFragmentListener: A19SetupFragmentListener? = null
    private lateinit var imageView: ImageView
    private lateinit var bottomHeader: TextView

    companion object {
        private const val INSTRUCTION_STEP_TAG = "INSTRUCTION_STEP_TAG"

        /**
         * Putting the step in arguments instead of a field lets the framework restore it when it
         * recreates the fragment.
         */
        fun newInstance(step: Int): A19SetupFragment {
            val instructionFragment =
                A19SetupFragment()
            val args = Bundle()
            args.putInt(INSTRUCTION_STEP_TAG, step)
            instructionFragment.arguments = args
            return instructionFragment
        }
    }

    interface A19SetupFragmentListener {
        fun onNextButtonPressed()
        fun onBackButtonPressed()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_a19_setup, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // A missing key gives 0, so the first step shows. If arguments is null the value is null,
        // and no branch below matches.
        val instructionStepArgument = this.arguments?.getInt(INSTRUCTION_STEP_TAG, 0)
        bottomHeader = view.findViewById<TextView>(R.id.headerBottomA19)
        imageView = view.findViewById<ImageView>(R.id.setupImageA19)

        // Night mode
        val isNightMode = activity?.let { Helpers.isNightMode(it) } ?: false

        // Only steps 0 to 2 are handled. Any other value leaves the image and header as the layout
        // inflated them.
        when {
            instructionStepArgument == 0 -> {
                // Throws if the fragment is not attached to an activity when its view is created.
                val activity = this.activity!!
                val requestManager = Glide.with(activity)

                // Typed Any? because Glide's load takes either a Drawable or a resource id. This
                // branch passes a Drawable in both modes, while steps 1 and 2 pass a plain id in
                // day mode.
                val imageId: Any? = if (isNightMode) context?.getDrawable(R.drawable.a19_step_1_night) else context?.getDrawable(R.drawable.a19_step_1)
                requestManager.load(imageId)
                    .fitCenter()
                    .into(imageView)
                bottomHeader.setText(R.string.A19AssemblyStep1Title)
            }
            instructionStepArgument == 1 -> {
                val activity = this.activity!!
                val requestManager = Glide.with(activity)

                val imageId: Any? = if (isNightMode) context?.getDrawable(R.drawable.a19_step_2_night) else R.drawable.a19_step_2
                requestManager.load(imageId)
                    .fitCenter()
                    .into(imageView)
                bottomHeader.setText(R.string.A19AssemblyStep2Title)
            }
            instructionStepArgument == 2 -> {
                val activity = this.activity!!
                val requestManager = Glide.with(activity)

                val imageId: Any? = if (isNightMode) context?.getDrawable(R.drawable.a19_step_3_night) else R.drawable.a19_step_3
                requestManager.load(imageId)
                    .fitCenter()
                    .into(imageView)
                bottomHeader.setText(R.string.A19AssemblyStep3Title)
            }
        }
    }

    /**
     * Returns this so it can be chained, for example newInstance(1).setFragmentListener(listener).
     */
    fun setFragmentListener(listener: A19SetupFragmentListener): A19SetupFragment {
        this.mFragmentListener = listener
        return this
    }
}
