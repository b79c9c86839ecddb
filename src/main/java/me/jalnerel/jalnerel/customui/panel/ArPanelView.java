package me.jalnerel.jalnerel.customui.panel;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Size;
import android.view.MotionEvent;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.stream.Collectors;

import me.jalnerel.jalnerel.JalnerelLog;
import me.jalnerel.jalnerel.customui.RotationGestureDetector;
import me.jalnerel.jalnerel.models.EntirePanelsCoordinates;

/**
 * A View for rendering panels which can be added, removed, rotated and laid out.
 */
public abstract class ArPanelView extends ConstraintLayout {

    private static final String TAG =  "ARPanelView" ;

    protected ZoomableCreatorLayout zoomableCreatorLayout;
    protected ZoomableCreatorLayoutInner rotationView;
    protected Size size = new Size(0, 0);
    protected ArPanel selectedArPanel;

    protected float rotationAngle;

    protected Handler handler;

    private RotationGestureDetector rotationGestureDetector;

    public float getRotationAngle() { return rotationAngle; }

    public void setRotationAngle(float rotationAngle) {
        JalnerelLog.d(TAG, "Set rotation: " + rotationAngle);
        this.rotationAngle = rotationAngle;
        this.rotationView.setRotation(rotationAngle);
        invalidate();
    }

    protected boolean isEditing;
    protected boolean isAdding;

    protected ArrayList<ArPanel> panelList = new ArrayList<>();
    protected String layoutString;

    protected static float lightPanelSideLength;

    /**
     * The listener is held weakly so this view never keeps it alive. Every use calls get() and
     * checks for null before calling out.
     */
    protected WeakReference<LightViewListener> listener;


    public LightViewListener getListener() {
        return listener.get();
    }

    public void setListener(LightViewListener listener) {
        this.listener = new WeakReference<>(listener);
    }
    public void clearListener() { this.listener.clear(); }

    public ArPanelView(Context context) {
        super(context);

        initialize();
    }

