/*
 * An editor view for square canvas panels built on ArPanelView: it creates panels at random,
 * imports them from a hex layout string or exports them to one, and acts as every panel's listener
 * to handle selecting, dragging, grid snapping, collision marking and rotation. Setup goes through
 * initialize, then waits for the zoomable layout's first global layout before loading a layout
 * string or nine random panels. The inherited panelList, selectedArPanel, handler, rotationView
 * and lightPanelSideLength are shared by all paths. Neighbour linking and validation are posted to
 * the handler with short delays, and isAdding stays true until that posted work ends.
 */
package me.jalnerel.jalnerel.customui.panel;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ViewTreeObserver;

import androidx.constraintlayout.widget.ConstraintLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import me.jalnerel.jalnerel.Constants;
import me.jalnerel.jalnerel.Helpers;
import me.jalnerel.jalnerel.JalnerelLog;

public class ArCanvasView extends ArPanelView implements ArPanel.LightPanelListener {

    /**
     * Panel count used by initWithPanel when it builds its random starting layout.
     */
    public static final int INITIAL_NUMBER_OF_PANELS = 9;
    private static final String TAG = "ARCanvasView";
    /**
     * Upper bound on the panel count accepted from a layout string, also reported by
     * getPanelSizeLimit.
     */
    private static final int MAX_PANELS = 1000;

    // **********************
    // EDIT MODE
    // **********************
    private boolean isEditing;

    /**
     * Set when a drag starts on a selected panel that is colliding. lightPanelReleased then keeps
     * that selection instead of taking the released panel, and resets the flag at its end.
     */
    private boolean isMovingCollidedPanel = false;

    public boolean isEditing() {
        return isEditing;
    }

    public void setEditing(boolean editing) {
        isEditing = editing;
    }

    /**
     * When true, connectors stay visible after a drag is released, and newly added panels start
     * with connectors shown.
     */
    private boolean shouldAlwaysShowConnectors = false;

    public boolean shouldAlwaysShowConnectors() {
        return shouldAlwaysShowConnectors;
    }

    /**
     * Applies the new setting at once to every panel already in the list, not only to panels added
     * later.
     */
    public void setShouldAlwaysShowConnectors(boolean shouldAlwaysShowConnectors) {
        this.shouldAlwaysShowConnectors = shouldAlwaysShowConnectors;
        if (shouldAlwaysShowConnectors) {
            showConnectors();
        } else {
            hideConnectors();
        }
    }

    /**
     * Casts every entry to ArCanvasPanel, so panelList must hold only canvas panels or this throws
     * ClassCastException.
     */
    private void showConnectors() {
        for (ArPanel arPanel : panelList) {
            ArCanvasPanel panel = (ArCanvasPanel) arPanel;
            panel.showConnectors();
        }
    }

    private void hideConnectors() {
        for (ArPanel arPanel : panelList) {
            ArCanvasPanel panel = (ArCanvasPanel) arPanel;
            panel.hideConnectors();
        }
    }

    /**
     * Does nothing when no panel is selected.
     */
    public void rotateSelectedPanelCounterClockwise() {
        if (selectedArPanel != null) {
            ArCanvasPanel panel = (ArCanvasPanel) selectedArPanel;
            panel.rotateCounterClockwise();
        }
    }

    public ArCanvasView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    public ArCanvasView(Context context) {
        super(context);
    }

