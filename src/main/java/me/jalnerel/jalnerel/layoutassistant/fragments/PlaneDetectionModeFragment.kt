/*
 * A dialog that lets the user pick horizontal or vertical plane detection, then pages through a
 * short guide for that mode. The instance's fields carry state between showings: tutorialStep
 * counts pages passed, the skip flags record opt-outs per mode, and fromActivity stays true until
 * a mode button is pressed. Each showing rebuilds the view, and onViewCreated calls continueGuide
 * to set the page for the current step. Next, skip and cancel all end in dismiss, whose handler
 * restores the host's buttons.
 */
package me.jalnerel.jalnerel.layoutassistant.fragments

import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import by.kirich1409.viewbindingdelegate.viewBinding

import me.jalnerel.jalnerel.layoutassistant.R
import me.jalnerel.jalnerel.layoutassistant.databinding.FragmentPlaneDetectionModeBinding

class PlaneDetectionModeFragment : DialogFragment() {

    private val binding: FragmentPlaneDetectionModeBinding by viewBinding(FragmentPlaneDetectionModeBinding::bind)

    // Finishes the host activity on dismiss until a plane mode has been chosen
    private var fromActivity = true

    /**
     * Within this class, raised only by the next button, which onCancel also triggers. Horizontal
     * mode's last page is step 1; vertical mode's last page is step 2.
     */
    var tutorialStep = 0
    /**
     * While set, that mode's button dismisses at once instead of showing the guide.
     */
    var skipGuideHorizontal = false
    var skipGuideVertical = false
    var verticalPlaneMode = false


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_plane_detection_mode, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // At step 0 the mode is still unchosen, so an outside touch cannot cancel.
        if (!continueGuide()) dialog?.setCanceledOnTouchOutside(false);

        binding.horizontalButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                verticalPlaneMode = false
                fromActivity = false
                // Re-runs step 0 so the first page matches the mode just picked, since
                // onViewCreated ran before it was known.
                if (tutorialStep == 0) {
                    continueGuide()
                }
                if (skipGuideHorizontal) {
                    dismiss()
                } else {
                    showGuide()
                }
            }
        })

        binding.verticalButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                verticalPlaneMode = true
                fromActivity = false
                if (tutorialStep == 0) {
                    continueGuide()
                }
                if (skipGuideVertical) {
                    dismiss()
                } else {
                    showGuide()
                }
            }
        })

        binding.skipGuide.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Records the skip for the current mode only.
                if (verticalPlaneMode) {
                    skipGuideVertical = true
                } else {
                    skipGuideHorizontal = true
                }
                dismiss()
            }
        })

        binding.nextButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The next page appears only when the dialog is shown again and continueGuide
                // reads the new step.
                tutorialStep++
                dismiss()
            }
        })
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        val activity = activity
        // Runs on every dismissal, whatever its cause; a detached fragment or a missing id yields
        // null and is skipped.
        var fab: View? = activity?.findViewById<ImageView>(R.id.planeModeButton)
        fab?.visibility = View.VISIBLE
        fab = activity?.findViewById<ImageView>(R.id.shopButton)
        fab?.visibility = View.VISIBLE

        // For example, a back press on the selection screen goes through onCancel to dismiss with
        // no mode chosen, and the host activity is finished.
        if (fromActivity) {
            activity?.finish()
        }
    }

    override fun onCancel(dialog: DialogInterface) {
        // Any cancel counts as a press of next: the step advances and the dialog dismisses.
        binding.nextButton.callOnClick()
    }

    override fun show(manager: FragmentManager, tag: String?) {
        // Keep the activity window unfocusable while the dialog is being added
        activity?.window?.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        )
        super.show(manager, tag)
        activity?.window?.clearFlags(
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        )
    }

    /**
     * Unlike the selection screen, the guide lets an outside touch cancel, which onCancel turns
     * into next.
     */
    private fun showGuide() {
        binding.horizontalButton.visibility = View.GONE
        binding.verticalButton.visibility = View.GONE
        binding.modeSelectionSubtitle.visibility = View.GONE
        binding.modeSelectionTitle.visibility = View.GONE
        binding.modeGuide.visibility = View.VISIBLE
        binding.guideOptionLayout.visibility = View.VISIBLE
        dialog?.setCanceledOnTouchOutside(true);
    }

    /**
     * Returns whether the step is past 0. Combinations with no branch, such as horizontal at step
     * 2, keep the layout's text and only get the color.
     */
    private fun continueGuide(): Boolean {

        if (tutorialStep != 0) showGuide()
        when (tutorialStep) {
            0 -> {
                if (verticalPlaneMode) {
                    binding.modeGuide.text = getString(me.jalnerel.jalnerel.R.string.plainGuideOne)
                } else if (!verticalPlaneMode) {
                    binding.modeGuide.text = getString(me.jalnerel.jalnerel.R.string.texturedGuideOne)
                }
            }
            1 -> {
                if (verticalPlaneMode) {
                    binding.modeGuide.text = getString(me.jalnerel.jalnerel.R.string.plainGuideTwo)
                } else {
                    binding.modeGuide.text = getString(me.jalnerel.jalnerel.R.string.texturedGuideTwo)
                    binding.nextButton.text = getString(me.jalnerel.jalnerel.R.string.done)
                    binding.skipGuide.visibility = View.GONE
                }

            }
            // Step 2 is the vertical guide's last page only.
            2 -> if (verticalPlaneMode) {
                binding.modeGuide.text = getString(me.jalnerel.jalnerel.R.string.plainGuideThree)
                binding.nextButton.text = getString(me.jalnerel.jalnerel.R.string.done)
                binding.skipGuide.visibility = View.GONE
            }

        }
        binding.modeGuide.setTextColor(resources.getColor(me.jalnerel.jalnerel.R.color.textColor))
        return tutorialStep != 0
    }


}
