/*
 * Shows a palette as a horizontally scrolling row of ColourViews. The palette is stored as a list
 * of cells, and only the first view of each cell sits in the layout; any further entries are
 * same-colour copies that give the cell its length. Colours come in through setColoursArray or
 * addColour and go out flattened through getColoursArray. In editing mode each ColourView forwards
 * its touches to onTouch, which records draggedColourView and picks either resizing or a long
 * press that enables rearranging; onInterceptTouchEvent then takes over the gesture and
 * onTouchEvent moves, resizes or deletes the view. The listener hears about selection, capacity
 * and the start and end of editing.
 */
package me.jalnerel.jalnerel.customui;

import android.animation.AnimatorSet;
import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.MotionEventCompat;

import java.util.ArrayList;

import me.jalnerel.jalnerel.Helpers;
import me.jalnerel.jalnerel.JalnerelApplication;
import me.jalnerel.jalnerel.R;

/**
 * Implements OnTouchListener so that every ColourView in the row sends its touches to onTouch,
 * while drags that follow are handled by this layout's own intercept and touch methods.
 */
public class PaletteView extends RelativeLayout implements View.OnTouchListener{

    private final static String TAG = "PaletteView";

    /**
     * When true, growing a colour's length is capped at a total below 7 length units instead of
     * below 20.
     */
    private boolean simpleScenePalette;
    /**
     * Gates onTouch, onInterceptTouchEvent, onTouchEvent, addColour and the change methods; it is
     * changed only through setEditing.
     */
    private boolean editing;

    /**
     * Set by the long-press runnable and cleared on release in onTouchEvent; together with
     * canChangeColorLength it decides whether onInterceptTouchEvent takes the gesture from the
     * child.
     */
    private boolean canRearrangePalette;
    /**
     * Set in onTouch on ACTION_DOWN when the touch lands on the right end of a view, and cleared
     * again on release.
     */
    private boolean canChangeColorLength;

    /**
     * Lets a click select a colour even when editing is off; initialize sets it to true.
     */
    private boolean canSelectColor;

    private PaletteViewListener listener;

    // Vertical position of the dragged colorview before it was dragged or resized
    private float originalColourViewY;

    // the centered linear layout that holds all the colorViews
    private LinearLayout centeredLinearLayout;
    // the ability to scroll a view too large to fit horizontally on the screen
    private HorizontalScrollView scrollView;

    // this array holds an array of ColourViews per cell in the palette.
    // it's possible for each cell to contain multiple colorViews.
    private ArrayList<ArrayList<ColourView>> colourViewArray;
    // references to the currently selected and the currently dragged ColourView
    private ColourView selectedColourView;
    private ColourView draggedColourView;

    /**
     * X position in this layout's coordinates from which the horizontal drag distance is measured;
     * it is set on intercepted ACTION_DOWN and reset after every one-step move, so each further
     * step needs the full threshold distance again.
     */
    private float initialDragX;

    // the animation that moves the colorviews back into place
    private AnimatorSet animatorSet;

    // for tracking long presses or clicks
    private boolean didMove;
    /**
     * Raw screen coordinates of the ACTION_DOWN, compared against later positions to decide
     * whether the finger moved.
     */
    private float initialTouchX;
    private float initialTouchY;
    /**
     * Distance in pixels, read from a dimension resource, beyond which movement counts as a move
     * that cancels both the long press and the click.
     */
    private float touchPositionEpsilon;

    /**
     * Built once with the view's context and shown when growing a colour would exceed the palette
     * limit; the isShowing check keeps repeated move events from showing it again.
     */
    private AlertDialog alertBuilder = new AlertDialog.Builder(getContext())
            .setMessage(R.string.maximumColors)
            .setPositiveButton(R.string.ok,null)
            .create();

    /**
     * The no-argument Handler binds to the looper of the constructing thread; it runs mLongPressed
     * 400 ms after a touch down.
     */
    private Handler handler = new Handler();
    // sets the canRearrangePalette property to true if a ColourView is long pressed
    private Runnable mLongPressed = new Runnable() {
        @Override
        public void run() {
            // The drag may already have ended and cleared draggedColourView before this runs, so
            // nothing happens then.
            if (draggedColourView != null) {
                Log.i(TAG, "Long press!");
                canRearrangePalette = true;
                draggedColourView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                // Clipping and the fading edge are turned off so the dragged view can draw outside
                // its bounds; the delayed runnable in onTouchEvent turns them back on after
                // release.
                setClipChildren(false);
                if (listener != null) {
                    listener.paletteViewStartedEditing();
                }
                scrollView.setHorizontalFadingEdgeEnabled(false);
                scrollView.invalidate();
            }
        }
    };

    // a UI defined rectangle that determines if a dragged colorview is to be deleted or not
    private Rect deletionRectBounds;

