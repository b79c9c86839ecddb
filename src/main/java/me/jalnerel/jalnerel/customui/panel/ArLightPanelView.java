/*
 * Builds and edits an on-screen arrangement of light panels inside a zoomable layout, either from
 * a layout string or by attaching panels one at a time to open sides of existing panels. Each
 * panel reports touches back through the listener callbacks. Moving a panel may turn it by 60
 * degrees to match a neighbour's orientation parity, releasing it snaps it to the nearest open
 * side, and setting its location links it to panels whose side points lie within 5 units. Panel
 * creation, reveal and frame recentring are spread over postDelayed callbacks, and the shared
 * isAdding flag stays set while that sequence runs. Layouts are written back out as strings with y
 * negated and centres in dp.
 */
package me.jalnerel.jalnerel.customui.panel;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.constraintlayout.widget.ConstraintLayout;

import java.util.Random;

import me.jalnerel.jalnerel.Constants;
import me.jalnerel.jalnerel.Helpers;
import me.jalnerel.jalnerel.JalnerelLog;
import me.jalnerel.jalnerel.models.Aurora;

/**
 * Implements the panel listener so each ArLightPanel it creates calls back here; panelList,
 * handler, isAdding, layoutString, rotationView and zoomableCreatorLayout are not declared in this
 * class, so they come from ArPanelView and are shared by all the posted callbacks below.
 */
public class ArLightPanelView extends ArPanelView implements ArLightPanel.AuroraPanelListener {

    private static final String TAG = "ARLightPanelView";

    /**
     * Number of panels initWithPanel asks for; they are created one per onPanelAdded cycle, not
     * all at once.
     */
    public static final int INITIAL_NUMBER_OF_PANELS = 9;
    /**
     * Once panelList holds this many panels, addNumberOfPanels creates nothing more;
     * getPanelSizeLimit also reports this value.
     */
    private static final int MAX_PANELS = 30;

    /**
     * Countdown of panels still to create; addNumberOfPanels stores it and onPanelAdded decrements
     * it, posting another addition while it stays above zero.
     */
    private int numberOfPanelsToAdd = INITIAL_NUMBER_OF_PANELS;

    /**
     * Model handed to the next created panel; initWithPanel builds a default one and
     * parseLayoutString replaces it for each parsed panel, so later additions take their
     * orientation from whichever model was assigned last.
     */
    private Aurora aurora;

    /**
     * Set in panelReleased and cleared 100 ms later; while set, panelMoved returns early so a move
     * event arriving during the snap does not rotate the panel.
     */
    private boolean rotationDisabled = false;

    /**
     * The constructors only pass through; no zoomable layout exists until initWithLayoutString or
     * initWithPanel calls initialize.
     */
    public ArLightPanelView(Context context) {
        super(context);
    }

    public ArLightPanelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ArLightPanelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Creates the zoomable layout and takes its inner view as rotationView, where every panel is
     * added; 150 dp is the default side length until a layout string sets another.
     */
    private void initialize() {
        lightPanelSideLength = Helpers.INSTANCE.dpToPx(150);
        zoomableCreatorLayout = new ZoomableCreatorLayout(getContext());
        rotationView = zoomableCreatorLayout.getZoomableCreatorLayoutInner();
        zoomableCreatorLayout.setProduct(Constants.PRODUCT_TYPE.LIGHT_PANELS);
        addView(zoomableCreatorLayout);
    }

