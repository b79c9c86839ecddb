/*
 * A square panel view on an editable canvas that can be tapped, dragged, turned in quarter turns
 * and joined to neighbouring panels through off-centre side connectors. Each panel keeps a list of
 * neighbours and one optional link per compass side. The validateAndSet methods create links in
 * pairs, and only when the two centres sit at exact offsets that depend on both panels' angles;
 * the remove methods clear both sides. Rotating drops every neighbour, changes angleInDegrees,
 * turns the view and then re-adds the old neighbours, so the links are checked again against the
 * new angle. Touches are reported to the listener, and onDraw paints a border coloured by state,
 * the background and four connector marks that turn green when attached.
 */
package me.jalnerel.jalnerel.customui.panel;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Random;

import me.jalnerel.jalnerel.Helpers;
import me.jalnerel.jalnerel.JalnerelLog;
import me.jalnerel.jalnerel.R;

/**
 * The panel registers itself as its own touch listener in initialize, so onTouch receives every
 * gesture on the view.
 */
public class ArCanvasPanel extends ArPanel implements View.OnTouchListener{
    private static final String TAG = "ARCanvasPanel";

    /**
     * Used both as the view's width and height in pixels (through the layout params) and as the
     * unit for all neighbour geometry. Adjacent centres differ by exactly 100 on one axis and by 0
     * or 50 on the other.
     */
    private static final float SIDE_LENGTH = 100F;

    private ArPanel.LightPanelListener listener;
    /**
     * Only its scale factor is read, in onTouch, so it must be set before the first touch arrives.
     */
    private ArCanvasView canvasView;
    private int borderColour;
    private int backgroundColor;
    /**
     * Kept in the range 0 to 359 by the constructor and the rotate methods. The connector and
     * neighbour checks only recognise 0, 90, 180 and 270.
     */
    private int angleInDegrees;

    private boolean isColliding;
    /**
     * Set while a rotation is in progress, so a second rotate call during the animation is ignored
     * rather than stacking a second turn.
     */
    private boolean isRotating;
    /**
     * Scratch list reused by openNeighbourCentrePoint, parallel to openPointsArray. Each entry is
     * a side code: 0 east, 1 west, 2 north, 3 south.
     */
    private ArrayList<Integer> directionsArray;
    private Canvas canvas;

    /**
     * Candidate centre points, index-aligned with directionsArray.
     */
    private ArrayList<Point> openPointsArray;

    /**
     * Every panel linked to this one, including panels added with no matching side slot.
     * initialize replaces this instance with a fresh list.
     */
    private ArrayList<ArCanvasPanel> neighbourCanvasPanelsArray = new ArrayList<>();

    /**
     * At most one panel per compass side. The link is held on both panels, with the opposite side
     * on the other panel.
     */
    private ArCanvasPanel eastCanvasPanel;
    private ArCanvasPanel westCanvasPanel;
    private ArCanvasPanel northCanvasPanel;
    private ArCanvasPanel southCanvasPanel;

    /**
     * Colours of the four connector marks in the view's own unrotated frame. setConnectorColour
     * translates a compass side into one of these using the current angle.
     */
    private int topConnectorColour;
    private int bottomConnectorColour;
    private int leftConnectorColour;
    private int rightConnectorColour;

    private boolean showConnectors;
    /**
     * Side code (0 to 3) of the open side last picked by openNeighbourCentrePoint.
     */
    private int currentDirection;


    /**
     * Created lazily on the first touch, so it is bound to the thread that delivers touch events.
     */
    private Handler handler;
    /**
     * Posted 300 ms after ACTION_DOWN. It marks a long press only if no drag has been reported
     * yet, and until it fires, ACTION_MOVE does nothing.
     */
    private final Runnable mLongPressed = new Runnable() {
        @Override
        public void run() {
            if (!hasMoved){
                Log.i(TAG, "Long press!");
                longPress = true;
                // 0 is the value of HapticFeedbackConstants.LONG_PRESS.
                performHapticFeedback(0);
            }
        }
    };

    /**
     * Together these decide the outcome on ACTION_UP: a tap, a release after a drag, or nothing.
     */
    private boolean hasMoved;
    private boolean longPress = false;

    /**
     * Offset from the scaled, unrotated raw touch point to the view's top-left, captured on
     * ACTION_DOWN so drags keep the finger's grip point.
     */
    private float dX, dY;

    public ArCanvasPanel(Context context) {
        super(context);
        initialize();
    }

    public ArCanvasPanel(Context context, Point centre, float angle) {
        super(context);
        // The given point becomes the view's top-left, not its centre, because setX and setY place
        // the top-left; setCenter subtracts half a side instead.
        setX(centre.x);
        setY(centre.y);

        // Converts a counter-clockwise angle into the clockwise rotation the view uses. For
        // example, 90 becomes 270, 0 and 360 both become 0, and -90 becomes 450 % 360 = 90.
        angleInDegrees = ((360 - (int) angle) % 360);
        // Note setRotation goes clock wise.
        setRotation(angleInDegrees);
        initialize();
    }

    public ArCanvasPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public ArCanvasPanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    Rect clipBounds;
    Rect drawRect;
    Paint drawPaint;

    /**
     * Shared by all four constructors. It allocates the drawing objects reused by onDraw so that
     * nothing is allocated per frame.
     */
    private void initialize()
    {
        clipBounds = new Rect();
        drawRect = new Rect();

        drawPaint = new Paint();
        drawPaint.setStyle(Paint.Style.FILL);


        directionsArray = new ArrayList<Integer>();
        openPointsArray = new ArrayList<Point>();

        neighbourCanvasPanelsArray = new ArrayList<ArCanvasPanel>();
        // Fixes the panel at SIDE_LENGTH by SIDE_LENGTH pixels, which getCenter and setCenter rely
        // on when they add or subtract half a side.
        setLayoutParams(new RelativeLayout.LayoutParams((int) SIDE_LENGTH, (int) SIDE_LENGTH));

        // Set the default
        setBackgroundColor(Color.GRAY);

        // Set a better looking color!
        backgroundColor = ContextCompat.getColor(getContext(), R.color.panelColor);

        // White means no panel is attached on that side; attaching switches the matching mark to
        // green.
        topConnectorColour = Color.WHITE;
        bottomConnectorColour = Color.WHITE;
        leftConnectorColour = Color.WHITE;
        rightConnectorColour = Color.WHITE;

        this.setOnTouchListener(this);
        requestLayout();
    }