    /**
     * Both constructors share initialize; this one is for code, the next for inflation from layout
     * XML.
     */
    public PaletteView(Context context) {
        super(context);
        initialize(context);
    }

    public PaletteView(Context context, AttributeSet attrs){
        super(context, attrs);
        initialize(context);
    }

    public PaletteViewListener getListener() {
        return listener;
    }

    public void setListener(PaletteViewListener listener) {
        this.listener = listener;
    }

    public boolean isCanSelectColor() {
        return canSelectColor;
    }

    public void setCanSelectColor(boolean canSelectColor) {
        this.canSelectColor = canSelectColor;
    }

    public boolean getEditing() {
        return editing;
    }

    public void setEditing(boolean editing) {
        this.editing = editing;
    }


    public boolean getSimpleScenePalette() {
        return simpleScenePalette;
    }

    public void setSimpleScenePalette(boolean simpleScenePalette) {
        this.simpleScenePalette = simpleScenePalette;
    }

    /***
     * Returns an array of ints representing the palette view.
     * @return
     */
    public int[] getColoursArray(){
        // The array is sized by the total entry count across cells, so a cell of length n
        // contributes its colour n times in a row; cells [[red],[blue,blue]] give {red, blue,
        // blue}.
        int[] coloursArray = new int[getColourViewArraySize()];
        int index = 0;
        for (ArrayList<ColourView> colourViews : colourViewArray) {
            for (ColourView colourView : colourViews) {
                coloursArray[index] = colourView.getColour();
                index++;
            }
        }
        return coloursArray;
    }