    /**
     * Parsing waits for the first global layout pass, because the container has no size before
     * then.
     */
    public void initWithLayoutString(final String aLayoutString, final boolean isFromDeepLinking) {
        initialize();

        zoomableCreatorLayout.setLayoutParams(new ConstraintLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        this.setLayoutParams(new ConstraintLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        this.requestLayout();

        ViewTreeObserver viewTreeObserver = zoomableCreatorLayout.getViewTreeObserver();
        if (viewTreeObserver.isAlive()) {
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    // The listener removes itself first so later layout passes do not parse the
                    // string again.
                    zoomableCreatorLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    // In this path the centre is only logged; panel positions come from the layout
                    // string.
                    Point centre = new Point((int)zoomableCreatorLayout.getX() + zoomableCreatorLayout.getWidth() / 2, (int)zoomableCreatorLayout.getY() + zoomableCreatorLayout.getHeight() / 2);

                    JalnerelLog.d(TAG, "x: " + zoomableCreatorLayout.getX() + " width: " + zoomableCreatorLayout.getWidth() + " y: " + zoomableCreatorLayout.getY() + " height: " + zoomableCreatorLayout.getHeight());
                    JalnerelLog.d(TAG, "Center: " + centre.toString());

                    parseLayoutString(aLayoutString, isFromDeepLinking);

                }
            });
        }
    }

    /**
     * Same deferred setup as initWithLayoutString, but it seeds a default model at the measured
     * centre and starts adding panels instead of parsing.
     */
    public void initWithPanel() {
        initialize();

        zoomableCreatorLayout.setLayoutParams(new ConstraintLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        this.setLayoutParams(new ConstraintLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        this.requestLayout();

        ViewTreeObserver viewTreeObserver = zoomableCreatorLayout.getViewTreeObserver();
        if (viewTreeObserver.isAlive()) {
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    zoomableCreatorLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    // Centre of the container in its parent; for example x 0, width 1080, y 0,
                    // height 1920 gives (540, 960).
                    Point centre = new Point((int)zoomableCreatorLayout.getX() + zoomableCreatorLayout.getWidth() / 2, (int)zoomableCreatorLayout.getY() + zoomableCreatorLayout.getHeight() / 2);

                    JalnerelLog.d(TAG, "x: " + zoomableCreatorLayout.getX() + " width: " + zoomableCreatorLayout.getWidth() + " y: " + zoomableCreatorLayout.getY() + " height: " + zoomableCreatorLayout.getHeight());
                    JalnerelLog.d(TAG, "Center: " + centre.toString());

                    // This model becomes the template for every panel addNumberOfPanels creates
                    // until another model is assigned.
                    aurora = new Aurora(getContext(), 1, centre, 150, 180, -1, 100, 1, false);
                    // Only the first panel is created here; onPanelAdded posts each of the rest
                    // while the countdown stays above zero.
                    addNumberOfPanels(INITIAL_NUMBER_OF_PANELS);

                }
            });
        }
    }

    /**
     * Shortcut that adds panels of the generic type.
     */
    private void addNumberOfPanels(int numberOfPanelsToAdd) {
        addNumberOfPanels(numberOfPanelsToAdd, ArPanel.PanelType.Generic.INSTANCE);
    }

    public void updateLayoutString(String aLayoutString) {
        // The string is validated before anything is hidden, so an invalid string leaves the
        // current layout untouched.
        if (layoutStringIsValid(aLayoutString)) {

            //Hide all existing panels
            for (ArPanel panel : panelList) {
                ((ArLightPanel)panel).hide();
            }

            parseLayoutString(aLayoutString, false);
        }
    }

    @Override
    public void panelButtonPressed(ArLightPanel panel) {
        // Pressing a panel makes it the only selected one.
        setSelectedArPanel(panel);
    }

    /**
     * On release the panel is snapped to the nearest panel that has an open side and the opposite
     * orientation parity, then the layout is validated and the frame recentred.
     */
    @Override
    public void panelReleased(ArLightPanel panel) {
        JalnerelLog.d(TAG, "Panel released");

        // Set before the search so that moves reported during the snap do not trigger rotation.
        rotationDisabled = true;

        // Starting candidate only; if no panel qualifies, closestDistance stays infinite and the
        // snap below is skipped.
        ArLightPanel closestPanel = (ArLightPanel)panelList.get(0);
        double closestDistance = Double.POSITIVE_INFINITY;
        for (ArPanel panelItem : panelList) {

            ArLightPanel panelToCompare = (ArLightPanel)panelItem;

            //Only compare panels that can be connected
            if (canConnect(panel, panelToCompare)) {
                double distance = Helpers.INSTANCE.getDistance(panel.getCentre(), panelToCompare.getCentre());
                // Open sides are refreshed before being read, since neighbour links may have
                // changed since the last check.
                panelToCompare.updateOpenSides();
                // distance > 0 excludes the released panel itself, whose centre matches its own.
                if ((panelToCompare.getOpenSides() != 0) && (distance < closestDistance) && (distance > 0)) {
                    closestPanel = panelToCompare;
                    closestDistance = distance;
                }
            }
        }

        // Only snaps when the nearest candidate lies under 1000 units away; otherwise the panel
        // stays where it was dropped.
        if (closestDistance < 1000) {

            // Three pairings are measured: top to top, own left to the other's right, and own
            // right to the other's left.
            double topDistance = Helpers.INSTANCE.getDistance(panel.getTopSide(), closestPanel.getTopSide());
            double leftDistance = Helpers.INSTANCE.getDistance(panel.getLeftSide(), closestPanel.getRightSide());
            double rightDistance = Helpers.INSTANCE.getDistance(panel.getRightSide(), closestPanel.getLeftSide());

            // The smallest pairing chooses the side if the target's matching side is open;
            // otherwise the first open side of the target in top, right, left order is used.
            // Example: top 40, left 12, right 90 picks left, joining the target's right side when
            // that side is open.
            double panelDistance = Math.min(topDistance, Math.min(leftDistance, rightDistance));

            JalnerelLog.d(TAG, "Panel distance: " + panelDistance);

            //Neighbour is a valid neighbour
            if (panelDistance < 1000 && panelDistance > 0) {

                //Attach the neighbour to one of the sides
                if ((panelDistance == topDistance) && closestPanel.getTopSideOpen()) {
                    panel.setTopNeighbour(closestPanel);
                } else if ((panelDistance == leftDistance) && closestPanel.getRightSideOpen()) {
                    panel.setLeftNeighbour(closestPanel);
                } else if ((panelDistance == rightDistance) && closestPanel.getLeftSideOpen()) {
                    panel.setRightNeighbour(closestPanel);
                } else if (closestPanel.getTopSideOpen()) {
                    panel.setTopNeighbour(closestPanel);
                } else if (closestPanel.getRightSideOpen()) {
                    panel.setLeftNeighbour(closestPanel);
                } else if (closestPanel.getLeftSideOpen()) {
                    panel.setRightNeighbour(closestPanel);
                }

                // Redraws the panel after its neighbour link changed.
                panel.invalidate();

                JalnerelLog.d(TAG, getLayoutString());
            }
        }

        // Runs whether or not a snap happened, so the delegate always hears about the release.
        validateLayoutAndNotifyDelegate();
        // Reuses the 100 ms deferral so the frame is recomputed after the snap settles.
        delayedSetRotationFrame();

        //Keep rotation disabled for a short time after release
        handler.postDelayed(() -> rotationDisabled = false, 100);
    }

    /**
     * Waits 100 ms before resizing and recentring the rotation frame and checking the layout, so
     * the check sees the panel in its new place.
     */
    private void delayedSetRotationFrame() {
        handler.postDelayed(() -> {
            setRotationViewFrameAndRecenter();
            isLayoutValid();
        }, 100);
    }

    /**
     * While dragging, the panel is turned by 60 degrees whenever its orientation parity matches
     * the nearest panel with an open side, so that it can join it.
     */
    @Override
    public void panelMoved(ArLightPanel panel) {
        if (rotationDisabled) return;

        JalnerelLog.d(TAG, "Panel moved");

        //Find the nearest panel with an open side
        ArLightPanel closestPanel = (ArLightPanel)panelList.get(0);
        double closestDistance = Double.POSITIVE_INFINITY;
        for (ArPanel panelItem : panelList) {

            ArLightPanel panelToCompare = (ArLightPanel)panelItem;
            // Unlike panelReleased, every panel is a candidate here and parity is tested only
            // against the winner.
            double distance = Helpers.INSTANCE.getDistance(panel.getCentre(), panelToCompare.getCentre());
            panelToCompare.updateOpenSides();
            if ((panelToCompare.getOpenSides() != 0) && (distance < closestDistance) && (distance > 0)) {
                closestPanel = panelToCompare;
                closestDistance = distance;
            }
        }

        //Try to align with nearest panel
        JalnerelLog.d(TAG, "Closest distance: " + closestDistance);
        // An infinite distance means no other panel with an open side was found, so nothing
        // rotates.
        if ((closestDistance > 0) && (closestDistance < Double.POSITIVE_INFINITY)) {
            if (!canConnect(panel, closestPanel)) {
                panel.rotatePanelBy(60,false);
            }
        }

        setSelectedArPanel(panel);
    }

    /**
     * Links the placed panel to each panel whose matching side point lies within 5 units, testing
     * each side only while that side reports open, then reveals the panel.
     */
    @Override
    public void panelLocationSet(ArLightPanel panel) {

        //Attach to nearest neighbours
        JalnerelLog.d(TAG, "Checking for neighbours");
        for (ArPanel panelItem : panelList) {

            ArLightPanel panelToCompare = (ArLightPanel)panelItem;
            double topDistance = Helpers.INSTANCE.getDistance(panel.getTopSide(), panelToCompare.getTopSide());
            double leftDistance = Helpers.INSTANCE.getDistance(panel.getLeftSide(), panelToCompare.getRightSide());
            double rightDistance = Helpers.INSTANCE.getDistance(panel.getRightSide(), panelToCompare.getLeftSide());

            JalnerelLog.d(TAG, "Panel " + panelToCompare.getPanelId() + " distances: " + topDistance + " " + leftDistance + " " + rightDistance);

            // The id comparison keeps the panel from being linked to itself.
            if (panel.getPanelId() != panelToCompare.getPanelId() && topDistance < 5 && panel.getTopSideOpen()) {
                panel.setTopNeighbour(panelToCompare);
                JalnerelLog.d(TAG, "Panel: " + panel.getPanelId() + " has top neighbour");
            }

            if (panel.getPanelId() != panelToCompare.getPanelId() && leftDistance < 5 && panel.getLeftSideOpen()) {
                panel.setLeftNeighbour(panelToCompare);
                JalnerelLog.d(TAG, "Panel: " + panel.getPanelId() + " has left neighbour");
            }

            if (panel.getPanelId() != panelToCompare.getPanelId() && rightDistance < 5 && panel.getRightSideOpen()) {
                panel.setRightNeighbour(panelToCompare);
                JalnerelLog.d(TAG, "Panel: " + panel.getPanelId() + " has right neighbour");
            }
        }

        //Show panel
        panel.setVisibility(View.VISIBLE);

        // Validation and the deferred frame update follow every placement, as after a release.
        validateLayoutAndNotifyDelegate();
        delayedSetRotationFrame();
    }

    /**
     * Layout format is "count sideLength" followed by "id x y orientation" for each panel. A
     * deep-link string is mirrored on x and has 180 subtracted from each orientation. Its y is
     * taken as positive; any other y is negated back, because getLayoutString writes y negated.
     */
    private void parseLayoutString(final String aLayoutString, final boolean fromDeepLinking) {
        // Example: a deep-link orientation of 240 becomes 60.
        float deepLinkingOffset = fromDeepLinking ? 180 : 0f;
        JalnerelLog.d(TAG, "Parsing layout string: " + aLayoutString);

        if (layoutStringIsValid(aLayoutString)) {
            // Stays set until the final step of addParsedPanels has linked neighbours.
            isAdding = true;

            // Kept so the parsed string remains available after parsing.
            layoutString = aLayoutString;
            String[] parsedStrings = aLayoutString.split(" ");

            // The side length field is in dp and is converted to pixels for drawing.
            float newSideLength = Float.parseFloat(parsedStrings[1]);
            if (newSideLength != 0) {
                lightPanelSideLength = Helpers.INSTANCE.dpToPx(newSideLength);
            }

            zoomableCreatorLayout.setLayoutParams(new ConstraintLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            this.setLayoutParams(new ConstraintLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            this.requestLayout();

            ArLightPanel arPanel = null;
            int panelsCount = panelList.size();
            int panelCounter = 0;
            // Each panel takes four fields starting at index 2; with 2 panels, i is 2 and then 6.
            for (int i = 2; i < parsedStrings.length; i += 4) {

                // Entries with an id of 256 or more are skipped entirely, so they neither create a
                // panel nor advance panelCounter.
                if (Float.parseFloat(parsedStrings[i]) >= 256.0f) {
                    continue;
                }
                float positionX = Float.parseFloat(parsedStrings[i+1]);
                if (fromDeepLinking) {
                    positionX *= -1;
                }
                // Example: a stored y of 120 becomes -120; a deep-link y of -120 becomes 120, and
                // a deep-link x of 50 becomes -50.
                float positionY = fromDeepLinking ? Math.abs(Float.parseFloat(parsedStrings[i+2])) : -Float.parseFloat(parsedStrings[i+2]);
                float panelOrientation = Float.parseFloat(parsedStrings[i+3]) - deepLinkingOffset;

                JalnerelLog.d(TAG, "Added light panel at: " + positionX + ", " + positionY + ",  orientation: " + panelOrientation + " index: " + panelCounter + ", count: " +  panelsCount);
                Point location = new Point((int)positionX, (int)positionY);
                // Each parsed panel gets its own model, and the last one stays in the aurora field
                // for later additions.
                aurora = new Aurora(getContext(), Integer.parseInt(parsedStrings[i]), location, newSideLength, panelOrientation, -1, 100, panelCounter, false);

                // The n-th parsed panel reuses the existing panel at index n while one exists,
                // otherwise a new panel is appended. For example, with 5 existing panels, parsed
                // panels 0 to 4 reuse indices 0 to 4, and panel 5 onward is created new.
                if (panelCounter < panelsCount) {
                    arPanel = (ArLightPanel) panelList.get(panelCounter);
                    arPanel.setAurora(aurora);
                    arPanel.setCentre(location);
                } else {
                    arPanel = new ArLightPanel(getContext(), aurora);
                    rotationView.addView(arPanel);
                    panelList.add(arPanel);
                    // Appended panels are numbered by list position, so the id field from the
                    // string only reaches the model.
                    arPanel.setPanelId(panelList.size());
                }

                arPanel.setArLightPanelView(this);
                arPanel.setOrientation(panelOrientation);
                arPanel.setListener(this);
                arPanel.setIsNew(false);
                panelCounter++;
            }

            // Starts the chained pass that links neighbours once every panel is in place.
            addParsedPanels(0);
            setRotationAngle(180);

            // Selects the last parsed panel; it stays null when every entry was skipped.
            if (arPanel != null) {
                setSelectedArPanel(arPanel);
            }
        }
    }

    /**
     * Posts itself once per list index, 1 ms apart on the main looper, and only the final step
     * does work: it updates the rotation frame, links every pair of panels whose side points lie
     * within 5 units, clears isAdding and recentres. With 3 panels, indices 0 and 1 just repost
     * and index 2 links; with an empty list, index 0 goes straight to the final step.
     */
    private void addParsedPanels(final int index) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {

                if((index + 1) < panelList.size()) {
                    addParsedPanels(index + 1);
                } else {
                    updateRotationViewFrame(true);

                    for (ArPanel panel : panelList) {
                        ArLightPanel arPanel = (ArLightPanel) panel;

                        for (ArPanel panelItem : panelList) {
                            ArLightPanel panelToCompare = (ArLightPanel) panelItem;

                            // equals and the id check both keep a panel from pairing with itself.
                            if (!arPanel.equals(panelToCompare)) {
                                double topDistance = Helpers.INSTANCE.getDistance(arPanel.getTopSide(), panelToCompare.getTopSide());
                                double leftDistance = Helpers.INSTANCE.getDistance(arPanel.getLeftSide(), panelToCompare.getRightSide());
                                double rightDistance = Helpers.INSTANCE.getDistance(arPanel.getRightSide(), panelToCompare.getLeftSide());

                                if (arPanel.getPanelId() != panelToCompare.getPanelId() && topDistance < 5 && arPanel.getTopSideOpen()) {
                                    arPanel.setTopNeighbour(panelToCompare);
                                }

                                if (arPanel.getPanelId() != panelToCompare.getPanelId() && leftDistance < 5 && arPanel.getLeftSideOpen()) {
                                    arPanel.setLeftNeighbour(panelToCompare);
                                }

                                if (arPanel.getPanelId() != panelToCompare.getPanelId() && rightDistance < 5 && arPanel.getRightSideOpen()) {
                                    arPanel.setRightNeighbour(panelToCompare);
                                }
                            }
                        }

                    }
                    isAdding = false;
                    zoomableCreatorLayout.recenter();
                }
            }

        }, 1);
    }

    /**
     * A valid string needs the count, a side length above 1, and exactly count*4+2 elements. For
     * example, 2 panels need 10 elements. A field that is not numeric returns false.
     */
    private boolean layoutStringIsValid(String aLayoutString) {
        // Fields are split on single spaces, so a doubled space yields an empty field that fails
        // numeric parsing.
        String[] parsedStrings = aLayoutString.split(" ");

        // At least 1 panel: 2 header elements plus 4 elements per panel
        if (parsedStrings.length < 6) {
            Log.e(TAG, "Error parsing layout string, as the number of elements " + Integer.toString(parsedStrings.length) + " is less than 6. Terminating.");
        }

        // Length must be 2 mod 4
        else if ((parsedStrings.length % 4) != 2) {
            Log.e(TAG, "Error parsing layout string, as the number of elements " + Integer.toString(parsedStrings.length) + " is not 2 mod 4. Terminating.");
        }

        // Side length must be over 1.0
        else {
            int numPanels;
            float sideLength;
            try {
                numPanels = Integer.parseInt(parsedStrings[0]);
                sideLength = Float.parseFloat(parsedStrings[1]);
                // Every field after the header must parse as a float, and id fields below 256 must
                // also be integers; for example an id of 3.5 fails while 300.5 passes.
                for (int i = 2; i < parsedStrings.length; i++) {
                    float value = Float.parseFloat(parsedStrings[i]);
                    if ((i % 4) == 2 && value < 256.0f) {
                        Integer.parseInt(parsedStrings[i]);
                    }
                }
            } catch (NumberFormatException e) {
                Log.e(TAG, "Error parsing layout string, as an element is not numeric. Terminating.");
                return false;
            }
            // Example: a side length of 1 is rejected and 1.5 is accepted.
            if (sideLength <= 1) {
                Log.e(TAG, "Error parsing layout string, as the side length " + Float.toString(sideLength) + " is less than 1. Terminating.");
            }

            else {
                // Example: a count of 3 with 10 fields fails this check.
                if (((numPanels * 4) + 2) == parsedStrings.length) {
                    return true;
                } else {
                    Log.e(TAG, "Error parsing layout string, as the number of panels " + Integer.toString(numPanels) + " is not equal to " + Integer.toString(parsedStrings.length) + ", the number of elements in the layout string . Terminating.");
                }
            }
        }

        return false;
    }

    /**
     * Writes a fixed side length of 150, then each panel's id, centre converted to dp and
     * orientation; y is negated, which parseLayoutString undoes for strings not from deep linking.
     */
    @Override
    public String getLayoutString() {
        String newLayoutString = Integer.toString(panelList.size()) + " " + Float.toString(150);
        for (ArPanel panelItem : panelList) {
            ArLightPanel panel = (ArLightPanel)panelItem;
            newLayoutString += " " + panel.getPanelId() + " " + Helpers.INSTANCE.pxToDp(panel.getCentre().x) + " " + Helpers.INSTANCE.pxToDp(panel.getCentre().y * -1) + " " + panel.getOrientation();
        }

        return newLayoutString;
    }

    /**
     * Same format as getLayoutString, but it writes getCentreToSave as returned, with no dp
     * conversion or negation here.
     */
    public String getLayoutStringToSave() {
        String layoutStringToSave = Integer.toString(panelList.size()) + " " + Float.toString(150);
        for (ArPanel panelItem : panelList) {
            ArLightPanel panel = (ArLightPanel)panelItem;
            layoutStringToSave += " " + panel.getPanelId() + " " + panel.getCentreToSave().x + " " + panel.getCentreToSave().y + " " + panel.getOrientation();
        }

        return layoutStringToSave;
    }

    /**
     * Creates at most one panel per call and stores the requested count for the onPanelAdded
     * countdown.
     */
    @Override
    public void addNumberOfPanels(int numberOfPanels, ArPanel.PanelType panelType) {
        this.numberOfPanelsToAdd = numberOfPanels;
        isAdding = true;

        if (panelList.size() < MAX_PANELS) {

            ArLightPanel newPanel = new ArLightPanel(getContext(), aurora);
            newPanel.setOrientation(aurora.getOrientation());
            newPanel.setArLightPanelView(this);
            newPanel.setListener(this);
            // Ids follow creation order, so the panels are numbered 1 to n.
            newPanel.setPanelId(panelList.size() + 1);

            //First panel
            if (panelList.size() == 0) {
                // The first panel needs no neighbour; it is added and shown after 100 ms.
                handler.postDelayed(() -> {
                    rotationView.addView(newPanel);
                    newPanel.setIsNew(false);
                    newPanel.show();
                }, 100);

            //Other panels have to have an attachment
            } else {
                // Added invisible; panelLocationSet is where a panel is made visible once placed.
                newPanel.setVisibility(View.INVISIBLE);
                rotationView.addView(newPanel);

                boolean neighbourFound = false;
                // Picks random panels and random sides until the chosen side is open: side 0
                // attaches to its left, 1 to its right, 2 to its top. Example: side 0 on a panel
                // with an open left side makes the new panel its right neighbour.
                while (!neighbourFound) {
                    ArLightPanel randomPanel = (ArLightPanel) panelList.get(new Random().nextInt(panelList.size()));
                    int randomSide = new Random().nextInt(3);
                    JalnerelLog.d(TAG, "Random panel id: " + randomPanel.getPanelId() + " side: " + randomSide + " orientation: " + randomPanel.getOrientation());
                    if (randomPanel.getOpenSides() > 0) {
                        if ((randomSide == 0) && randomPanel.getLeftSideOpen()) {
                            // Turns the new panel to the opposite parity before linking, so the
                            // two can join.
                            if (!canConnect(newPanel, randomPanel)) {
                                newPanel.rotatePanelBy(60,true);
                            }
                            newPanel.setRightNeighbour(randomPanel);
                            neighbourFound = true;
                        } else if ((randomSide == 1) && randomPanel.getRightSideOpen()) {
                            if (!canConnect(newPanel, randomPanel)) {
                                newPanel.rotatePanelBy(60,true);
                            }
                            newPanel.setLeftNeighbour(randomPanel);
                            neighbourFound = true;
                        } else if ((randomSide == 2) && randomPanel.getTopSideOpen()) {
                            if (!canConnect(newPanel, randomPanel)) {
                                newPanel.rotatePanelBy(60,true);
                            }
                            newPanel.setTopNeighbour(randomPanel);
                            neighbourFound = true;
                        }
                    }
                }
            }

            // Appended only after placement, so the random search never picks the new panel
            // itself.
            panelList.add(newPanel);
            setSelectedArPanel(newPanel);
        }
    }

    /**
     * Orientation over 60 gives a step count, and panels connect only when one count is even and
     * the other odd. Example: 0 and 60 give 0 and 1, so they connect; 60 and 180 give 1 and 3,
     * both odd, so they do not.
     */
    private boolean canConnect(ArLightPanel p0, ArLightPanel p1) {
        return (((p0.getOrientation() / 60) % 2) != ((p1.getOrientation() / 60) % 2));
    }

    /**
     * Each call decrements the countdown and posts the next addition 100 ms later; the call that
     * reaches zero validates, recentres, and clears isAdding 100 ms afterwards. With 9 to add,
     * calls 1 to 8 schedule more and the ninth finishes.
     */
    @Override
    public void onPanelAdded() {
        JalnerelLog.d(TAG, "Panel added");
        numberOfPanelsToAdd --;
        if (numberOfPanelsToAdd > 0) {
            handler.postDelayed(() -> addNumberOfPanels(numberOfPanelsToAdd), 100);
        }

        if (numberOfPanelsToAdd == 0) {
            isLayoutValid();
            validateLayoutAndNotifyDelegate();
            setRotationViewFrameAndRecenter();
            handler.postDelayed(() -> isAdding = false, 100);
        }

        // Recentres after every added panel, not only the last.
        zoomableCreatorLayout.recenter();
    }

    /**
     * Every other panel is deselected before the superclass records the new selection.
     */
    @Override
    public void setSelectedArPanel(ArPanel arPanel) {
        for (ArPanel panel : panelList) {
            if (arPanel != panel) {
                panel.setPanelSelected(false);
            }
        }
        super.setSelectedArPanel(arPanel);
    }

    public boolean isAddingPanels() {
        return isAdding;
    }

    public int getNumberOfPanels() {
        return panelList.size();
    }

    /**
     * Hides every panel, then after the staggered hide timing rebuilds an empty zoomable layout;
     * with 4 panels the wait is 4 times HIDE_DELAY plus HIDE_DURATION.
     */
    public void clearLayout() {
        //Hide all existing panels
        for (ArPanel panel : panelList) {
            ((ArLightPanel)panel).hide();
        }

        handler.postDelayed(() -> {
            panelList.clear();
            setRotationAngle(0);
            // The whole zoomable layout is replaced, so rotationView must be taken again from the
            // new one.
            removeView(zoomableCreatorLayout);
            zoomableCreatorLayout = new ZoomableCreatorLayout(getContext());
            rotationView = zoomableCreatorLayout.getZoomableCreatorLayoutInner();
            zoomableCreatorLayout.setProduct(Constants.PRODUCT_TYPE.LIGHT_PANELS);
            addView(zoomableCreatorLayout);
            isAdding = false;
        }, (panelList.size() * ArLightPanel.HIDE_DELAY) + ArLightPanel.HIDE_DURATION);
    }

    @Override
    public void generateRandomLayoutWithNumberOfPanels(final int numberOfPanels) {
        // clearLayout only schedules the reset, so panelList.size() below still counts the old
        // panels and both delays match.
        clearLayout();

        // Posted after clearLayout's callback with the same delay, so the reset runs before new
        // panels are added.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                JalnerelLog.d(TAG, "Adding " + numberOfPanels + " panels");
                addNumberOfPanels(numberOfPanels);
            }
        }, (panelList.size() * ArLightPanel.HIDE_DELAY) + ArLightPanel.HIDE_DURATION);
    }

    @Override
    public int getPanelSizeLimit() {
        // Returns MAX_PANELS, the same cap addNumberOfPanels enforces.
        return MAX_PANELS;
    }
}