    public ArPanel.LightPanelListener getListener() {
        return listener;
    }

    public void setListener(ArPanel.LightPanelListener listener) {
        this.listener = listener;
    }

    public void setCanvasView(ArCanvasView canvasView) {
        this.canvasView = canvasView;
    }

    public int getCurrentDirection() {
        return currentDirection;
    }

    public int getAngleInDegrees() {
        return angleInDegrees;
    }

    public void setAngleInDegrees(int angleInDegrees) {
        this.angleInDegrees = angleInDegrees;
    }

    public boolean isColliding() {
        return isColliding;
    }


    /**
     * True as soon as any one of the four side slots holds a panel. Panels that are only in the
     * neighbour list do not count.
     */
    public boolean connectorsAttached()
    {
        return eastCanvasPanel != null || westCanvasPanel != null
                || northCanvasPanel != null || southCanvasPanel != null;

    }

    public ArCanvasPanel getEastCanvasPanel() {
        return eastCanvasPanel;
    }

    /**
     * Accepts the link only if the other panel already names this one as its west panel, so the
     * reciprocal field must be set first. validateAndSetWestCanvasPanel does this by assigning its
     * own field before calling here. The argument is dereferenced, so it must not be null.
     */
    public void setEastCanvasPanel(ArCanvasPanel eastCanvasPanel) {
        if (eastCanvasPanel.westCanvasPanel == this)
        {
            this.eastCanvasPanel = eastCanvasPanel;
            setEastCanvasPanelColor(Color.GREEN);

            if (!neighbourCanvasPanelsArray.contains(eastCanvasPanel)) {
                neighbourCanvasPanelsArray.add(eastCanvasPanel);
            }
        }
        else
        {
            JalnerelLog.d(TAG, "(setEastCanvasPanel:): Cannot set CanvasPanel: " + eastCanvasPanel + " as the east CanvasPanel, as the CanvasPanel: " + this + " is not the west CanvasPanel.");
        }
    }

    public ArCanvasPanel getWestCanvasPanel() {
        return westCanvasPanel;
    }

    /**
     * Mirror of setEastCanvasPanel: succeeds only when the given panel's east link already points
     * here, then marks the west connector green and records the neighbour once.
     */
    public void setWestCanvasPanel(ArCanvasPanel westCanvasPanel) {

        if (westCanvasPanel.eastCanvasPanel == this) {
            this.westCanvasPanel = westCanvasPanel;
            setWestCanvasPanelColor(Color.GREEN);

            if (!neighbourCanvasPanelsArray.contains(westCanvasPanel)) {
                neighbourCanvasPanelsArray.add(westCanvasPanel);
            }
        } else {
            JalnerelLog.d(TAG, "(setEastCanvasPanel:): Cannot set CanvasPanel: " + westCanvasPanel + " as the west CanvasPanel, as the CanvasPanel: " + this + " is not the east CanvasPanel.");
        }
    }

    public ArCanvasPanel getNorthCanvasPanel() {
        return northCanvasPanel;
    }

    /**
     * Succeeds only when the given panel's south link already points here. It then marks the north
     * connector green and adds the panel to the list if it is missing.
     */
    public void setNorthCanvasPanel(ArCanvasPanel northCanvasPanel) {
        if (northCanvasPanel.southCanvasPanel == this) {
            this.northCanvasPanel = northCanvasPanel;
            setNorthCanvasPanelColor(Color.GREEN);

            if (!neighbourCanvasPanelsArray.contains(northCanvasPanel)) {
                neighbourCanvasPanelsArray.add(northCanvasPanel);
            }
        } else {
            JalnerelLog.d(TAG, "(setNorthCanvasPanel:): Cannot set CanvasPanel: " + northCanvasPanel + " as the north CanvasPanel, as the CanvasPanel: " + this + " is not the south CanvasPanel.");
        }
    }

    public ArCanvasPanel getSouthCanvasPanel() {
        return southCanvasPanel;
    }

    /**
     * Succeeds only when the given panel's north link already points here. It then marks the south
     * connector green and adds the panel to the list if it is missing.
     */
    public void setSouthCanvasPanel(ArCanvasPanel southCanvasPanel) {
        if (southCanvasPanel.northCanvasPanel == this) {
            this.southCanvasPanel = southCanvasPanel;
            setSouthCanvasPanelColor(Color.GREEN);

            if (!neighbourCanvasPanelsArray.contains(southCanvasPanel)) {
                neighbourCanvasPanelsArray.add(southCanvasPanel);
            }
        } else {
            JalnerelLog.d(TAG, "(setSouthCanvasPanel:): Cannot set CanvasPanel: " + southCanvasPanel + " as the south CanvasPanel, as the CanvasPanel: " + this + " is not the north CanvasPanel.");
        }
    }

    /**
     * Recomputes the border so the orange "not connected" state appears or clears at once.
     */
    @Override
    public void setConnected(boolean connected) {
        super.setConnected(connected);
        setBorderColour();
    }

    @Override
    public void setPanelSelected(boolean panelSelected) {
        super.setPanelSelected(panelSelected);
        setBorderColour();
    }

    @Override
    public PanelType getPanelType() {
        return PanelType.Generic.INSTANCE;
    }

    /**
     * Shrinks the panel to zero scale over 200 ms after a 50 ms delay. The view stays in its
     * parent, and clear removes it.
     */
    @Override
    public void hide() {
        ObjectAnimator pulse = ObjectAnimator.ofPropertyValuesHolder(this,
                PropertyValuesHolder.ofFloat(SCALE_X, 1f, 0f),
                PropertyValuesHolder.ofFloat(SCALE_Y, 1f, 0f)
        );
        pulse.setDuration(200);
        pulse.setStartDelay(50);
        pulse.start();
    }