    /***
     * Sets the palette view with an array of integers.
     * @param coloursArray
     */
    public void setColoursArray(int[] coloursArray) {
        // The layout transition is removed while the row is rebuilt so the mass removal and
        // re-adding do not animate; it is put back at the end.
        LayoutTransition changeAnimation = centeredLinearLayout.getLayoutTransition();
        centeredLinearLayout.setLayoutTransition(null);
        // More than 20 colours are rejected as a whole and the current palette stays unchanged.
        if(coloursArray.length <= 20) {
            // remove all children
            for (ArrayList<ColourView> colourViews: colourViewArray) {
                for (ColourView colourView : colourViews) {
                    if (colourView.getParent() != null) {
                        centeredLinearLayout.removeView(colourView);
                    }
                }

            }
            colourViewArray.clear();

            //Create new set of children
            for(int i = 0; i < coloursArray.length; i++) {
                int colour = coloursArray[i];
                float[] hsv = new float[3];
                Color.colorToHSV(colour, hsv);
                // colorToHSV gives saturation and value in 0..1, and they are scaled to the 0..100
                // scale used elsewhere; changeCurrentViewToBrightness divides by 100 again, so a
                // value of 0.5 is stored as 50.
                hsv[1] = hsv[1] * 100;
                hsv[2] = hsv[2] * 100;
                ColourView colorView = new ColourView(getContext(), colour, hsv[0], hsv[1], hsv[2]);
                colorView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (editing || canSelectColor) {
                            try {

                                selectColourView((ColourView) v);
                            }
                            catch (ClassCastException e) {
                                Log.e(TAG, "View was not a ColorView! Could not set selectedColourView");
                            }
                        }
                    }
                });
                colorView.setOnTouchListener(this);
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) colorView.getLayoutParams();
                // Each view gets colorViewSpacing on both sides, which is why resetPaletteUi
                // advances by twice the spacing per view.
                int colorViewSpacing = getContext().getResources().getDimensionPixelSize(R.dimen.colorViewSpacing);
                layoutParams.setMargins(colorViewSpacing, 0, colorViewSpacing, 0);
                colorView.setLayoutParams(layoutParams);
                // Every colour first gets its own cell at index i; equal neighbours are merged
                // afterwards by collectSameColours.
                this.colourViewArray.add(new ArrayList<ColourView>());
                this.colourViewArray.get(i).add(colorView);
                centeredLinearLayout.addView(colorView, i);
                // The listener is told after each addition; since at most 20 colours get here, it
                // reports false only when exactly 20 were loaded.
                if(listener != null)
                    listener.paletteViewCanAddColors(getColourViewArraySize() < 20 );
            }

            // Equal adjacent colours are merged into longer cells only when the parent view has an
            // id.
            if(((View) getParent()).getId() != View.NO_ID)
                collectSameColours();
        } else {
            Log.d(TAG,"Could not set coloursArray, there are too many colours");
        }
        invalidate();
        centeredLinearLayout.setLayoutTransition(changeAnimation);
    }

    /***
     * Select a ColorView from the palette view with the specified index.
     * @param index
     */
    public void selectColourAtIndex(int index) {
        selectColourAtIndex(index, true);
    }

    /***
     * Select a ColorView at the specified index. If shouldInformListener is true, the selection
     * will be reported to the associated PaletteViewListener.
     * @param index
     * @param shouldInformListener
     */
    public void selectColourAtIndex(int index, boolean shouldInformListener){
        // The index counts cells, not length units, so a cell of length 3 is a single index.
        if(index >= 0 && index < colourViewArray.size()) {
            // The listener is detached while selecting so selectColourView does not report; it is
            // informed below only if shouldInformListener is true, so a selection is reported at
            // most once.
            PaletteViewListener currentListener = listener;
            listener = null;
            selectColourView(colourViewArray.get(index).get(0));
            listener = currentListener;
            // Log event to firebase that color is changed in palette creator
            JalnerelApplication.mLoggingInstance.sendFirebaseEvent("PALETTE_CREATOR","color_changed");
            if(shouldInformListener && listener != null) {
                // A temperature of 0 marks an HSV colour and selects the hue and saturation
                // overload; any other temperature is reported with brightness only.
                if (selectedColourView.getTemperature() == 0) {
                    listener.paletteViewSelectedColor(selectedColourView.getColour(),(int) selectedColourView.getHue(),(int) selectedColourView.getSaturation(),(int) selectedColourView.getBrightness());
                } else {
                    listener.paletteViewSelectedColor(selectedColourView.getColour(), selectedColourView.getTemperature(), (int) selectedColourView.getBrightness());
                }
            }
        } else {
            Log.d(TAG, "Could not select ColourView at index: " + index + ", as there are only " + colourViewArray.size() + " colours to choose from");
        }
    }

    /***
     * Moves the ColorView at the specified index to the new index, specified by the delta.
     * Delta is -1 (move one index to the left), 0 (stay in place) or 1 (move one index to the right).
     * @param index
     * @param delta
     */
    public void moveColourAtIndex(int index, int delta) {
        if(index >= 0 && index < colourViewArray.size()) {
            // The target is clamped to the cell range; index 0 with delta -1 gives 0, so the view
            // is taken out and put back in the same place.
            int newIndex = Helpers.INSTANCE.clamp(index + delta, 0, colourViewArray.size() - 1);
            Log.d(TAG, "Moving from index: " + index + " to newIndex: " + newIndex);
            ArrayList<ColourView> colourViews = colourViewArray.get(index);
            // These settings change the layout's shared transition and stay in effect for later
            // layout changes too: no start delay for CHANGE_APPEARING, no CHANGE_DISAPPEARING
            // animation and a 100 ms duration.
            LayoutTransition layoutTransition = centeredLinearLayout.getLayoutTransition();
            layoutTransition.setStartDelay(LayoutTransition.CHANGE_APPEARING, 0);
            layoutTransition.setAnimator(LayoutTransition.CHANGE_DISAPPEARING, null);
            layoutTransition.setDuration(100);
            centeredLinearLayout.setLayoutTransition(layoutTransition);
            // Removing first and then inserting at newIndex makes newIndex the final position;
            // with cells A, B, C, moving index 0 by +1 gives B, A, C.
            colourViewArray.remove(index);
            if (colourViews.get(0).getParent() != null) {
                centeredLinearLayout.removeView(colourViews.get(0));
            }
            colourViewArray.add(newIndex, colourViews);
            // Clears any horizontal translation so that only the layout position decides where the
            // re-added view sits.
            colourViews.get(0).setTranslationX(0);
            // The layout holds only each cell's first view, so the layout index matches the cell
            // index.
            centeredLinearLayout.addView(colourViews.get(0), newIndex);
        } else {
            Log.d(TAG, "Could not move ColourView at index: " + index + ", as there are only " + colourViewArray.size() + " colours to choose from");
        }
    }

    /***
     * Changes the brightness of the currently selected colorview
     * @param percentage
     */
    public void changeCurrentViewToBrightness(int percentage) {
        Log.d(TAG, "Brightness set: " + percentage);
        if (editing) {
            // For an HSV colour, the stored saturation is turned back into 0..1 and the percentage
            // becomes the value; 40 gives a value of 0.4 while hue and saturation stay the same.
            if (selectedColourView.getTemperature() == 0) {
                float[] hsv = new float[3];
                hsv[0] = selectedColourView.getHue();
                hsv[1] = selectedColourView.getSaturation() / 100.f;
                hsv[2] = percentage / 100.f;
                int color = Color.HSVToColor(hsv);
                selectedColourView.updateColour(color, selectedColourView.getHue(),selectedColourView.getSaturation(), (float) percentage);
                // Every entry in the selected view's cell gets the same update, so getColoursArray
                // repeats the new colour for the whole length.
                int index = getIndex(colourViewArray, selectedColourView);
                if (index != -1) {
                    for (ColourView colourView : colourViewArray.get(index)) {
                        colourView.updateColour(color, selectedColourView.getHue(), selectedColourView.getSaturation(), (float) percentage);
                    }
                }
            } else {
                // For a temperature colour, only the HSV value of the temperature's base colour is
                // replaced, and the temperature itself is kept.
                int color = Helpers.INSTANCE.colorFromTemperature(selectedColourView.getTemperature());
                float[] hsv = new float[3];
                Color.colorToHSV(color, hsv);
                hsv[2] = percentage / 100.f;
                color = Color.HSVToColor(hsv);
                selectedColourView.updateColour(color, selectedColourView.getTemperature(), (float) percentage);
                int index = getIndex(colourViewArray, selectedColourView);
                if (index != -1) {
                    for (ColourView colourView : colourViewArray.get(index)) {
                        colourView.updateColour(color, selectedColourView.getTemperature(), (float) percentage);
                    }
                }
            }
        }
    }

    /***
     * Changes the currently selected ColorView to use the colour, temperature and brightness specified.
     * @param colour
     * @param temperature
     * @param brightness
     */
    public void changeCurrentViewToColour(int colour, int temperature, int brightness) {
        if (editing) {
            // The selected view and every copy in its cell are updated together so the cell stays
            // one colour.
            selectedColourView.updateColour(colour, temperature, brightness);
            int index = getIndex(colourViewArray, selectedColourView);
            if (index != -1) {
                for (ColourView colourView : colourViewArray.get(index)) {
                    colourView.updateColour(colour, temperature, brightness);
                }
            }
        }
        else {
            Log.d(TAG, "Cannot change to colour: " + colour + " and temperature: " + temperature + ", as edit mode" +
                    " is not enabled. Set the editing property to true to enable this method.");

        }
    }

    /***
     * Changes the currently selected ColorView to use the colour, hue, saturation and brightness specified. This
     * method checks if a view is being represented by more than 1 array. If yes, it will change all arrays
     * representing that view to the new hue, saturation AND brightness provided.
     * @param aColour
     * @param aHue
     * @param aSaturation
     * @param aBrightness
     */
    public void changeCurrentViewToColour(int aColour, int aHue, int aSaturation, int aBrightness) {
        if (editing) {
            // Unlike the temperature overload, this one checks for a missing selection and does
            // nothing in that case.
            if (selectedColourView != null) {
                selectedColourView.updateColour(aColour, (float) aHue, (float) aSaturation, (float) aBrightness);
                int index = getIndex(colourViewArray, selectedColourView);
                if (index != -1) {
                    for (ColourView colourView : colourViewArray.get(index)) {
                        colourView.updateColour(aColour, (float) aHue, (float) aSaturation, (float) aBrightness);
                    }
                }
            }
        }
        else {
            Log.d(TAG, "Cannot change to colour: " + aColour + ", hue: " + aHue + " and saturation: " + aSaturation +
                    ", as edit mode is not enabled. Set the editing property to true to enable this method.");

        }
    }

    /***
     * Add a new ColorView to the array.
     * @param colour
     * @param temperature
     * @param brightness
     */
    public boolean addColour(int colour, int temperature, int brightness) {
        if (editing) {
            // The limit counts length units across all cells, so one long colour can use up
            // several of the 20 places.
            if (getColourViewArraySize() < 20){
                // This constructor is passed the temperature and brightness; addColourView then
                // selects the new view, wires its listeners and appends it as a new cell at the
                // right end.
                ColourView colourView = new ColourView(getContext(),colour, temperature, brightness);
                addColourView(colourView);
                return true;
            }
            else {
                Log.e(TAG, "Could not add colour: " + colour + ". Not enough space.");
            }
        }
        else {
            Log.e(TAG, "Could not add colour: " + colour + ". Not in editing mode.");
        }
        return false;
    }

    /***
     * Add a new ColorView to the array.
     * @param colour
     * @param hue
     * @param saturation
     */
    public boolean addColour(int colour, int hue, int saturation, int brightness) {
        if (editing) {
            if (getColourViewArraySize() < 20){
                // Same flow as the temperature overload but builds the view from hue, saturation
                // and brightness; false is returned when not editing or when the palette is full.
                ColourView colourView = new ColourView(getContext(),colour, hue, saturation, brightness);
                addColourView(colourView);
                return true;
            }
            else {
                Log.e(TAG, "Could not add colour: " + colour + ". Not enough space.");
            }
        }
        else {
            Log.e(TAG, "Could not add colour: " + colour + ". Not in editing mode.");
        }
        return false;
    }

    public void unSelectColourView() {
        // Only the selected flag is cleared; the reference is kept, so the change methods still
        // act on this view.
        if (selectedColourView != null) {
            selectedColourView.setSelected(false);
        }
    }

    /***
     * A helper method for getting the total size of this array of arrays
     * @return
     */
    private int getColourViewArraySize() {
        // Sums entries over all cells, which equals the palette's length in units.
        int size = 0;
        for (ArrayList<ColourView> colourViews : colourViewArray) {
            size += colourViews.size();
        }
        return size;
    }

    private void initialize(Context context) {
        simpleScenePalette = false;
        editing = false;
        canSelectColor = true;
        canChangeColorLength = false;
        colourViewArray = new ArrayList<>();

        // Inflates component_palette into this view and takes the row layout and scroll view from
        // it.
        View layout = inflate(context, R.layout.component_palette, this);
        centeredLinearLayout = layout.findViewById(R.id.colorViews);
        scrollView = layout.findViewById(R.id.scrollView);
        // CHANGING is enabled so that siblings shift smoothly when a view's width changes during
        // resizing; all transitions last 100 ms.
        centeredLinearLayout.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
        centeredLinearLayout.getLayoutTransition().setDuration(100);
        touchPositionEpsilon = getResources().getDimension(R.dimen.touchPositionEpsilon);
    }

    /**
     * Clears the selected flag on every entry of every cell, including copies not in the layout,
     * then marks the new one and reports it through the listener overload that matches its
     * temperature.
     */
    private void selectColourView(ColourView colourView) {
        Log.d(TAG, "SelectedColor!!");
        selectedColourView = colourView;
        // only one colourView can be selected at a time
        // disable the selection of all other colourViews
        for (ArrayList<ColourView> colourViews : colourViewArray) {
            for (ColourView colourView1 : colourViews) {
                colourView1.setSelected(false);
            }
        }
        if (selectedColourView != null) {
            // The draggable arrow is shown only when the parent view has an id, the same condition
            // that enables merging in setColoursArray.
            if(((View) getParent()).getId() != NO_ID)
                selectedColourView.setShowDraggableArrow(true);
            selectedColourView.setSelected(true);
            if (selectedColourView.getTemperature() == 0) {
                if (listener != null) {
                    listener.paletteViewSelectedColor(selectedColourView.getColour(), (int) selectedColourView.getHue(), (int) selectedColourView.getSaturation(), (int) selectedColourView.getBrightness());
                }
            }
            else {
                if (listener != null) {
                    listener.paletteViewSelectedColor(selectedColourView.getColour(), selectedColourView.getTemperature(), (int) selectedColourView.getBrightness());
                }
            }
        }
    }

    private void addColourView(final ColourView colourView) {
        Log.d(TAG, "add Colour View, trying to select it");
        // Selection happens before the view joins colourViewArray, so the clearing loop skips it
        // and the listener hears of it before the new cell exists.
        selectColourView(colourView);
        colourView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (editing || canSelectColor) {
                    try {
                        selectColourView((ColourView) v);
                    }
                    catch (ClassCastException e) {
                        Log.e(TAG, "View was not a ColorView! Could not set selectedColourView");
                    }
                }
            }
        });
        colourView.setOnTouchListener(this);
        ArrayList<ColourView> mNewColourView = new ArrayList<>();
        mNewColourView.add(colourView);
        colourViewArray.add(mNewColourView);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) colourView.getLayoutParams();
        int colorViewSpacing = getContext().getResources().getDimensionPixelSize(R.dimen.colorViewSpacing);
        layoutParams.setMargins(colorViewSpacing, 0, colorViewSpacing, 0);
        colourView.setLayoutParams(layoutParams);
        centeredLinearLayout.addView(colourView);
        // Posted so the scroll runs after the new view has been laid out, which brings the newly
        // appended right-end view into sight.
        scrollView.post(() -> scrollView.fullScroll(View.FOCUS_RIGHT));
    }

    /**
     * Animates each cell's first view to an x built from the spacing and the widths of the views
     * before it. With spacing 8 and widths 40, that gives 8, 64, 120. A skipped dragged view adds
     * nothing to the offset. animatorSet ends up holding only the last animation started.
     */
    private void resetPaletteUi(boolean skipDraggedColourView) {
        Log.d(TAG, "Updating palette UI");
        float offset = getResources().getDimension(R.dimen.colorViewSpacing);
        for (int i = 0; i < colourViewArray.size(); i++) {
            ColourView colourView = colourViewArray.get(i).get(0);
            if (!skipDraggedColourView || colourView != draggedColourView) {
                ObjectAnimator moveAnimator = ObjectAnimator.ofFloat(colourView, "x", colourView.getX(), offset);
                offset += colourView.getMeasuredWidth() + 2 * getResources().getDimension(R.dimen.colorViewSpacing);
                moveAnimator.setDuration(300);
                animatorSet = new AnimatorSet();
                animatorSet.playTogether(moveAnimator);
                animatorSet.start();
            }
        }
    }

    // in edit mode, touches are intercepted while the palette is being rearranged
    // or a colour's length is being changed
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // The DOWN position is always recorded, but events are taken from the child only while
        // rearranging or resizing is on; once that returns true, the child gets ACTION_CANCEL and
        // the rest of the gesture comes to onTouchEvent.
        Log.d(TAG, "onInterceptTouchEvent x: " + event.getX() + " event y: " + event.getY());
        if (editing && colourViewArray.size() >= 1) {
            switch (MotionEventCompat.getActionMasked(event)) {

                case MotionEvent.ACTION_DOWN: {
                    initialDragX = event.getX();
                    break;
                }
            }
            return canRearrangePalette || canChangeColorLength;
        }
        return false;
    }

    private void collectSameColours() {
        // Compares each cell's first view with the previous cell; after a merge, i is stepped back
        // so the grown cell is checked against its new neighbour. With red, red, red, blue, the
        // first merge leaves [red,red],[red],[blue], the second gives [red,red,red],[blue], and
        // blue stays separate.
        for (int i = 1; i < colourViewArray.size(); i++) {
            ColourView newPaletteColour = colourViewArray.get(i).get(0);
            if (newPaletteColour.compare(colourViewArray.get(i - 1).get(0))) {
                colourViewArray.get(i - 1).get(0).increaseLengthByOne();
                colourViewArray.get(i - 1).add(colourViewArray.get(i).get(0));
                centeredLinearLayout.removeView(colourViewArray.get(i).get(0));
                colourViewArray.remove(i);
                i--;
            }
        }
    }

    /***
     * Returns the index of the cell holding the given ColorView
     * @return index of the cell containing aColourView, or -1 if it is not found
     */
    private int getIndex(ArrayList<ArrayList<ColourView>> colourViewArray, ColourView aColourView) {
        // Returns the first cell containing the view, or -1 when no cell holds it.
        for (int i = 0; i < colourViewArray.size(); i++) {
            if (colourViewArray.get(i).indexOf(aColourView) != -1) {
                return i;
            }
        }
        return -1;
    }

    private ColourView duplicateColourView(ColourView colourView) {
        // The copy is built with the hue, saturation and brightness constructor from the source's
        // colour and HSV values.
        return new ColourView(getContext(), colourView.getColour(), colourView.getHue(), colourView.getSaturation(), colourView.getBrightness());
    }

    /**
     * Grows the dragged view and adds a copy to its cell that is never placed in the layout, so
     * the cell's entry count keeps pace with its length.
     */
    private void increaseCurrentColourViewLength() {
        draggedColourView.increaseLengthByOne();
        int index = getIndex(colourViewArray, draggedColourView);
        ColourView newColourView = duplicateColourView(draggedColourView);
        colourViewArray.get(index).add(newColourView);
    }

    private void decreaseCurrentColourViewLength() {
        draggedColourView.decreaseLengthByOne();
        int index = getIndex(colourViewArray, draggedColourView);
        // Drops the cell's last entry; the caller only calls this when the length multiplier is
        // above 1.
        colourViewArray.get(index).remove(colourViewArray.get(index).size() - 1);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Log.d(TAG, "onTouchEvent x: " + event.getX() + " event y: " + event.getY());
        // Only an active drag in editing mode is handled here; otherwise false is returned so the
        // event is not consumed.
        if(editing && draggedColourView != null) {
            // Horizontal distance from initialDragX; dragCenterY is used only for logging.
            float dragCenterX = event.getX() - initialDragX;
            float dragCenterY = event.getY() - draggedColourView.getMeasuredHeight() / 2.f;
            if(colourViewArray.size() >= 1) {
                int[] location = new int[2];
                // Get the x, y location in the window
                draggedColourView.getLocationInWindow(location);
                switch(MotionEventCompat.getActionMasked(event)) {
                    case MotionEvent.ACTION_DOWN: {
                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        // direction in which the colorview is moved
                        int delta;
                        // width of a single length unit of the view in pixels
                        int lengthModifiedSize = draggedColourView.getMeasuredWidth()/draggedColourView.getLengthMultiplier();
                        if (canChangeColorLength) {
                            // Grows once the raw finger x passes the right edge by more than half
                            // a unit and shrinks below the edge minus half a unit; with left 100,
                            // width 120 and unit 40 that is above 240 or below 200, and the band
                            // in between gives no change.
                            if (event.getRawX() > (location[0] + draggedColourView.getMeasuredWidth() + (float) (lengthModifiedSize / 2))) {
                                // Capacity counts length units: fewer than 7 in simple scene mode,
                                // fewer than 20 otherwise.
                                if( (simpleScenePalette && getColourViewArraySize() < 7) || (!simpleScenePalette && getColourViewArraySize() < 20)   ) {
                                    increaseCurrentColourViewLength();
                                    delta = 0;
                                    // A delta of 0 removes and re-inserts the view at its own
                                    // index after its length changed.
                                    moveColourAtIndex(getIndex(colourViewArray, draggedColourView), delta);
                                } else {
                                    if (!alertBuilder.isShowing())
                                        alertBuilder.show();

                                }
                            }
                            else if ((event.getRawX() <  location[0] + draggedColourView.getMeasuredWidth() - (float) (lengthModifiedSize / 2))) {
                                if (draggedColourView.getLengthMultiplier() > 1) {

                                    decreaseCurrentColourViewLength();
                                    delta = 0;
                                    moveColourAtIndex(getIndex(colourViewArray, draggedColourView), delta);
                                }
                            }
                        }
                        else {
                            if (colourViewArray.size() > 1) {
                                Log.d(TAG, "centerX: " + dragCenterX + " centerY: " + dragCenterY);
                                // The touch point is turned into the row layout's coordinates so
                                // the dragged view is centred under the finger.
                                Rect touchRect = new Rect((int) event.getX(), (int) event.getY(), (int) event.getX(), (int) event.getY());
                                offsetRectIntoDescendantCoords(centeredLinearLayout, touchRect);
                                draggedColourView.setX(touchRect.left - draggedColourView.getMeasuredWidth() / 2);
                                draggedColourView.setY(touchRect.top - draggedColourView.getMeasuredHeight() / 2);
                                // A step needs one length unit plus one spacing of drag; with a
                                // unit of 40 and spacing of 8, that is 48 pixels either way, and
                                // only one cell is moved per trigger.
                                if (Math.abs(dragCenterX) >= (lengthModifiedSize + (int) getResources().getDimension(R.dimen.colorViewSpacing))) {
                                    Log.d(TAG, "Triggering palette adjust");
                                    Integer index = getIndex(colourViewArray, draggedColourView);
                                    delta = 0;
                                    if (dragCenterX > 0) {
                                        delta = 1;
                                    }
                                    else if (dragCenterX < 0) {
                                        delta = -1;
                                    }
                                    // Steps that would move past either end of the row are
                                    // ignored, and initialDragX keeps its old value.
                                    if (index != null && (index + delta >= 0) && (index + delta <= colourViewArray.size() - 1)) {
                                        // send haptic feedback on shift
                                        draggedColourView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                                        // sends a signal to move the colorview at the index the amount of delta value
                                        moveColourAtIndex(index, delta);
                                        // restart measuring the drag distance from the current touch position
                                        initialDragX = event.getX();
                                    }
                                }
                            }
                        }
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        // the ColorView is deleted if it was dropped onto the deletion rectangle
                        boolean deleteColorView = false;
                        long resetUiDelay = 300;
                        if (deletionRectBounds != null) {
                            // The dragged view's bounds are in window coordinates, so the
                            // rectangle given to setDeletionRectBounds has to be in the same
                            // space.
                            Rect colourViewRect = new Rect(location[0], location[1], location[0] + draggedColourView.getMeasuredWidth(), location[1] + draggedColourView.getMeasuredHeight());
                            deleteColorView = colourViewRect.intersect(deletionRectBounds);
                        }
                        // The last remaining cell is never deleted, and a cell is deleted as a
                        // whole with all its copies.
                        if (deleteColorView && colourViewArray.size() > 1) {
                            int index = getIndex(colourViewArray, draggedColourView);
                            colourViewArray.remove(index);
                            Log.d(TAG, "Aurora Tab: Delete Palette Colour");
                            // Any running slide animation is cancelled before the view leaves the
                            // layout.
                            if (animatorSet != null) {
                                animatorSet.cancel();
                                animatorSet = null;
                            }
                            if (draggedColourView.getParent() != null) {
                                centeredLinearLayout.removeView(draggedColourView);
                            }
                            if (selectedColourView == draggedColourView) {
                                // Selection moves to the cell now at the deleted index, or to the
                                // last cell if the deleted one was last; deleting index 2 of 3
                                // selects clamp(2,0,1) = 1.
                                ArrayList<ColourView> colourViews = colourViewArray.get(Helpers.INSTANCE.clamp(index, 0, colourViewArray.size() - 1));
                                selectColourView(colourViews.get(0));
                            }
                            if(listener != null) {
                                listener.paletteViewCanAddColors(getColourViewArraySize() < 20);
                            }

                        }
                        else {
                            if (animatorSet != null) {
                                animatorSet.cancel();
                            }

                            // Slides the view back to the y saved on touch down, then
                            // resetPaletteUi animates every cell to its x slot.
                            ObjectAnimator moveAnimator = ObjectAnimator.ofFloat(draggedColourView, "y",draggedColourView.getY(), originalColourViewY);
                            moveAnimator.setDuration(300);
                            moveAnimator.start();
                            selectColourView(draggedColourView);
                            resetPaletteUi(false);
                        }

                        // Resizing ends at once, while other drags wait 300 ms to match the slide
                        // animations.
                        if (canChangeColorLength) {
                            resetUiDelay = 0;
                        }
                        // Clearing the drag state stops onInterceptTouchEvent from taking further
                        // events.
                        draggedColourView = null;
                        canRearrangePalette = false;
                        canChangeColorLength = false;
                        postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if(listener != null) {
                                    setClipChildren(true);
                                    listener.paletteViewFinishedEditing();
                                }
                                scrollView.setHorizontalFadingEdgeEnabled(true);
                                scrollView.invalidate();
                            }
                         }, resetUiDelay);
                         break;
                    }
                }
            }
            else {
                selectColourView(draggedColourView);
            }
        }
        else {
            return false;
        }
        return true;
    }

    // gets the index position for this colorView in the array
    private int getCurrentColourViewIndex() {
        int index = 0;
        for (ArrayList<ColourView> colourViews : colourViewArray) {
            if (colourViews.indexOf(draggedColourView) != -1) {
                return index;
            }
            index++;
        }
        return index;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        Log.d(TAG, "onTouch x: " + event.getX() + " event y: " + event.getY() + " view: " + v);
        // While editing, every child touch is consumed, so taps reach the click listener only
        // through the explicit performClick on release.
        if(editing) {
            if(colourViewArray.size() >= 1) {
                switch(MotionEventCompat.getActionMasked(event)) {
                    case MotionEvent.ACTION_DOWN: {
                        // view is actually a ColorView
                        draggedColourView = (ColourView) v;
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();
                        // Width of one length unit, as in onTouchEvent.
                        int lengthModifiedSize = draggedColourView.getMeasuredWidth()/draggedColourView.getLengthMultiplier();
                        int[] location = new int[2];
                        // get the x, y location
                        draggedColourView.getLocationInWindow(location);
                        // a touch on the right end of the view changes its length
                        if(event.getRawX() > location[0] + draggedColourView.getMeasuredWidth() - (lengthModifiedSize/3.0)
                                && event.getRawX() < location[0] + draggedColourView.getMeasuredWidth()) {
                            originalColourViewY = draggedColourView.getY();
                            setClipChildren(false);
                            scrollView.setHorizontalFadingEdgeEnabled(false);
                            scrollView.invalidate();
                            // Resizing starts without a long press, and from the next event on
                            // onInterceptTouchEvent takes the gesture.
                            canChangeColorLength = true;
                        }
                        else {
                            // With a single cell there is nothing to rearrange, so no long press
                            // is posted.
                            if(colourViewArray.size() > 1) {
                                originalColourViewY = draggedColourView.getY();
                                handler.postDelayed(mLongPressed, 400);
                                didMove = false;
                            }
                        }
                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        if(colourViewArray.size() > 1) {
                            // Once the finger has moved beyond the epsilon, didMove stays true for
                            // the rest of the gesture.
                            didMove = didMove || Math.abs((initialTouchX - event.getRawX())) > touchPositionEpsilon || Math.abs((initialTouchY - event.getRawY())) > touchPositionEpsilon;
                            // The long press is cancelled on movement only if it has not fired
                            // yet.
                            if(didMove && !canRearrangePalette) {
                                handler.removeCallbacks(mLongPressed);
                            }
                        }
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        if(colourViewArray.size() > 1) {
                            // Only a release without movement counts as a click; a cancelled
                            // gesture never clicks.
                            if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_UP && !didMove) {
                                v.performClick();
                            }
                            handler.removeCallbacks(mLongPressed);
                        }
                        break;
                    }
                }
            }
            return true;
        }
        return false;
    }
    
    public void centerHorizontal(){
        // Switches the row used by every later method to the view with this id and makes it
        // visible.
        centeredLinearLayout = findViewById(R.id.centeredlinearLayout);
        centeredLinearLayout.setVisibility(View.VISIBLE);
    }
    
    /**
     * Bounds are compared against window coordinates on drop; while null, dropped views are never
     * deleted.
     */
    public void setDeletionRectBounds(Rect deletionRectBounds) {
        this.deletionRectBounds = deletionRectBounds;
    }

    /**
     * The temperature overload of paletteViewSelectedColor is used when a colour's temperature is
     * non-zero, and the hue and saturation overload otherwise.
     */
    public interface PaletteViewListener {
        void paletteViewSelectedColor(int colour, int temperature, int brightness);
        void paletteViewSelectedColor(int colour, int hue, int saturation, int brightness);
        void paletteViewCanAddColors(boolean canAddColors);
        void paletteViewStartedEditing();
        void paletteViewFinishedEditing();
    }
}