    public ArCanvasView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Builds a space-separated hex string with three ID/length/value records: 01 holds the panel
     * count, 02 holds the side length, and 03 holds the panel-array length followed by one entry
     * per panel. Per panel the array length is 13, matching the check in layoutStringIsValid; for
     * example 3 panels give 39, which is 0x27.
     */
    @Override
    public String getLayoutString() {
        String idSection = "01";
        String lengthSection = "00 02";
        String valueSection = Helpers.INSTANCE.generateformattedHexString(numberOfPanels(), 4);
        idSection = String.format("%s %s %s", idSection, lengthSection, valueSection);

        idSection = String.format("%s 02", idSection);
        lengthSection = "00 02";
        valueSection = Helpers.INSTANCE.generateformattedHexString((int)lightPanelSideLength, 4);
        idSection = String.format("%s %s %s", idSection, lengthSection, valueSection);

        idSection = String.format("%s 03", idSection);
        int arrayBodyLength = 13 * numberOfPanels();
        String panelArrayLength = Helpers.INSTANCE.generateformattedHexString(arrayBodyLength, 4);
        idSection = String.format("%s %s", idSection, panelArrayLength);

        // Panel indices in the output start at 1 and follow panelList order.
        int i = 1;

        String rotatedString = idSection;
        for (ArPanel arPanel : panelList) {
            ArCanvasPanel panel = (ArCanvasPanel) arPanel;

            rotatedString = String.format("%s %s", rotatedString, Helpers.INSTANCE.generateformattedHexString(i++, 4));

            // Each entry holds the index, centre x, centre y, angle in degrees and a constant 2,
            // at widths 4, 8, 8, 4 and 2.
            rotatedString = String.format("%s %s", rotatedString, Helpers.INSTANCE.generateformattedHexString(panel.getCenter().x, 8));
            rotatedString = String.format("%s %s", rotatedString, Helpers.INSTANCE.generateformattedHexString(panel.getCenter().y, 8));
            rotatedString = String.format("%s %s", rotatedString, Helpers.INSTANCE.generateformattedHexString(panel.getAngleInDegrees(), 4));
            rotatedString = String.format("%s %s", rotatedString, Helpers.INSTANCE.generateformattedHexString(2, 2));
        }

        return rotatedString;
    }