    /**
     * Notifies the listener before the grow animation starts, so listener must be set here.
     */
    @Override
    public void show() {
        listener.lightPanelIsInEditMode();
        ObjectAnimator pulse = ObjectAnimator.ofPropertyValuesHolder(this,
                PropertyValuesHolder.ofFloat(SCALE_X, 0f, 1f),
                PropertyValuesHolder.ofFloat(SCALE_Y, 0f, 1f)
        );
        pulse.setDuration(200);
        pulse.start();
    }

    /**
     * Unlinks both sides of every neighbour relation, leaving this panel and its former neighbours
     * with no references to each other.
     */
    @Override
    public void detachLightPanel() {
        // Remove references to all neighbour CanvasPanels.
        removeAllNeighbourCanvasPanels();
    }

    /**
     * Flood-fills the connected state through the side links by recursion. The early isConnected
     * checks stop the recursion from looping around rings of panels; panels held only in the
     * neighbour list are not visited.
     */
    @Override
    public void markConnectedPanels() {
        if (!isConnected()) {
            setConnected(true);
            setBorderColour();
            if (eastCanvasPanel != null && !eastCanvasPanel.isConnected()) {
                eastCanvasPanel.markConnectedPanels();
            }
            if (westCanvasPanel != null && !westCanvasPanel.isConnected()) {
                westCanvasPanel.markConnectedPanels();
            }
            if (northCanvasPanel != null && !northCanvasPanel.isConnected()) {
                northCanvasPanel.markConnectedPanels();
            }
            if (southCanvasPanel != null && !southCanvasPanel.isConnected()) {
                southCanvasPanel.markConnectedPanels();
            }
        }
    }

    /**
     * Priority order: a collision shows red even on a selected panel, then selected shows green,
     * then not connected shows orange (255,127,0), and white is the default.
     */
    public void setBorderColour() {
        if (isColliding) {
            borderColour = Color.RED;
        } else if (getPanelSelected()) {
            borderColour = Color.GREEN;
        } else if (!isConnected()) {
            borderColour = Color.rgb(255, 127, 0);
        } else {
            borderColour = Color.WHITE;
        }
        // postInvalidate instead of invalidate, so the redraw request also works when called from
        // a thread other than the UI thread.
        this.postInvalidate();
    }

    public void setIsColliding(boolean isColliding) {
        this.isColliding = isColliding;
        setBorderColour();
    }