    public ArPanelView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initialize();
    }

    public ArPanelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initialize();
    }

    private void initialize() {
        this.rotationGestureDetector = new RotationGestureDetector(new RotationListener());

        // Bound to the main looper, so anything posted through it runs on the UI thread.
        handler = new Handler(Looper.getMainLooper());
    }


    /**
     * Returns the number of panels of a certain type
     * @param panelType the type of panel to search for
     * @return number of panels of that type which are in the view
     */
    public int numberOfPanels(ArPanel.PanelType panelType) {
        // Panel types are compared with equals. The result is 0 when the list is empty.
        return (int) panelList.stream().filter(ap -> ap.getPanelType().equals(panelType)).count();
    }

    /**
     * Get the number of ArPanels in this View
     * @return number of ArPanels in this View
     */
    public int numberOfPanels() { return panelList.size(); }

    /**
     * The check is strictly below the limit. With a limit of 10, a tenth panel can still be added
     * but an eleventh cannot.
     */
    public boolean canAddPanels() { return panelList.size() < getPanelSizeLimit(); }

    /**
     * Implementing classes specifies what their panel size limit is
     * @return the limit on the number of panels the view can have
     */
    public abstract int getPanelSizeLimit();

    /**
     * How many of each panel are contained within the view
     * @return A HashMap of each panel type with the number of occurrences in this View
     */
    public HashMap<ArPanel.PanelType, Integer> getNumberOfEachPanel() {
        // Types with no panels are left out of the map rather than mapped to 0. Two panels of type
        // A and one of B give {A=2, B=1}.
        return new HashMap<>(panelList.stream().collect(Collectors.groupingBy(ArPanel::getPanelType, Collectors.summingInt(p -> 1))));
    }

    public Size getSize() {
        return size;
    }


    public String getLayoutString() { return layoutString; }

    public void setLayoutString(String layoutString) { this.layoutString = layoutString; }

    public float getScaleFactor() { return this.zoomableCreatorLayout.getScaleFactor(); }

    public boolean isAdding() {
        return this.isAdding;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Claiming every event keeps the rest of a gesture coming to this view once ACTION_DOWN
        // reaches it.
        return true;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The rotation detector sees every event first, whether or not a child consumes it later.
        rotationGestureDetector.onTouchEvent(ev);

        // see if our panels go outside our view
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_UP:
                // This runs only when the last finger lifts, so the border check happens once per
                // gesture rather than on every move.
                checkPanelsAgainstDeviceBorders();
                break;
        }

        return super.dispatchTouchEvent(ev);
    }

    private boolean isRotating = false;

    public boolean isRotating() {
        return isRotating;
    }

    private class RotationListener implements RotationGestureDetector.OnRotationGestureListener {

        @Override
        public void onRotation(RotationGestureDetector rotationDetector, float angle) {
            // The detector's angle is subtracted from the current angle. At 30 with a reported 10,
            // the new angle is 20.
            float setAngle = rotationAngle - angle;

            setRotationAngle(setAngle);

        }

        @Override
        public void onRotationStarted(RotationGestureDetector rotationDetector) {
            isRotating = true;
        }


        @Override
        public void onRotationFinished(RotationGestureDetector rotationGestureDetector) {
            // isRotating stays true for 100 ms after the gesture finishes, so checks made just
            // after the fingers lift still report a rotation.
            getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    isRotating = false;
                }
            }, 100);
        }
    }


    private void checkPanelsAgainstDeviceBorders() {
            // read the current transformation of the zoomable layout
            float[] mInverseMatrixWorkingArray = new float[9];
            // getMatrix is overridden there to return the pan and zoom matrix, not the view's own
            // transform.
            zoomableCreatorLayout.getMatrix().getValues(mInverseMatrixWorkingArray);
            // approximate centre point of the layout in screen coordinates
            float centreOfLayoutX = ((getMinMaxCoordinatesOfPanels().getMaximumX() / 2) * mInverseMatrixWorkingArray[android.graphics.Matrix.MSCALE_X]) + mInverseMatrixWorkingArray[android.graphics.Matrix.MTRANS_X];
            float centreOfLayoutY = ((getMinMaxCoordinatesOfPanels().getMaximumY() / 2) * mInverseMatrixWorkingArray[android.graphics.Matrix.MSCALE_X]) + mInverseMatrixWorkingArray[android.graphics.Matrix.MTRANS_Y];
            // If that centre lies outside this view, the frame is rebuilt and the layout is moved
            // back to the middle.
            if (centreOfLayoutX < 0 || centreOfLayoutX >= this.getWidth() || centreOfLayoutY < 0 || centreOfLayoutY >= this.getHeight()) {
                updateRotationViewFrame(true);

            }

    }

    /**
     * Returns a minimum and maximum point for both the x and y axes, using the centre point (x,y) of panels as a reference
     * @return the minimum and maximum centre coordinates of the panels
     */
    private EntirePanelsCoordinates getMinMaxCoordinatesOfPanels() {
        // With no panels the bounds are all zero, so the frame is sized from the side length
        // alone.
        if (this.panelList == null || this.panelList.isEmpty()) {
            return new EntirePanelsCoordinates(0,0,0,0);
        }
        // The bounds start at the extremes so the first panel sets every one of them.
        // -Float.MAX_VALUE is used because Float.MIN_VALUE is the smallest positive float, not the
        // most negative.
        float maximumX = -Float.MAX_VALUE;
        float minimumX = Float.MAX_VALUE;
        float maximumY = -Float.MAX_VALUE;
        float minimumY = Float.MAX_VALUE;
        for (ArPanel panel : this.panelList) {
            // left of panel plus half of side length, gives centre point on X axis.
            float xIntersect = panel.getX() + this.lightPanelSideLength / 2;
            float yIntersect = panel.getY() + this.lightPanelSideLength / 2;
            if (xIntersect > maximumX) {
                maximumX = xIntersect;
            }
            if (xIntersect < minimumX) {
                minimumX = xIntersect;
            }
            if (yIntersect > maximumY) {
                maximumY = yIntersect;
            }
            if (yIntersect < minimumY) {
                minimumY = yIntersect;
            }
        }

        return new EntirePanelsCoordinates(minimumX, maximumX, minimumY, maximumY);
    }


    /**
     * Removes all Panels from this View
     */
    public void clear() {
        // remove all views from our parent, not ourselves
        for (ArPanel panel : this.panelList) {
            // detach
            panel.detachLightPanel();
            panel.hide();
            // A panel without a parent is still detached and hidden, and the list is emptied below
            // either way.
            if (panel.getParent() != null) {
                ((ViewGroup)panel.getParent()).removeView(panel);
            }

        }
        setSelectedArPanel(null);
        this.layoutString = null;
        this.panelList.clear();
        // The frame is rebuilt from the now empty list and the listener is asked to recentre.
        setRotationViewFrameAndRecenter();
    }

    public void removePanel(ArPanel.PanelType panelType) {
        // An empty list still goes through clear(), which resets layoutString and the frame.
        if (this.panelList.isEmpty()) {
            clear();
            return;
        }
        // Only the first panel of that type, in list order, is removed per call.
        ArPanel panelToRemove = this.panelList.stream()
                .filter(panel -> panel.getPanelType().equals(panelType))
                .findFirst()
                .orElse(null);

        if (panelToRemove == null) return;

        removePanel(panelToRemove);
    }

    private void removePanel(ArPanel arPanel) {
        if (this.panelList.size() > 0) {
            arPanel.detachLightPanel();
            arPanel.hide();
            if (arPanel.getParent() != null) {
                ((ViewGroup) arPanel.getParent()).removeView(arPanel);
                // The panel leaves panelList only when it had a parent view. Otherwise it stays
                // listed after being detached and hidden.
                this.panelList.remove(arPanel);
            }
            if (this.panelList.size() > 0) {
                // Loop through panel list to see if its invalidated
                validateLayoutAndNotifyDelegate();
            } else {
                this.selectedArPanel = null;
            }
            // Select the first panel if we have one.
            if (this.panelList.size() > 0) {

                // After a removal that leaves panels, the first one in the list becomes selected.
                this.setSelectedArPanel(this.panelList.get(0));
            }
            setRotationViewFrameAndRecenter();
        }
    }

    public void removeSelectedPanel() {
        if (this.panelList.size() > 0) {
            // With nothing selected, a randomly chosen panel is removed.
            ArPanel arPanel = selectedArPanel != null ? selectedArPanel : this.panelList.get(new Random().nextInt(this.panelList.size()));
            arPanel.detachLightPanel();
            arPanel.hide();

            if (arPanel.getParent() != null) {
                ((ViewGroup) arPanel.getParent()).removeView(arPanel);
                this.panelList.remove(arPanel);
            }

            if (this.panelList.size() > 0) {
                // Loop through panel list to see if its invalidated
                validateLayoutAndNotifyDelegate();

                // Select the first panel if we have one.
                selectPanelAfterRemoval();

            } else {
                this.selectedArPanel = null;
            }
            setRotationViewFrameAndRecenter();
        }
    }

    /**
     * This hook runs after a removal that leaves panels. By default it selects the first panel.
     */
    protected void selectPanelAfterRemoval() {
        this.setSelectedArPanel(this.panelList.get(0));
    }

    /**
     * Resizes the frame without moving the layout, then notifies lightViewFrameChanged.
     */
    public void setRotationViewFrame() {
        updateRotationViewFrame(false);
        if (listener.get() != null){
            listener.get().lightViewFrameChanged();
        }
    }
    /**
     * Resizes the frame, moves the layout to the middle of this view, then notifies
     * lightViewRecentreOnFrameChanged.
     */
    public void setRotationViewFrameAndRecenter() {
        updateRotationViewFrame(true);
        if (listener != null && listener.get() != null){
            listener.get().lightViewRecentreOnFrameChanged();
        }
    }

    public void updateRotationViewFrame(Boolean repositionLayout) {

        // The deltas shift the panels so the smallest panel centre lands one side length from the
        // frame edge. A side of 50 and a smallest centre of 120 give -70. Once the panels are
        // shifted, a second call gets a delta of 0, so repeated calls leave them in place.
        float deltaX = this.lightPanelSideLength - getMinMaxCoordinatesOfPanels().getMinimumX();
        float deltaY = this.lightPanelSideLength - getMinMaxCoordinatesOfPanels().getMinimumY();

        // The width works out to the span of centres plus two side lengths. A side of 50 with
        // centres from 120 to 320 gives 50 + 320 - 70 = 300.
        float rotationWidth = this.lightPanelSideLength + getMinMaxCoordinatesOfPanels().getMaximumX() + deltaX; //lightPanelSideLength is to add a single side of a light to the size. Otherwise the rotation cuts off the light drawable
        float rotationHeight = this.lightPanelSideLength + getMinMaxCoordinatesOfPanels().getMaximumY() + deltaY; //getMaximumY is the largest centre of a light.

        // The diagonal is used as a square size that holds the layout at any rotation. A 300 by
        // 400 frame gives 500 by 500.
        float hypotenuse =  (float) Math.sqrt((rotationWidth * rotationWidth) + (rotationHeight * rotationHeight));
        this.size = new Size((int) hypotenuse, (int) hypotenuse);

        if (this.rotationView != null) {
            if (repositionLayout) {
                // Places the unscaled frame so its middle sits on the middle of this view. A view
                // 1000 wide with a frame of 300 gives an origin of 350.
                int originPointX = (int) ((this.getWidth() / 2.0f) - (rotationWidth / 2.0f));
                int originPointY = (int) ((this.getHeight() / 2.0f) - (rotationHeight / 2.0f));
                this.zoomableCreatorLayout.setOrigin(originPointX, originPointY);
            }
            this.rotationView.setX(0);
            this.rotationView.setY(0);

            this.rotationView.setLayoutParams(new ConstraintLayout.LayoutParams((int) rotationWidth, (int) rotationHeight));

            // Clipping is off on both layers so panels drawn past the frame, as happens while
            // rotated, stay visible.
            this.zoomableCreatorLayout.setClipChildren(false);
            this.rotationView.setClipChildren(false);

            this.rotationView.requestLayout();
        }

        // Offset our panels, to make sure they still display inside the container
        for (ArPanel panel : panelList) {
            panel.setX(panel.getX() + deltaX);
            panel.setY(panel.getY() + deltaY);
        }

    }

    public void setZoomScale(float newValue) {
        this.zoomableCreatorLayout.setScaleFactor(newValue);
        // The recentre runs after a short delay and is skipped while the user is moving the
        // layout.
        this.zoomableCreatorLayout.recenter();
    }

    /**
     * A valid ArPanel layout is one in which all the Panels are connected to each other
     * @return true if the view is valid
     */
    public boolean isLayoutValid() {
        // An empty view is never valid.
        boolean isLayoutValid = false;

        if (this.panelList.size() > 0) {
            // Set connected
            for (ArPanel panel : this.panelList) {
                // Flags are cleared first so marks left by an earlier check cannot make a panel
                // look connected.
                panel.setConnected(false);
            }
            // Marking starts from the first panel. The layout is valid only if every panel ends up
            // flagged.
            this.panelList.get(0).markConnectedPanels();

            isLayoutValid = true;

            for (ArPanel panel : this.panelList) {
                if (!panel.isConnected()) {
                    isLayoutValid = false;
                    Log.d("layoutstring", "layout isnt valid on:"+panel);
                    break;
                }
            }
        }
        return isLayoutValid;
    }

    public void validateLayoutAndNotifyDelegate() {
        // Exactly one of the two callbacks fires, and only while the listener is still alive.
        if (isLayoutValid()) {
            if (this.listener != null && this.listener.get() != null){
                this.listener.get().lightViewLayoutIsValid();
            }
        } else {
            if (this.listener != null && this.listener.get() != null){
                this.listener.get().lightViewLayoutIsInvalid();
            }
        }
    }

    public void addNumberOfPanels(int numPanels, ArPanel.PanelType panelType) {

        JalnerelLog.d(TAG, "Adding " + numPanels + " panels");

    }

    public void rotateLayoutByRadians(float radians) {
        this.rotationAngle = (float) Math.toDegrees(radians);
        this.rotationView.setRotation(this.rotationAngle);
        this.rotationView.setX(this.size.getWidth() / 2.0f);
        this.rotationView.setY(this.size.getHeight() / 2.0f);

    }

    /**
     * Passing null clears the old panel's selected flag and the selection itself.
     */
    public void setSelectedArPanel(ArPanel arPanel) {
        if (this.selectedArPanel != null) {
            selectedArPanel.setPanelSelected(false);
        }

        this.selectedArPanel = arPanel;
        if (arPanel != null) {
            arPanel.setPanelSelected(true);
        }

        if (this.rotationView != null){
            // Draws the selected panel above its siblings.
            this.rotationView.bringChildToFront(this.selectedArPanel);
        }
    }



    public void generateRandomLayoutWithNumberOfPanels(int numberOfPanels) {
        // Existing panels are removed before the new ones are added.
        clear();
        addNumberOfPanels(numberOfPanels, ArPanel.PanelType.Generic.INSTANCE);
    }


    public interface LightViewListener {
        void lightViewLayoutIsValid();
        void lightViewLayoutIsInvalid();
        void lightViewFrameChanged();
        void lightViewRecentreOnFrameChanged();
    }
}
