/*
 * Shows one page of a numbered canvas assembly guide, where the page index travels in the fragment
 * arguments from newInstance to onCreateView. onCreateView uses that index to pick one of three
 * layouts, fill in the title, the descriptions and the image, and wire the page's buttons. The
 * tape and frame buttons and the pair button report to an optional listener, which the host
 * attaches with setFragmentListener. setMountingSolution can then swap the wording on pages 4 and
 * 5 between the tape and frame variants, so it must run after onCreateView has bound the text
 * views.
 */
package me.jalnerel.jalnerel.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import me.jalnerel.jalnerel.R;

public class CanvasAssemblyFragment extends ServiceBoundFragment {
    public static final String INSTRUCTION_STEP_TAG = "INSTRUCTION_STEP_TAG";
    private static final String MOUNTING_SOLUTION_TAG = "MOUNTING_SOLUTION_TAG";
    /**
     * Zero-based page index, copied from the arguments in onCreateView and read again by
     * setMountingSolution to decide whether any text should change.
     */
    private int assemblyStep;
    private TextView bottomDescription;
    private ImageView imageView;
    /**
     * May stay null, so every button handler checks it before calling and a click with no listener
     * does nothing.
     */
    private CanvasAssemblyFragmentListener mFragmentListener;
    private TextView titleText;
    private TextView topDescription;