    @Override
    public void setLayoutString(String aLayoutString) {
        // An invalid string returns before anything changes, so layoutString and the current
        // panels are kept.
        if(!layoutStringIsValid(aLayoutString)) {
            return;
        }

        // Store the layout string that was imported
        this.layoutString = aLayoutString;
        // Remove whitespace
        String trimmedLayoutString = aLayoutString.replaceAll("\\s+","");
        // Get byte array
        byte[] layoutBytes = Helpers.INSTANCE.hexStringToByteArray(trimmedLayoutString);
        // Fetch canvases
        List<Canvas> canvases = CanvasView.getCanvasListV2(getContext(), layoutBytes);
        // At this point layoutString has already been replaced, even though no panels will be
        // built.
        if(canvases == null || canvases.size() == 0) {
            JalnerelLog.e(TAG, "Canvas list is empty or null");
            return;
        }

        // Stays true until the block posted at 150 ms below clears it.
        isAdding = true;

        // ************************
        // offset and transform
        // ************************

        // Here, we're filtering away all shapes that are not of a panel type
        // We are calculating the minimum and maximum x and y points over each panel
        // We are also calculating the minimum and maximum x and y points in the original layout
        // We then calculate the x and y offset that we would need to add to the panel x and y point
        // to ensure the first panel lies flush with the top left corner of the view
        // We then negate the y value point to ensure that the panels are not flipped along the
        // x axis
        // We finally add the y offset to the y point to move the shape into position
        List<Canvas> panelShapes = new ArrayList<>();
        // The bounds start at the opposite extremes so that the first panel shape sets both min
        // and max. -Float.MAX_VALUE is used because Float.MIN_VALUE is the smallest positive
        // float, not the most negative one.
        float minX = Float.MAX_VALUE;
        float minY = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE;
        float maxY = -Float.MAX_VALUE;

        for (Canvas shape : canvases) {
            // There is no default branch, so shapes of any other type are dropped and don't affect
            // the bounds.
            switch (shape.getShapeType()) {
                case CONTROL_SQUARE_MASTER:
                case CONTROL_SQUARE_SLAVE:
                case TRIANGLE:
                case SQUARE: {
                    panelShapes.add(shape);

                    if (shape.getX() > maxX) {
                        maxX = shape.getX();
                    }

                    if (shape.getY() > maxY) {
                        maxY = shape.getY();
                    }

                    if (shape.getX() < minX) {
                        minX = shape.getX();
                    }

                    if (shape.getY() < minY) {
                        minY = shape.getY();
                    }
                }
            }
        }

        if (panelShapes.size() == 0) {
            JalnerelLog.e(TAG, "Filtered canvas list is empty or null");
            return;
        }

        // The net mapping is x' = x - minX + side and y' = maxY - y + side, which flips y. For
        // example, with side 100, minX 20 and maxY 300, the point (20, 300) maps to (100, 100) and
        // (220, 100) maps to (300, 300). The bounds come from getX/getY, while the point moved is
        // getCentre.
        float offsetX = lightPanelSideLength - minX;
        float defaultOffsetY = lightPanelSideLength - minY;
        float offsetY = lightPanelSideLength + maxY + defaultOffsetY;

        for (Canvas shape : panelShapes) {
            // The shifted coordinates reach the new panel only if getCentre() returns the same
            // Point object that was just modified.
            Point offsetPoints = shape.getCentre();
            offsetPoints.set((int) (offsetPoints.x + offsetX), (int) (offsetY - (offsetPoints.y + defaultOffsetY)));
            ArCanvasPanel panel = new ArCanvasPanel(getContext(), shape.getCentre(), shape.getOrientation());

            panel.setCanvasView(this);
            panel.setListener(this);
            panel.show();
            rotationView.addView(panel);
            // Linking is delayed 100 ms, and panelList grows only inside these callbacks. Each
            // panel is compared only with panels whose callbacks ran before it. The limit is
            // sqrt(5)/2 × side, about 111.8 for side 100, which is the centre distance of squares
            // offset by one side on one axis and half a side on the other. Diagonal neighbours, at
            // about 141.4, are excluded.
            handler.postDelayed(() -> {
                for (ArPanel arPanel : panelList) {
                    ArCanvasPanel otherPanel = (ArCanvasPanel) arPanel;
                    if (Helpers.INSTANCE.getDistance(panel.getCenter(), otherPanel.getCenter()) <= Math.sqrt(5) / 2 * lightPanelSideLength) {
                        panel.addNeighbourCanvasPanel(otherPanel);
                    }
                }
                panelList.add(panel);
            }, 100);
        }

        // The 150 ms delay makes this block run after every 100 ms linking callback. Selection,
        // validation and recentring therefore see the complete panelList.
        handler.postDelayed(() -> {

            if (panelList.size() > 0) {
                setSelectedArPanel(panelList.get(0));
            }

            this.validateLayoutAndNotifyDelegate();
            this.updateRotationViewFrame();
            this.isAdding = false;
        }, 150);
    }

    /**
     * The instanceof check skips non-canvas entries rather than failing the cast as the other
     * loops would.
     */
    @Override
    public void clear() {
        for (ArPanel arPanel : panelList) {
            if (arPanel instanceof ArCanvasPanel) {
                ArCanvasPanel panel = (ArCanvasPanel) arPanel;
                panel.clear();
            }
        }
        panelList.clear();
        layoutString = null;
    }

    /**
     * Recentres the zoomable layout after the superclass removes the panel.
     */
    @Override
    public void removeSelectedPanel() {
        super.removeSelectedPanel();
        zoomableCreatorLayout.recenter();
    }