    /**
     * Sizes use a fixed 100 rather than the measured size. The results are border 2, connector
     * width 7, connector depth 9 and connector offset (int)19.5 = 19.
     */
    @Override
    protected void onDraw(android.graphics.Canvas canvas) {
        float usedOutsideLength = 100;
        float length = Math.min(usedOutsideLength, usedOutsideLength);

        int borderThickness =(int)(0.02f * length);
        int connectorWidth = (int)(0.07f * length);
        int connectorHeight = (int)(0.09f * length);

        int connectorOffset = (int)(0.195f * length);

        // Ensure to get our clip bounds first!
        canvas.getClipBounds(clipBounds);

        // Raising the view while it draws keeps a selected panel on top of any siblings it
        // overlaps.
        if (getPanelSelected()) {
            bringToFront();
        }

        // Fill in with the border colour
        drawPaint.setColor(borderColour);
        clipBounds.set(clipBounds.left + 0, clipBounds.top + 0, clipBounds.right + 0, clipBounds.bottom + 0);
        // The first fill covers the whole clip area in the border colour; the background fill that
        // follows overdraws all but the outer frame.
        canvas.drawRect(clipBounds, drawPaint);



        // FILL IN WITH BACKGROUND COLOR!!
        clipBounds.set(clipBounds.left + borderThickness + 0, clipBounds.top + borderThickness + 0,
                clipBounds.right - borderThickness + 0, clipBounds.bottom - borderThickness + 0);
        // After the 2-pixel inset, a 0..100 clip becomes 2..98, so the background leaves a 2-pixel
        // border all round.
        drawPaint.setColor(backgroundColor);
        canvas.drawRect(clipBounds, drawPaint);

        // Marks sit 19 pixels from the inner left or top edge rather than centred. With inner
        // bounds 2..98, the top mark spans x 21..28 and y 2..11, and the right mark spans x 89..98
        // and y 21..28. This off-centre placement is why neighbour checks need the angle.
        if (showConnectors ) {
            // Top
            drawRect.set(clipBounds.left + connectorOffset, clipBounds.top, clipBounds.left + connectorOffset + connectorWidth,
                    clipBounds.top + connectorHeight);
            drawPaint.setColor(topConnectorColour);
            canvas.drawRect(drawRect, drawPaint);

            // Left
            drawRect.set(clipBounds.left, clipBounds.top + connectorOffset, clipBounds.left + connectorHeight,
                    clipBounds.top + connectorOffset + connectorWidth);
            drawPaint.setColor(leftConnectorColour);
            canvas.drawRect(drawRect, drawPaint);

            // Right
            drawRect.set(clipBounds.right - connectorHeight, clipBounds.top + connectorOffset,
                    clipBounds.right, clipBounds.top + connectorOffset + connectorWidth);
            drawPaint.setColor(rightConnectorColour);
            canvas.drawRect(drawRect, drawPaint);

            // Bottom
            drawRect.set(clipBounds.left + connectorOffset, clipBounds.bottom - connectorHeight,
                    clipBounds.left + connectorOffset + connectorWidth, clipBounds.bottom);
            drawPaint.setColor(bottomConnectorColour);
            canvas.drawRect(drawRect, drawPaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }


    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    /**
     * The parent must be a ViewGroup, because the cast fails otherwise.
     */
    public void clear() {
        ((ViewGroup) this.getParent()).removeView(this);
    }

    /**
     * Only toggles whether onDraw paints the connector marks; links and connector colours are
     * kept.
     */
    public void hideConnectors()
    {
        showConnectors = false;
        this.postInvalidate();
    }

    public void showConnectors()
    {
        showConnectors = true;
        this.postInvalidate();
    }



    /**
     * Adds a quarter turn and wraps, so 270 becomes 0. The rotate helper then drops and re-adds
     * every neighbour.
     */
    public void rotateClockwise()
    {

        int rotation = (angleInDegrees + 90) % 360;

        rotateContainerViewToNewAngle(rotation);
    }


    /**
     * For example, 0 becomes (0 + 270) % 360 = 270 and 90 becomes 0.
     */
    public void rotateCounterClockwise()
    {
        // Ensure that it is positive and always less than 360
        int newAngle = (angleInDegrees + 360- 90) % 360;

        rotateContainerViewToNewAngle(newAngle);
    }

    /**
     * Clears only this panel's side of the link, and only when the argument equals the current
     * east panel. removeNeighbourCanvasPanel on the other panel calls this to undo the reciprocal
     * half.
     */
    public void removeEastCanvasPanel(ArCanvasPanel eastCanvasPanel) {
        if (this.eastCanvasPanel != null && this.eastCanvasPanel.equals(eastCanvasPanel)) {
            neighbourCanvasPanelsArray.remove(this.eastCanvasPanel);
            this.eastCanvasPanel = null;
            setEastCanvasPanelColor(Color.WHITE);
        } else {
            JalnerelLog.d(TAG, "(removeEastCanvasPanel:): Cannot remove the CanvasPanel: " + eastCanvasPanel + " as the east CanvasPanel, as it is not the east CanvasPanel: " + this.eastCanvasPanel + '!');
        }
    }

    /**
     * Clears this panel's west link, list entry and connector colour only when the argument equals
     * the current west panel.
     */
    public void removeWestCanvasPanel(ArCanvasPanel westCanvasPanel) {
        if (this.westCanvasPanel != null && this.westCanvasPanel.equals(westCanvasPanel)) {
            neighbourCanvasPanelsArray.remove(this.westCanvasPanel);
            this.westCanvasPanel = null;
            setWestCanvasPanelColor(Color.WHITE);
        } else {
            JalnerelLog.d(TAG, "(removeWestCanvasPanel:): Cannot remove the CanvasPanel: " + westCanvasPanel + " as the west CanvasPanel, as it is not the west CanvasPanel: " + this.westCanvasPanel + '!');
        }
    }

    /**
     * Clears this panel's north link, list entry and connector colour only when the argument
     * equals the current north panel.
     */
    public void removeNorthCanvasPanel(ArCanvasPanel northCanvasPanel) {
        if (this.northCanvasPanel != null && this.northCanvasPanel.equals(northCanvasPanel)) {
            neighbourCanvasPanelsArray.remove(this.northCanvasPanel);
            this.northCanvasPanel = null;
            setNorthCanvasPanelColor(Color.WHITE);
        } else {
            JalnerelLog.d(TAG, "(removeNorthCanvasPanel:): Cannot remove the CanvasPanel: " + northCanvasPanel + " as the north CanvasPanel, as it is not the north CanvasPanel: " + this.northCanvasPanel + '!');
        }
    }

    /**
     * Clears this panel's south link, list entry and connector colour only when the argument
     * equals the current south panel.
     */
    public void removeSouthCanvasPanel(ArCanvasPanel southCanvasPanel) {
        if (this.southCanvasPanel != null && this.southCanvasPanel.equals(southCanvasPanel)) {
            neighbourCanvasPanelsArray.remove(this.southCanvasPanel);
            this.southCanvasPanel = null;
            setSouthCanvasPanelColor(Color.WHITE);
        } else {
            JalnerelLog.d(TAG, "(removeSouthCanvasPanel:): Cannot remove the CanvasPanel: " + southCanvasPanel + " as the south CanvasPanel, as it is not the south CanvasPanel: " + this.southCanvasPanel + '!');
        }
    }


    /**
     * Adds without a duplicate check. It is used by addNeighbourCanvasPanel to record the reverse
     * entry on the other panel.
     */
    public void addCanvasPanel(ArCanvasPanel canvasPanel) {


        neighbourCanvasPanelsArray.add(canvasPanel);
    }

    /**
     * Needs to add in all valid neighbouring neighbours.
     */
    public void addNeighbourCanvasPanel(ArCanvasPanel aCanvasPanel) {
        // The panel is rejected if it is this panel itself, if it is already listed, or if its
        // centre is too far away. Otherwise it joins both neighbour lists, and the directional
        // checks may then assign one side slot on each panel.
        if (!aCanvasPanel.equals(this)) {
            if (!neighbourCanvasPanelsArray.contains(aCanvasPanel)) {
                // Validate before adding

                // If the centres of the 2 are further apart than sqrt(5) / 2 side lengths,
                // they can't be neighbours.
                double distanceBetweenCentres = Helpers.INSTANCE.getDistance(this.getCenter(),
                        new Point(aCanvasPanel.getCenter())
                );

                // sqrt(5)/2 × 100 ≈ 111.8, the distance between centres offset by (100, 50). An
                // offset of (100, 0) gives 100 and passes, while (100, 100) gives about 141 and is
                // rejected.
                double maximumDistance = Math.sqrt(5) / 2 * SIDE_LENGTH;

                if (distanceBetweenCentres > maximumDistance) {
                    JalnerelLog.d(TAG, "(addNeighbourCanvasPanel:): " +
                            "Cannot add CanvasPanel: " + aCanvasPanel + " to neighbouring CanvasPanels, as it is not " +
                            "close enough (the distance between the centres must be less than " + Math.sqrt(5) / 2 * getLayoutParams().width + " to " +
                            "be a neighbour of: " + this + '!');

                    return;
                }


                // Check if there is a hit rect
                for (ArCanvasPanel neighbour: neighbourCanvasPanelsArray)
                {
                    Rect firstPanel = new Rect();
                    Rect secondPanel = new Rect();

                    neighbour.getHitRect(firstPanel);
                    aCanvasPanel.getHitRect(secondPanel);

                    boolean areCollidingTheRects = firstPanel.intersect(secondPanel);

                    if (areCollidingTheRects)
                    {
                        break;
                    }
                }

                // Both lists are updated before the side checks, so removeNeighbourCanvasPanel can
                // find the pair later even if no side slot matches.
                this.neighbourCanvasPanelsArray.add(aCanvasPanel);
                aCanvasPanel.addCanvasPanel(this);


                // All four are tried. Each fills only an empty slot whose exact geometry matches,
                // and it also sets the opposite slot on the other panel.
                validateAndSetEastCanvasPanel(aCanvasPanel);
                validateAndSetWestCanvasPanel(aCanvasPanel);
                validateAndSetNorthCanvasPanel(aCanvasPanel);
                validateAndSetSouthCanvasPanel(aCanvasPanel);
            } else {
                JalnerelLog.d(TAG, "(addNeighbourCanvasPanel:): Cannot add CanvasPanel: " + aCanvasPanel + " to neighbouring CanvasPanels, as it is already a neighbour of: " + this + '!');
            }
        } else {
            JalnerelLog.d(TAG, "(addNeighbourCanvasPanel:): " +
                    "Cannot add CanvasPanel: " + aCanvasPanel + " to neighbouring CanvasPanels, as it is " +
                    "the same object: " + this + '!');
        }
    }


    /**
     * Side slots are compared by reference in the order east, west, north, south, and only the
     * first match is cleared. The other panel's reciprocal remove clears its side of the link.
     */
    public void removeNeighbourCanvasPanel(ArCanvasPanel canvasPanel) {
        if (neighbourCanvasPanelsArray.contains(canvasPanel)) {

            if (eastCanvasPanel == canvasPanel) {
                JalnerelLog.d(TAG, "Removed East!");
                // This clears the east panel's west link, its list entry for this panel and its
                // connector colour. It runs before the local field is nulled, because the call
                // goes through that field.
                eastCanvasPanel.removeWestCanvasPanel(this);
                setEastCanvasPanelColor(Color.WHITE);

                eastCanvasPanel = null;
            } else if (westCanvasPanel == canvasPanel) {
                JalnerelLog.d(TAG, "Removed West!");

                westCanvasPanel.removeEastCanvasPanel(this);
                setWestCanvasPanelColor(Color.WHITE);

                westCanvasPanel = null;
            } else if (northCanvasPanel == canvasPanel) {
                JalnerelLog.d(TAG, "Removed North!");

                northCanvasPanel.removeSouthCanvasPanel(this);
                setNorthCanvasPanelColor(Color.WHITE);

                northCanvasPanel = null;
            } else if (southCanvasPanel == canvasPanel) {
                JalnerelLog.d(TAG, "Removed South!");
                southCanvasPanel.removeNorthCanvasPanel(this);
                setSouthCanvasPanelColor(Color.WHITE);

                southCanvasPanel = null;
            }
            // Remove the neighbour from its array of neighbours.
            neighbourCanvasPanelsArray.remove(canvasPanel);
            // Removing from the other panel's list as well covers neighbours that were listed
            // without holding any side slot.
            canvasPanel.neighbourCanvasPanelsArray.remove(this);
        } else {
            JalnerelLog.d(TAG, "CanvasPanel (removeNeighbourCanvasPanel:): " +
                    "Cannot remove CanvasPanel: " + canvasPanel + " from neighbouring " +
                    "CanvasPanels, as it is not currently a neighbour of: " + this + '!');
        }
    }

    /**
     * True if the panel would fit on any one side under the current centres and angles. It ignores
     * whether that slot is already taken.
     */
    public boolean validateNeighbourCanvasPanel(ArCanvasPanel canvasPanel) {
        return
                validateEastCanvasPanel(canvasPanel) ||
                        validateWestCanvasPanel(canvasPanel) ||
                        validateNorthCanvasPanel(canvasPanel) ||
                        validateSouthCanvasPanel(canvasPanel);
    }

    /**
     * The x of the candidate centre must be exactly 100 greater. The y offset depends on connector
     * positions. If both connectors are on top (this panel at 0, the other at 90), the y values
     * are equal. If this panel's connector is on top and the other's is not (this at 0, the other
     * at 180), the other centre must be 50 higher.
     */
    private boolean validateEastCanvasPanel(ArCanvasPanel canvasPanel) {
        if (canvasPanel.getCenter().x == this.getCenter().x + (int) SIDE_LENGTH) {
            // If east edge is on top

            if (this.isEastSideConnectorOnTop()) {

                if (canvasPanel.isWestSideConnectorOnTop()) {
                    return (canvasPanel.getCenter().y == this.getCenter().y);
                } else {
                    // Top
                    return canvasPanel.getCenter().y == this.getCenter().y - SIDE_LENGTH / 2;
                }
            } else {
                if (canvasPanel.isWestSideConnectorOnTop()) {
                    return canvasPanel.getCenter().y == this.getCenter().y + SIDE_LENGTH / 2;
                } else {
                    // Bottom
                    return canvasPanel.getCenter().y == this.getCenter().y;
                }
            }
        } else {
            return false;
        }
    }

    /**
     * The x of the candidate centre must be exactly 100 less. Both on top means equal y. Only this
     * panel on top means the other is 50 higher. Only the other on top means it is 50 lower.
     */
    private boolean validateWestCanvasPanel(ArCanvasPanel canvasPanel) {
        if (canvasPanel.getCenter().x == this.getCenter().x - (int) SIDE_LENGTH) {
            if (this.isWestSideConnectorOnTop()) {
                if (canvasPanel.isEastSideConnectorOnTop()) {
                    return canvasPanel.getCenter().y == this.getCenter().y;
                } else {
                    return canvasPanel.getCenter().y == this.getCenter().y - SIDE_LENGTH / 2;
                }
            } else {
                if (canvasPanel.isWestSideConnectorOnTop()) {
                    return canvasPanel.getCenter().y == this.getCenter().y + SIDE_LENGTH / 2;
                } else {
                    return canvasPanel.getCenter().y == this.getCenter().y;
                }
            }
        } else {
            return false;
        }
    }

    /**
     * The y of the candidate centre must be exactly 100 less. If only this panel's north connector
     * is on the right (for example this at 90, the other at 0), the other centre must be 50
     * further right. If only the other's is on the right, it must be 50 further left.
     */
    private boolean validateNorthCanvasPanel(ArCanvasPanel canvasPanel) {
        if (canvasPanel.getCenter().y == this.getCenter().y - (int) SIDE_LENGTH) {
            if (this.isNorthSideConnectorOnRight()) {
                if (canvasPanel.isSouthSideConnectorOnRight()) {
                    return canvasPanel.getCenter().x == this.getCenter().x;
                } else {
                    return canvasPanel.getCenter().x == this.getCenter().x + (SIDE_LENGTH / 2);
                }
            } else {
                if (canvasPanel.isSouthSideConnectorOnRight()) {
                    return canvasPanel.getCenter().x == this.getCenter().x - (SIDE_LENGTH / 2);
                } else {
                    return canvasPanel.getCenter().x == this.getCenter().x;
                }
            }
        } else {
            return false;
        }
    }

    /**
     * The y of the candidate centre must be exactly 100 greater. Matching connector sides need
     * equal x, and otherwise the x differs by 50 in the direction of the connector.
     */
    private boolean validateSouthCanvasPanel(ArCanvasPanel canvasPanel) {
        if (canvasPanel.getCenter().y == this.getCenter().y + (int) SIDE_LENGTH) {

            if (this.isSouthSideConnectorOnRight()) {

                if (canvasPanel.isNorthSideConnectorOnRight()) {
                    return (canvasPanel.getCenter().x == this.getCenter().x);
                } else {
                    return canvasPanel.getCenter().x == this.getCenter().x + SIDE_LENGTH / 2;
                }
            } else {

                if (canvasPanel.isSouthSideConnectorOnRight()) {
                    return canvasPanel.getCenter().x == this.getCenter().x - SIDE_LENGTH / 2;
                } else {
                    return canvasPanel.getCenter().x == this.getCenter().x;
                }
            }
        } else {
            return false;
        }
    }


    /**
     * X and Y are the top-left corner, which setRotation does not move, so the centre is that
     * corner plus half a side, truncated to whole pixels. For example, a view at (200.7, 100) has
     * centre (250, 150).
     */
    public Point getCenter() {
        return new Point((int) (this.getX() + SIDE_LENGTH / 2),
                (int) (this.getY() + SIDE_LENGTH / 2));
    }

    // Point 1 - EAST - (connected to west side)
    // Point 2 - WEST - (connected to east side)
    // Point 3 - NORTH - (connected to south side)
    // Point 4 - SOUTH - (connected to north side)

    public boolean isEastSideConnectorOnTop() {
        // Check angle
        return (angleInDegrees == 0 || angleInDegrees == 90);
    }

    /**
     * Same angle test as the east side: true at 0 and 90, false at 180 and 270.
     */
    public boolean isWestSideConnectorOnTop() {
        // Check angle
        return (angleInDegrees == 0 || angleInDegrees == 90);
    }

    /**
     * True at 90 and 180, the angles for which both horizontal sides are treated as having the
     * connector on the right.
     */
    public boolean isNorthSideConnectorOnRight() {
        return (angleInDegrees == 90 || angleInDegrees == 180) ;
    }

    public boolean isSouthSideConnectorOnRight() {
        return (angleInDegrees == 90 || angleInDegrees == 180) ;
    }

    /**
     * Inverse of getCenter: the centre (250, 150) places the top-left at (200, 150 - 50) = (200,
     * 100).
     */
    public void setCenter(Point point) {
        this.setX(Float.valueOf(point.x - SIDE_LENGTH / 2));
        this.setY(Float.valueOf(point.y - SIDE_LENGTH / 2));
    }

    /**
     * Picks one free side at random and returns the centre a new panel would need there. It also
     * stores that side in currentDirection. When all four slots are taken, it returns (-1, -1) and
     * leaves currentDirection unchanged.
     */
    public Point openNeighbourCentrePoint()
    {
        Point pointToReturn = new Point(-1, -1);

        // The scratch lists are reused, so they are emptied first to keep the two lists
        // index-aligned for this call only.
        directionsArray.clear();
        openPointsArray.clear();

        // Using angle in degrees see how that affects

        if (eastCanvasPanel == null)
        {
            // Add the open direction and its centre point
            directionsArray.add(0);
            if (isEastSideConnectorOnTop())
            {
                // For example, a panel centred at (150, 150) at angle 0 offers (250, 150) on the
                // east side; when the connector is not on top, it offers (250, 100) instead.
                openPointsArray.add(new Point((int) (this.getCenter().x + SIDE_LENGTH),
                                                (int) (this.getCenter().y)));
            } else {
                openPointsArray.add(new Point((int) (this.getCenter().x + SIDE_LENGTH),
                                                (int) (this.getCenter().y  - SIDE_LENGTH / 2)));
            }
        }

        if (westCanvasPanel == null)
        {
            directionsArray.add(1);
            if (isWestSideConnectorOnTop())
            {
                openPointsArray.add(new Point((int) (this.getCenter().x - SIDE_LENGTH),
                                               (int) (this.getCenter().y)));
            } else {
                openPointsArray.add(new Point((int) (this.getCenter().x - SIDE_LENGTH),
                        (int) (this.getCenter().y - SIDE_LENGTH / 2)));
            }
        }

        if (northCanvasPanel == null)
        {
            directionsArray.add(2);
            if (isNorthSideConnectorOnRight())
            {
                openPointsArray.add(new Point((int) (this.getCenter().x + SIDE_LENGTH / 2),
                                               (int) (this.getCenter().y -  SIDE_LENGTH)));
            } else {
                // At angle 0 the north connector is not on the right, so the centre (150, 150)
                // offers (150, 50).
                openPointsArray.add(new Point((int) (this.getCenter().x),
                        (int) (this.getCenter().y - SIDE_LENGTH)));
            }
        }

        if (southCanvasPanel == null)
        {
            directionsArray.add(3);

            if (isSouthSideConnectorOnRight())
            {
                openPointsArray.add(new Point((int) (this.getCenter().x + SIDE_LENGTH / 2),
                                               (int) (this.getCenter().y + SIDE_LENGTH)));
            } else {
                openPointsArray.add(new Point((int) (this.getCenter().x),
                        (int) (this.getCenter().y + SIDE_LENGTH)));
            }
        }

        if (openPointsArray.size() > 0)
        {
            Random random = new Random();
            // The same index selects from both parallel lists, so the returned point and
            // currentDirection always describe the same side.
            int index = random.nextInt(openPointsArray.size());

            currentDirection = directionsArray.get(index);
            pointToReturn = openPointsArray.get(index);
        }

        return pointToReturn;
    }

    /**
     * The loop walks a copy, because each removeNeighbourCanvasPanel call removes entries from the
     * live list and would otherwise break the iteration.
     */
    private void removeAllNeighbourCanvasPanels() {
        ArrayList<ArCanvasPanel> neighbourCanvasPanelsArrayCopy = new ArrayList<ArCanvasPanel>(neighbourCanvasPanelsArray);

        for (ArCanvasPanel neighbour : neighbourCanvasPanelsArrayCopy) {
            removeNeighbourCanvasPanel(neighbour);
        }
    }

    /**
     * Adds the side's offset to the current angle to find the drawn mark. The east offset 270 at
     * angle 0 gives 270, the right mark, and at angle 90 it gives 0, the top mark. Any sum that is
     * not a multiple of 90 changes no colour.
     */
    private void setConnectorColour(int color, int offset) {
        int newAngleInDegrees = (angleInDegrees + offset) % 360;

        if (newAngleInDegrees == 0)
        {
            topConnectorColour = color;
        } else if (newAngleInDegrees == 90)
        {
            leftConnectorColour = color;
        } else if (newAngleInDegrees == 180)
        {
            bottomConnectorColour = color;
        } else if (newAngleInDegrees == 270)
        {
            rightConnectorColour = color;
        }

        this.postInvalidate();
    }

    /**
     * The offsets are 270 for east, 90 for west, 0 for north and 180 for south. At angle 0 they
     * select the right, left, top and bottom marks respectively.
     */
    private void setEastCanvasPanelColor(int color) {
        setConnectorColour(color, 270);
    }

    private void setWestCanvasPanelColor(int color) {
        setConnectorColour(color, 90);
    }

    private void setNorthCanvasPanelColor(int color) {
        setConnectorColour(color, 0);
    }

    private void setSouthCanvasPanelColor(int color) {
        setConnectorColour(color, 180);
    }

    /**
     * Neighbours are dropped before the turn and restored afterwards through
     * addNeighbourCanvasPanel, which checks the geometry again against the new angle, so links
     * that no longer fit are not restored.
     */
    private void rotateContainerViewToNewAngle(float newAngle) {
        if (!isRotating) {
            isRotating = true;

            // [1] Copy all of the neighbours of this lightPanelView, we are going to clear all
            //     neighbours so that we can set new neighbours after rotation.
            ArrayList<ArCanvasPanel> neighbourCanvasPanelsArrayCopy = new ArrayList<>();
            neighbourCanvasPanelsArrayCopy.addAll(this.neighbourCanvasPanelsArray);

            // [2] Remove all neighbours
            removeAllNeighbourCanvasPanels();

            // [3] Calculate how we need to rotate the lightPanelView container.
            float originalAngleFromStart = angleInDegrees;

            // Two candidate turns are compared and the shorter one is used. From 270 to 0: A =
            // -270 and B = 360 - 270 = 90, so the view turns +90. From 0 to 270: A = 270 and B =
            // -90, so it turns -90.
            float rotateByA = newAngle - originalAngleFromStart;
            float rotateByB = (originalAngleFromStart == 0 ? newAngle - 360 : newAngle + 360) - originalAngleFromStart;

            float originalABSlope = Math.min(Math.abs(rotateByA), Math.abs(rotateByB));

            float finalRotateBy;

            if (originalABSlope == Math.abs(rotateByA)) {
                finalRotateBy = rotateByA;
            } else if (originalABSlope == Math.abs(rotateByB)) {
                finalRotateBy = rotateByB;
            } else {
                finalRotateBy = originalABSlope;
            }

            // The angle is stored before the animation so that the neighbour checks run in the end
            // action see the new orientation.
            angleInDegrees = (int) newAngle;

            // [4] If we have a valid listener, then start animating!

            if (listener != null) {
                // The animation, the re-adding of neighbours and the reset of isRotating all take
                // place only within this listener branch.
                listener.lightPanelStartedAnimating(this);

                // rotationBy is relative to the view's current rotation. The end action runs only
                // after the 200 ms turn, so neighbours are revalidated once the view is in its
                // final pose.
                this.animate().withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        // Add in the new neighbours of the lightPanelView
                        for (ArCanvasPanel neighbour : neighbourCanvasPanelsArrayCopy) {
                            addNeighbourCanvasPanel(neighbour);
                        }

                        isRotating = false;
                        listener.lightPanelFinishedAnimating(ArCanvasPanel.this);
                    }
                }).rotationBy(finalRotateBy).setDuration(200).start();
            }
        }
    }

    /**
     * With isAnimated true this simply delegates to the animated version. Otherwise it applies the
     * new angle at once and restores neighbours in the same call.
     */
    public void rotateContainerViewToNewAngle(float newAngle, boolean isAnimated) {
        if (isAnimated) {
            rotateContainerViewToNewAngle(newAngle);
            return;
        }
        if (!isRotating) {

            isRotating = true;

            // [1] Copy all of the neighbours of this lightPanelView, we are going to clear all
            //     neighbours so that we can set new neighbours after rotation.
            ArrayList<ArCanvasPanel> neighbourCanvasPanelsArrayCopy = new ArrayList<>(neighbourCanvasPanelsArray);

            // [2] Remove all neighbours
            removeAllNeighbourCanvasPanels();

            // [3] Calculate how we need to rotate the lightPanelView container.
            this.angleInDegrees = (int) newAngle;

            // [4] If we have a valid listener, then start animating!

            if (listener != null) {
                listener.lightPanelStartedAnimating(this);

                if (isAnimated) {
                    rotateContainerViewToNewAngle(newAngle);
                } else {
                    // Sets the absolute rotation instead of turning by a delta, so the view
                    // matches angleInDegrees exactly.
                    this.setRotation(this.angleInDegrees);


                    // Add in the new neighbours of the lightPanelView
                    for (ArCanvasPanel neighbour : neighbourCanvasPanelsArrayCopy) {
                        addNeighbourCanvasPanel(neighbour);
                    }

                    isRotating = false;
                    listener.lightPanelFinishedAnimating(this);
                }
            }
        }
    }


    /**
     * This panel's field is assigned before the neighbour's setter is called, because
     * setWestCanvasPanel only accepts the link if this panel already points back at it. Reversing
     * the two steps would leave the link one-sided.
     */
    public void validateAndSetEastCanvasPanel(ArCanvasPanel neighbour) {
        if (this.eastCanvasPanel == null && validateEastCanvasPanel(neighbour)) {
            this.eastCanvasPanel = neighbour;
            neighbour.setWestCanvasPanel(this);

            setEastCanvasPanelColor(Color.GREEN);
        }
    }

    /**
     * Assigns this west slot first, so the neighbour's setEastCanvasPanel check passes and
     * completes the pair.
     */
    public void validateAndSetWestCanvasPanel(ArCanvasPanel neighbour) {
        if (this.westCanvasPanel == null && validateWestCanvasPanel(neighbour)) {
            this.westCanvasPanel = neighbour;
            neighbour.setEastCanvasPanel(this);

            setWestCanvasPanelColor(Color.GREEN);
        }
    }

    /**
     * Assigns this north slot first, so the neighbour's setSouthCanvasPanel check passes and
     * completes the pair.
     */
    public void validateAndSetNorthCanvasPanel(ArCanvasPanel neighbour) {
        if (this.northCanvasPanel == null && validateNorthCanvasPanel(neighbour)) {
            this.northCanvasPanel = neighbour;
            neighbour.setSouthCanvasPanel(this);

            setNorthCanvasPanelColor(Color.GREEN);
        }
    }

    /**
     * Assigns this south slot first, so the neighbour's setNorthCanvasPanel check passes and
     * completes the pair.
     */
    public void validateAndSetSouthCanvasPanel(ArCanvasPanel neighbour) {
        if (this.southCanvasPanel == null && validateSouthCanvasPanel(neighbour)) {
            this.southCanvasPanel = neighbour;
            neighbour.setNorthCanvasPanel(this);

            setSouthCanvasPanelColor(Color.GREEN);
        }
    }



    /**
     * listener and canvasView are both dereferenced before the action is examined, so both must be
     * set before the panel can receive touches.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {


        if (handler == null) {
            handler = new Handler();
        }

        float aX = (float) ((event.getX() * Math.cos(Math.toRadians(-this.listener.lightPanelGetRotationAngle())))
                - (event.getY() * Math.sin(Math.toRadians(-this.listener.lightPanelGetRotationAngle()))));
        float aY = (float) ((event.getY() * Math.cos(Math.toRadians(-this.listener.lightPanelGetRotationAngle())))
                + (event.getX() * Math.sin(Math.toRadians(-this.listener.lightPanelGetRotationAngle()))));


        // Raw touch position rotated back by the canvas rotation
        float rX = event.getRawX() * (float) Math.cos(Math.toRadians(-this.listener.lightPanelGetRotationAngle()))
                - event.getRawY() * (float) Math.sin(Math.toRadians(-this.listener.lightPanelGetRotationAngle()));
        float rY = event.getRawY() * (float) Math.cos(Math.toRadians(-this.listener.lightPanelGetRotationAngle()))
                + event.getRawX() * (float) Math.sin(Math.toRadians(-this.listener.lightPanelGetRotationAngle()));

        // Converts the rotated raw point to canvas units and adds the grip offset. With scale 2,
        // getX 300 and rX 800 on ACTION_DOWN, dX is 300 - 400 = -100. A move to rX 900 then gives
        // 450 - 100 = 350, so a 100-pixel finger move shifts the panel by 50. This point is
        // computed before the switch and is not used on ACTION_DOWN.
        Point eventPoint = new Point(
                (int)(rX * (1.0f / canvasView.getScaleFactor()) + dX),
                (int)(rY * (1.0f / canvasView.getScaleFactor()) + dY));

        // Capture the event
        switch (event.getActionMasked()) {
            // Each gesture resets the flags and restarts the long-press timer. Returning true
            // keeps the following move and up events coming to this view.
            case MotionEvent.ACTION_DOWN:
                longPress = false;
                hasMoved = false;
                // Start the long press!
                handler.postDelayed(mLongPressed, 300);

                // Records the gap between the top-left and the touch in canvas units, so
                // eventPoint equals the current top-left at the start of the drag.
                dX = this.getX() - (1.0f / canvasView.getScaleFactor()) * rX;
                dY = this.getY() - (1.0f / canvasView.getScaleFactor()) * rY;

                return true;

            // Moves before the long press fires are ignored. The first move after it starts a drag
            // and later moves update it; hasMoved stays false until the first reported drag.
            case MotionEvent.ACTION_MOVE:
                if (listener != null && longPress) {

                    if (!hasMoved) {
                        listener.lightPanelStartedMoving(ArCanvasPanel.this, eventPoint);
                    } else {
                        listener.lightPanelMoved(ArCanvasPanel.this, eventPoint);
                    }
                    hasMoved = true;
                    // Removing the callback stops a pending long-press runnable from firing again
                    // during an active drag.
                    handler.removeCallbacks(mLongPressed);

                }

                return true;

            // A lift with neither a long press nor a drag counts as a tap and selects the panel
            // with key feedback. A long press followed by a drag reports a release. A long press
            // without any drag reports nothing.
            case MotionEvent.ACTION_UP:
                if (!hasMoved && !longPress) {
                    if (listener != null) {
                        performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                        listener.lightPanelSelected(ArCanvasPanel.this, eventPoint);
                    }
                }

                if (hasMoved && longPress) {
                    if (listener != null) {
                        listener.lightPanelReleased(ArCanvasPanel.this);
                    }
                }

                hasMoved = false;
                longPress = false;
                // Kill OFF A LONG PRESS!
                handler.removeCallbacks(mLongPressed);

                // The flags are reset and the timer cancelled on every lift, so a delayed runnable
                // cannot mark the next gesture as a long press.
                return false;
        }

        return false;
    }
}