    /**
     * Stores the step under INSTRUCTION_STEP_TAG so onCreateView can read it back; a missing key
     * falls back to step 0.
     */
    public static CanvasAssemblyFragment newInstance(int step) {
        CanvasAssemblyFragment fragment = new CanvasAssemblyFragment();
        Bundle arguments = new Bundle();
        arguments.putInt(INSTRUCTION_STEP_TAG, step);
        fragment.setArguments(arguments);
        return fragment;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView;
        int step = getArguments().getInt(INSTRUCTION_STEP_TAG, 0);
        this.assemblyStep = step;
        // Step 3 uses the tape-or-frame choice layout, which has no image or bottom text, so those
        // fields are not looked up for it. Step 6 uses the pairing layout, and every other value,
        // including ones outside 0 to 6, uses the general layout.
        if (step == 3) {
            rootView = inflater.inflate(R.layout.fragment_canvas_assembly_tape, container, false);
        } else if (step == 6) {
            rootView = inflater.inflate(R.layout.fragment_canvas_assembly_pair, container, false);
            this.imageView = rootView.findViewById(R.id.targetLocator);
            this.bottomDescription = rootView.findViewById(R.id.bottomDescriptionText);
        } else {
            rootView = inflater.inflate(R.layout.fragment_canvas_assembly, container, false);
            this.imageView = rootView.findViewById(R.id.targetLocator);
            this.bottomDescription = rootView.findViewById(R.id.bottomDescriptionText);
        }
        // These two views are looked up for every layout, while imageView and bottomDescription
        // are looked up only for the non-choice layouts.
        this.titleText = rootView.findViewById(R.id.titleText);
        this.topDescription = rootView.findViewById(R.id.topDescriptionText);
        // The string resources are numbered from one, so index 0 loads the Step1 texts and index 4
        // loads Step5. Any value outside 0 to 6 matches no case and leaves the layout's own
        // contents.
        switch (this.assemblyStep) {
            case 0:
                this.titleText.setText(R.string.canvasAssemblyStep1Title);
                this.topDescription.setText(R.string.canvasAssemblyStep1TopDesc);
                this.bottomDescription.setText(R.string.canvasAssemblyStep1BottomDesc);
                Glide.with(getActivity()).load(Integer.valueOf(R.drawable.canvas_assembly_1)).fitCenter().into(this.imageView);
                break;
            case 1:
                this.titleText.setText(R.string.canvasAssemblyStep2Title);
                this.topDescription.setText(R.string.canvasAssemblyStep2TopDesc);
                this.bottomDescription.setText(R.string.canvasAssemblyStep2BottomDesc);
                Glide.with(getActivity()).load(Integer.valueOf(R.drawable.canvas_assembly_2)).fitCenter().into(this.imageView);
                break;
            case 2:
                this.titleText.setText(R.string.canvasAssemblyStep3Title);
                this.topDescription.setText(R.string.canvasAssemblyStep3TopDesc);
                this.bottomDescription.setText(R.string.canvasAssemblyStep3BottomDesc);
                Glide.with(getActivity()).load(Integer.valueOf(R.drawable.canvas_assembly_3)).fitCenter().into(this.imageView);
                break;
            // Only the title and top text are set here, because this layout has no bottom text or
            // image to fill. The tape button reports 0 and the frame button reports 1.
            case 3:
                this.titleText.setText(R.string.canvasAssemblyStep4Title);
                this.topDescription.setText(R.string.canvasAssemblyStep4TopDesc);
                rootView.findViewById(R.id.tapeButton).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (CanvasAssemblyFragment.this.mFragmentListener != null) {
                            CanvasAssemblyFragment.this.mFragmentListener.onMountingSolutionSelected(0);
                        }
                    }
                });
                rootView.findViewById(R.id.frameButton).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (CanvasAssemblyFragment.this.mFragmentListener != null) {
                            CanvasAssemblyFragment.this.mFragmentListener.onMountingSolutionSelected(1);
                        }
                    }
                });
                break;
            // Steps 4 and 5 start with the tape wording, and setMountingSolution replaces it when
            // the frame option was chosen.
            case 4:
                this.titleText.setText(R.string.canvasAssemblyStep5TitleTape);
                this.topDescription.setText(R.string.canvasAssemblyStep5TopDescTape);
                this.bottomDescription.setText(R.string.canvasAssemblyStep5BottomDescTape);
                Glide.with(getActivity()).load(Integer.valueOf(R.drawable.canvas_assembly_4_tape)).fitCenter().into(this.imageView);
                break;
            case 5:
                this.titleText.setText(R.string.canvasAssemblyStep6TitleTape);
                this.topDescription.setText(R.string.canvasAssemblyStep6TopDescTape);
                this.bottomDescription.setText(R.string.canvasAssemblyStep6BottomDescTape);
                Glide.with(getActivity()).load(Integer.valueOf(R.drawable.canvas_assembly_5_tape)).fitCenter().into(this.imageView);
                break;
            // The pairing page sets only its image and the pair button handler here.
            case 6:
                Glide.with(getActivity()).load(Integer.valueOf(R.drawable.canvas_assembly_6)).fitCenter().into(this.imageView);
                rootView.findViewById(R.id.pairButton).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (CanvasAssemblyFragment.this.mFragmentListener != null) {
                            CanvasAssemblyFragment.this.mFragmentListener.onPairButtonPressed();
                        }
                    }
                });
                break;
        }
        return rootView;
    }

    /**
     * Returns this so the listener can be set in the same expression as newInstance, for example
     * newInstance(2).setFragmentListener(listener).
     */
    public CanvasAssemblyFragment setFragmentListener(CanvasAssemblyFragmentListener fragmentListener) {
        this.mFragmentListener = fragmentListener;
        return this;
    }

    /**
     * Reads the text views bound in onCreateView, so it must run after them. Here 0 selects the
     * tape texts and any other value selects the frame texts. For example, setMountingSolution(1)
     * on step 4 shows the three Step5 Frame strings.
     */
    public void setMountingSolution(int mountingSolution) {
        switch (this.assemblyStep) {
            case 4:
                if (mountingSolution != 0) {
                    this.titleText.setText(R.string.canvasAssemblyStep5TitleFrame);
                    this.topDescription.setText(R.string.canvasAssemblyStep5TopDescFrame);
                    this.bottomDescription.setText(R.string.canvasAssemblyStep5BottomDescFrame);
                    return;
                }
                this.titleText.setText(R.string.canvasAssemblyStep5TitleTape);
                this.topDescription.setText(R.string.canvasAssemblyStep5TopDescTape);
                this.bottomDescription.setText(R.string.canvasAssemblyStep5BottomDescTape);
                return;
            case 5:
                if (mountingSolution != 0) {
                    this.titleText.setText(R.string.canvasAssemblyStep6TitleFrame);
                    this.topDescription.setText(R.string.canvasAssemblyStep6TopDescFrame);
                    this.bottomDescription.setText(R.string.canvasAssemblyStep6BottomDescFrame);
                    return;
                }
                this.titleText.setText(R.string.canvasAssemblyStep6TitleTape);
                this.topDescription.setText(R.string.canvasAssemblyStep6TopDescTape);
                this.bottomDescription.setText(R.string.canvasAssemblyStep6BottomDescTape);
                return;
            // Every other step has one fixed wording, so this call leaves it unchanged.
            default:
                return;
        }
    }

    /**
     * Implemented by the host to receive this page's button events, where
     * onMountingSolutionSelected gets 0 for tape or 1 for frame.
     */
    public interface CanvasAssemblyFragmentListener {
        void onMountingSolutionSelected(int mountingSolution);

        void onPairButtonPressed();
    }
}