    // adds panel in light view
    @Override
    public void addNumberOfPanels(int n, ArPanel.PanelType panelType) {
        AddPanelsTask task = new AddPanelsTask();
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, n);
    }

    /**
     * Builds the view hierarchy now and loads the layout on the first global layout pass of
     * zoomableCreatorLayout. The listener removes itself first so later layout passes don't load
     * the layout again. If the observer is no longer alive, nothing is loaded.
     */
    public void initWithLayoutString(String layoutString) {
        initialize();
        ViewTreeObserver vto = zoomableCreatorLayout.getViewTreeObserver();
        if (vto.isAlive()) {
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    zoomableCreatorLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    setLayoutString(layoutString);

                }
            });
        }
    }

    // Helpers

    private void initialize() {
        // The side length of 100 is what the import offsets, neighbour distances and half-side
        // snapping grid below are based on.
        this.lightPanelSideLength = 100;
        this.setLayoutParams(new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT));

        zoomableCreatorLayout = new ZoomableCreatorLayout(getContext());
        zoomableCreatorLayout.setLayoutParams(new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT));
        // Panels are added to rotationView, the inner layout of the zoomable container, not to
        // this view directly.
        rotationView = zoomableCreatorLayout.getZoomableCreatorLayoutInner();

        zoomableCreatorLayout.setProduct(Constants.PRODUCT_TYPE.CANVAS);
        zoomableCreatorLayout.setX(0.f);
        zoomableCreatorLayout.setY(0.f);
        // Clipping is turned off so panels placed beyond the container's bounds are still drawn.
        zoomableCreatorLayout.setClipChildren(false);
        zoomableCreatorLayout.setClipToPadding(false);
        addView(zoomableCreatorLayout);
    }

    /**
     * Splits on single spaces. The header takes exactly 13 elements: element 0 is ID 01, elements
     * 1-2 are its length (which must be 2) and elements 3-4 are a count of at most 1000. Element 5
     * is ID 02 with length 2 in elements 6-7. Elements 8-9, the side length, are not checked.
     * Element 10 is ID 03, and elements 11-12 must equal count × 13. Non-hex elements make
     * Integer.parseInt throw a NumberFormatException, which is not caught here.
     */
    private boolean layoutStringIsValid(String aLayoutString) {

        String[] elements = aLayoutString.split(" ");
        int lengthOfString = elements.length;
        // Every panel entry is also 13 elements, so a well-formed string has 13 × (count + 1)
        // elements; for example, 2 panels give 39.
        if (lengthOfString < 13) {
            Log.e(TAG, "Error parsing layout string " + aLayoutString + ", as the number of elements " + lengthOfString + " is less than 13. Terminating.");
            return false;
        } else if (lengthOfString % 13 != 0) {
            Log.e(TAG, "Error parsing layout string " + aLayoutString + ", as the number of elements " + lengthOfString + " is not 0 mod 13. Terminating.");
            return false;
        }

        // numberOfPanels portion
        String[] idFromLayoutString = Arrays.copyOfRange(elements, 0, 1);
        String[] lengthOfIdFromLayoutString = Arrays.copyOfRange(elements, 1, 3);
        String[] numberOfPanelsFromLayoutString = Arrays.copyOfRange(elements, 3, 5);

        int decimalIdFromLayoutString = decimalValueOfHexStringsInArray(idFromLayoutString);
        int decimalLengthOfIdFromLayoutString = decimalValueOfHexStringsInArray(lengthOfIdFromLayoutString);
        int decimalNumberOfPanelsFromLayoutString = decimalValueOfHexStringsInArray(numberOfPanelsFromLayoutString);

        if (decimalIdFromLayoutString != 0x01) {
            Log.e(TAG, "Error parsing layout string " + aLayoutString + " as the numberOfPanels element did not have an ID of 1. Terminating.");
            return false;
        } else if (decimalLengthOfIdFromLayoutString != 2) {
            Log.e(TAG, "Error parsing layout string " + aLayoutString + " as the numberOfPanels element did not have a length of 2. Terminating.");
            return false;
        } else if (decimalNumberOfPanelsFromLayoutString > MAX_PANELS) {
            Log.e(TAG, "Error parsing layout string " + aLayoutString + " as the numberOfPanels element was greater than 1000. Terminating.");
            return false;
        }

        // sideLength portion
        idFromLayoutString = Arrays.copyOfRange(elements, 5, 6);

        lengthOfIdFromLayoutString = Arrays.copyOfRange(elements, 6, 8);
        decimalIdFromLayoutString = decimalValueOfHexStringsInArray(idFromLayoutString);
        decimalLengthOfIdFromLayoutString = decimalValueOfHexStringsInArray(lengthOfIdFromLayoutString);

        if (decimalIdFromLayoutString != 0x02) {
            Log.e(TAG, "Error parsing layout string " + aLayoutString + ", as the sideLength element did not have an ID of 2. Terminating.");
            return false;
        } else if (decimalLengthOfIdFromLayoutString != 2) {
            Log.e(TAG, "Error parsing layout string " + aLayoutString + ", as the sideLength element did not have a length of 2. Terminating.");
            return false;
        }

        // panelArray portion
        idFromLayoutString = Arrays.copyOfRange(elements, 10, 11);

        lengthOfIdFromLayoutString = Arrays.copyOfRange(elements, 11, 13);
        decimalIdFromLayoutString = decimalValueOfHexStringsInArray(idFromLayoutString);

        if (decimalIdFromLayoutString != 0x03) {
            Log.e(TAG, "Error parsing layout string " + aLayoutString + ", as the panelArray element did not have an ID of 3. Terminating.");
            return false;
        }

        decimalLengthOfIdFromLayoutString = decimalValueOfHexStringsInArray(lengthOfIdFromLayoutString);
        if (decimalLengthOfIdFromLayoutString != (decimalNumberOfPanelsFromLayoutString * 13)) {
            Log.e(TAG, "Error parsing layout string " + aLayoutString + ", as the panelArray element size: " + decimalLengthOfIdFromLayoutString + " is not equal to the given numberOfPanels: " + numberOfPanels() + ". Terminating.");
            return false;
        }

        return true;
    }

    /**
     * Recentres and notifies the listener after the superclass recomputes the frame. If
     * listener.get() returns null, the notification is skipped.
     */
    public void updateRotationViewFrame() {
        super.updateRotationViewFrame(true);
        zoomableCreatorLayout.recenter();

        if (this.listener.get() != null) {
            this.listener.get().lightViewRecentreOnFrameChanged();
        }
    }

    /**
     * Joins the elements and parses them as one base-16 number. For example, ["00", "1A"] becomes
     * "001A", which is 26.
     */
    private int decimalValueOfHexStringsInArray(String[] aArray) {
        StringBuilder stringBuilder = new StringBuilder();
        for(String currentString : aArray) {
            stringBuilder.append(currentString);
        }

        return Integer.parseInt(stringBuilder.toString().trim(), 16);
    }

    /**
     * Uses the same first-layout deferral as initWithLayoutString, but builds
     * INITIAL_NUMBER_OF_PANELS random panels instead of parsing a string.
     */
    public void initWithPanel() {
        initialize();
        ViewTreeObserver vto = zoomableCreatorLayout.getViewTreeObserver();
        if (vto.isAlive()) {
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    zoomableCreatorLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    generateRandomLayoutWithNumberOfPanels(INITIAL_NUMBER_OF_PANELS);
                }
            });
        }
    }

    // panel animation, touch handling

    @Override
    public void lightPanelStartedAnimating(ArPanel arPanel) {

    }

    /**
     * A panel that is still colliding is only detached and gets no linking or validation.
     * Otherwise, linking to every panel within sqrt(5)/2 × side is posted at 100 ms, and
     * validation is posted at 120 ms. If the layout is invalid, the panel is turned in 90-degree
     * steps until its connectors attach.
     */
    @Override
    public void lightPanelReleased(ArPanel aArPanel) {

        if (!isMovingCollidedPanel) {
            selectedArPanel = aArPanel;
        }
        if (selectedArPanel != null) {
            ArCanvasPanel selectedCanvasLight = (ArCanvasPanel) selectedArPanel;
            selectedCanvasLight.detachLightPanel();

            if (!selectedCanvasLight.isColliding()) {
                for (ArPanel arPanel : panelList) {
                    ArCanvasPanel panel = (ArCanvasPanel) arPanel;

                    if (!panel.equals(selectedArPanel)) {
                        Point panelLocation = new Point(panel.getCenter());
                        Point selectedPanelLocation = new Point(selectedCanvasLight.getCenter());
                        if (Helpers.INSTANCE.getDistance(panelLocation, selectedPanelLocation) <= Math.sqrt(5) / 2 * lightPanelSideLength) {
                            // Creates the handler on the main looper if it is missing, so the
                            // posted linking runs on the UI thread.
                            if (handler == null) {
                                handler = new Handler(Looper.getMainLooper());
                            }
                            handler.postDelayed(() -> {
                                selectedCanvasLight.addNeighbourCanvasPanel(panel);
                            }, 100);
                        }
                    }
                }

                // The 120 ms delay runs after the 100 ms linking posts, so validation sees the new
                // neighbour links.
                handler.postDelayed(() -> {
                    setRotationViewFrame();

                    if (!isLayoutValid()) {

                        int angle = selectedCanvasLight.getAngleInDegrees();
                        int numberOfTries = 0;
                        int maxTry = 3;

                        // rotate in 90 degree steps until the connectors attach
                        while (numberOfTries < maxTry) {
                            // Three tries cover the three other orientations; for example, 270
                            // goes to 0, then 90, then 180. If none attaches, the panel stays at
                            // the last angle tried and the delegate is not notified.
                            angle = angle + 90;
                            angle = angle % 360;

                            selectedCanvasLight.rotateContainerViewToNewAngle(angle, false);
                            numberOfTries++;

                            if (selectedCanvasLight.connectorsAttached()) {
                                validateLayoutAndNotifyDelegate();
                                break;
                            }
                        }

                    } else {
                        validateLayoutAndNotifyDelegate();
                    }

                }, 120);
            }
        }

        // Connectors are shown during a drag by lightPanelMoved and hidden here unless they are
        // set to always show.
        if (!shouldAlwaysShowConnectors) {
            hideConnectors();
        }

        isMovingCollidedPanel = false;
    }

    @Override
    public void lightPanelFinishedAnimating(ArPanel arPanel) {

        this.validateLayoutAndNotifyDelegate();
    }

    /**
     * Snaps the touch point down to a half-side grid and repositions the selected panel there.
     * Collision flags are recomputed only when the snapped point differs from the panel's centre.
     */
    @Override
    public void lightPanelMoved(ArPanel aArPanel, Point currentPoint) {
        if (selectedArPanel != null) {
            // show connectors
            showConnectors();

            ArCanvasPanel selectedCanvasLight = (ArCanvasPanel) selectedArPanel;

            // snap to a grid of half the side length
            Point newPoint = new Point((int) (((int) (currentPoint.x / (lightPanelSideLength / 2))) * (lightPanelSideLength / 2)), (int) (((int) (currentPoint.y / (lightPanelSideLength / 2))) * (lightPanelSideLength / 2)));
            Point currentLocation = selectedCanvasLight.getCenter();

            selectedArPanel.setX(newPoint.x + lightPanelSideLength / 2);
            selectedArPanel.setY(newPoint.y + lightPanelSideLength / 2);

            if (!newPoint.equals(currentLocation)) {
                // The flag is cleared first and set again only on overlap, so afterwards it is
                // true exactly when the panel overlaps at least one other panel.
                selectedCanvasLight.setIsColliding(false);

                for (ArPanel arPanel : panelList) {
                    ArCanvasPanel panel = (ArCanvasPanel) arPanel;
                    if (!panel.equals(selectedArPanel)) {
                        // New Rects are made for each panel because a successful intersect()
                        // overwrites rectA with the overlap area. Rect.intersect uses strict
                        // comparisons, so panels that only share an edge are not marked as
                        // colliding.
                        Rect rectA = new Rect();
                        Rect rectB = new Rect();
                        selectedArPanel.getHitRect(rectA);
                        panel.getHitRect(rectB);

                        boolean intercepts = rectA.intersect(rectB.left, rectB.top, rectB.right, rectB.bottom);
                        if (intercepts) {
                            selectedCanvasLight.setIsColliding(true);
                            panel.setIsColliding(true);
                        } else {
                            panel.setIsColliding(false);
                        }
                    }
                }
            }
        }
    }

    /**
     * Requires a current selection, because selectedArPanel is cast and dereferenced right away.
     * Taps are ignored while the selected panel collides. Tapping the selected panel rotates it,
     * and tapping another panel moves the selection to it.
     */
    @Override
    public void lightPanelSelected(ArPanel arPanel, Point currentPoint) {
        ArCanvasPanel arCanvasPanel = (ArCanvasPanel) selectedArPanel;
        if(!arCanvasPanel.isColliding()) {
            if (arPanel.equals(selectedArPanel)) {
                rotateSelectedPanelClockwise();
            } else {
                selectedArPanel.setPanelSelected(false);
                setSelectedArPanel(arPanel);
            }
        }
    }

    public void rotateSelectedPanelClockwise() {
        if (selectedArPanel != null) {
            ArCanvasPanel selectedPanel = (ArCanvasPanel) selectedArPanel;
            selectedPanel.rotateClockwise();
        }
    }

    /**
     * If the selected panel is colliding, the drag stays with it whatever panel was touched, so
     * the overlap can be moved apart. Otherwise the touched panel becomes the selection and
     * connectors are shown. Like lightPanelSelected, this requires a non-null selection.
     */
    @Override
    public void lightPanelStartedMoving(ArPanel arPanel, Point currentPoint) {
        ArCanvasPanel selectedCanvasLight = (ArCanvasPanel) selectedArPanel;
        if (selectedCanvasLight.isColliding()) {
            isMovingCollidedPanel = true;

            Point newPoint = new Point((int) (((int) (currentPoint.x / (lightPanelSideLength / 2))) * (lightPanelSideLength / 2)), (int) (((int) (currentPoint.y / (lightPanelSideLength / 2))) * (lightPanelSideLength / 2)));
            Point currentLocation = selectedCanvasLight.getCenter();

            // Re-applies the current selection instead of switching to the touched panel.
            setSelectedArPanel(selectedArPanel);

            if (!newPoint.equals(currentLocation)) {
                selectedCanvasLight.setIsColliding(false);

                for (ArPanel arPanel1 : panelList) {
                    ArCanvasPanel panel = (ArCanvasPanel) arPanel1;
                    if (!panel.equals(selectedArPanel)) {
                        Rect rectA = new Rect();
                        Rect rectB = new Rect();
                        selectedArPanel.getHitRect(rectA);
                        panel.getHitRect(rectB);

                        boolean intercepts = rectA.intersect(rectB);
                        if (intercepts) {
                            selectedCanvasLight.setIsColliding(true);
                            panel.setIsColliding(true);
                        } else {
                            panel.setIsColliding(false);
                        }
                    }
                }
            }

        } else {
            arPanel.detachLightPanel();
            setSelectedArPanel(arPanel);
            selectedArPanel.detachLightPanel();
            showConnectors();
        }
    }

    /**
     * The rotation angle is truncated to a whole number of degrees.
     */
    @Override
    public int lightPanelGetRotationAngle() {
        return (int) getRotationAngle();
    }

    /**
     * Always false, whatever isEditing holds.
     */
    @Override
    public boolean lightPanelIsInEditMode() {
        return false;
    }

    /**
     * While on, every panel draws with a software layer; turning it off resets every panel to no
     * layer. Panels added afterwards are not changed.
     */
    public void setScreenshotMode(boolean on) {
        if (on) {
            for (ArPanel panel : panelList) {
                panel.setLayerType(LAYER_TYPE_SOFTWARE, null);
            }
        } else {
            for (ArPanel panel : panelList) {
                panel.setLayerType(LAYER_TYPE_NONE, null);
            }
        }
    }

    @Override
    public int getPanelSizeLimit() {
        return MAX_PANELS;
    }

    /**
     * doInBackground only posts the real work to the handler, so panels are created and added on
     * that handler's thread. isAdding is set from the worker thread before that work runs.
     */
    private class AddPanelsTask extends AsyncTask<Integer, Void, Void> {

        @Override
        protected Void doInBackground(Integer... integers) {

            isAdding = true;
            handler.post(() -> {
                int centrePoints = integers[0];

                // A count of zero or less adds nothing, but still refreshes the frame and
                // validates below.
                if (centrePoints > 0) {
                    if (panelList.size() == 0) {
                        // add first panel
                        ArCanvasPanel panel = new ArCanvasPanel(getContext(), new Point(0, 0), 0);
                        panel.setCanvasView(ArCanvasView.this);
                        panel.setListener(ArCanvasView.this);
                        setSelectedArPanel(panel);

                        if (shouldAlwaysShowConnectors) {
                            panel.showConnectors();
                        } else {
                            panel.hideConnectors();
                        }

                        centrePoints -= 1;
                        rotationView.addView(panel);
                        panel.show();
                        panelList.add(panel);
                    }

                    while (centrePoints > 0) {
                        int randomNeighbourIndex = new Random().nextInt(panelList.size());
                        ArCanvasPanel panel = (ArCanvasPanel) panelList.get(randomNeighbourIndex);
                        // A returned point of (-1, -1) means the chosen panel reported no open
                        // spot, and the loop picks another random panel without lowering the
                        // count.
                        Point selected = panel.openNeighbourCentrePoint();

                        if (!selected.equals(new Point(-1, -1))) {
                            int randomRotation = new Random().nextInt(4) * 90;
                            // The constructor point is the open centre minus half a side on each
                            // axis. With side 100, an open centre of (250, 150) gives (200, 100).
                            // The rotation is one of 0, 90, 180 or 270.
                            ArCanvasPanel newPanel = new ArCanvasPanel(getContext(), new Point(
                                    (int)(selected.x - lightPanelSideLength / 2),
                                    (int)(selected.y - lightPanelSideLength / 2)),
                                    randomRotation);

                            newPanel.setCanvasView(ArCanvasView.this);
                            newPanel.setListener(ArCanvasView.this);

                            ArrayList<ArCanvasPanel> neighbourPanels = new ArrayList<>();
                            boolean canAddNewPanel = true;

                            // Every existing panel within sqrt(5)/2 × side is collected. A single
                            // failed validateNeighbourCanvasPanel rejects the candidate, and then
                            // none of the collected links are made.
                            for (ArPanel arPanel : panelList) {
                                ArCanvasPanel innerPanel = (ArCanvasPanel) arPanel;
                                Point panelLocation = new Point(newPanel.getCenter());
                                Point selectedPanelLocation = new Point(innerPanel.getCenter());

                                if (Helpers.INSTANCE.getDistance(panelLocation, selectedPanelLocation) <= Math.sqrt(5) / 2 * lightPanelSideLength) {
                                    neighbourPanels.add(innerPanel);
                                    if (!newPanel.validateNeighbourCanvasPanel(innerPanel)) {
                                        canAddNewPanel = false;
                                        break;
                                    }
                                }
                            }

                            if (canAddNewPanel) {

                                for (ArCanvasPanel neighbour : neighbourPanels) {
                                    newPanel.addNeighbourCanvasPanel(neighbour);
                                }

                                if (shouldAlwaysShowConnectors) {
                                    newPanel.showConnectors();
                                } else {
                                    newPanel.hideConnectors();
                                }

                                rotationView.addView(newPanel);
                                newPanel.show();
                                panelList.add(newPanel);
                                centrePoints -= 1;
                            } else {
                                rotationView.removeView(newPanel);
                            }
                        }
                    }
                }

                // Runs after all n panels are placed, so the frame refresh and validation see the
                // complete list.
                isAdding = false;
                updateRotationViewFrame();
                validateLayoutAndNotifyDelegate();
            });

            return null;
        }
    }
}
