/*
 * Shows one triangular light panel that the user can tap, drag and join to other panels on a
 * canvas. Each panel stacks a border image, a tinted panel image and a transparent button of the
 * same size, and only the button receives touches. A press inside the triangle arms a 300 ms
 * long-press timer. Dragging after the long press detaches the panel and moves it, and letting go
 * hands it to the listener so it can be snapped. A plain tap rotates a panel that has no
 * neighbours by 60 degrees. Neighbour links are stored on both panels and mirrored in the sideOpen
 * flags and the openSides count.
 */
package me.jalnerel.jalnerel.customui.panel;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import me.jalnerel.jalnerel.Helpers;
import me.jalnerel.jalnerel.JalnerelLog;
import me.jalnerel.jalnerel.R;
import me.jalnerel.jalnerel.models.Aurora;

public class ArLightPanel extends ArPanel implements View.OnTouchListener {
    private static final String TAG = "ARLightPanel";

    /**
     * Delay per panel id, in milliseconds, so panels vanish one after another: panel 4 starts
     * hiding 40 ms after the hide call.
     */
    public static long HIDE_DELAY = 10;
    public static long HIDE_DURATION = 50;
    public static long SHOW_DURATION = 50;

    private ArLightPanelView arLightPanelView;

    /**
     * Offset from the panel's position to the scaled, unrotated raw touch point at ACTION_DOWN, so
     * a drag keeps the finger on the same spot of the panel.
     */
    float dX;
    float dY;

    private ImageView borderImageView;
    private ImageView imageView;
    private Button button;
    private AuroraPanelListener listener;

    /**
     * Set by mLongPressed 300 ms after a press, and only if the panel has not moved; dragging is
     * allowed only while this is true.
     */
    private boolean longPress = false;
    /**
     * False while a rotation animation runs, so rotatePanelBy and a tap cannot stack another
     * rotation on top of it.
     */
    private boolean rotateFinished = true;

    private Handler handler = new Handler();

    private Aurora aurora;

    private float rotationAngle = .0f;
    /**
     * Whole degrees; the parity of orientation/60 decides which way the triangle points in
     * getLeftSide, getRightSide, getTopSide and the snapping code.
     */
    private int orientation = 0;

    private int panelId = -1;
    /**
     * 75 dp is half the panel width, and 75·tan30 ≈ 43.3 dp; multiplied by cos30 this gives ≈ 37.5
     * dp across and by sin30 ≈ 21.65 dp up or down, the offsets from the centre to the side
     * points.
     */
    private double internalDistanceX = Helpers.INSTANCE.dpToPxDecimal(75 * Math.tan(Math.toRadians(30.0)) * Math.cos(Math.toRadians(30)));
    private double internalDistanceY = Helpers.INSTANCE.dpToPxDecimal(75 * Math.tan(Math.toRadians(30.0)) * Math.sin(Math.toRadians(30)));
    /**
     * Count of free sides; the value 3 marks a loose panel, the only state in which a
     * set*Neighbour call also moves the panel.
     */
    private int openSides = 3;
    /**
     * Index 0 is left, 1 is right, 2 is top, matching the side getters and setters.
     */
    private boolean[] sideOpen = {true, true, true};
    /**
     * While true, the next setLocation also plays the show animation and then clears this flag.
     */
    private boolean isNew = true;

    private boolean hasMoved;

    private ArLightPanel leftNeighbour = null;
    private ArLightPanel rightNeighbour = null;
    private ArLightPanel topNeighbour = null;

    public ArLightPanel(Context context) {
        super(context);
    }

    public ArLightPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ArLightPanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Only this constructor calls initialize and setAurora; the other constructors create no child
     * views and no model.
     */
    public ArLightPanel(Context context, Aurora aurora) {
        super(context);

        initialize();
        setAurora(aurora);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public PanelType getPanelType() {
        return PanelType.Generic.INSTANCE;
    }

    public boolean isLongPress() {return longPress;}

    public AuroraPanelListener getListener() {
        return listener;
    }

    public void setListener(AuroraPanelListener listener) {
        this.listener = listener;
    }

    public void setArLightPanelView(ArLightPanelView arLightPanelView) {
        this.arLightPanelView = arLightPanelView;
    }

    /**
     * Positioning waits for a layout pass because getWidth and getHeight are still 0 before it.
     * Example: a centre of (100, 200) dp at density 2 with a 300 px view gives X = 200 − 150 = 50
     * and Y = 400 − 150 = 250.
     */
    public void setAurora(final Aurora aurora) {
        this.aurora = aurora;

        final ViewTreeObserver viewTreeObserver = getViewTreeObserver();
        if (viewTreeObserver.isAlive()) {
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Removed on the first callback, so the model position is applied once and
                    // later layouts do not move the panel back.
                    getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    setX(Helpers.INSTANCE.dpToPxDecimal(
                            (float)aurora.getCentre().x) - getWidth()/2f);
                    setY(Helpers.INSTANCE.dpToPxDecimal(
                            (float)aurora.getCentre().y) - getHeight()/2f);

                    JalnerelLog.d(TAG, "Added panel: " + getX() + ", " + getY());

                    rotateDrawables();

                    invalidate();
                }
            });
        }
    }

    private void initialize() {
        // The panel is a 150 dp square, and the button below has the same size, centred, so it
        // covers the whole panel.
        setLayoutParams(new RelativeLayout.LayoutParams(Helpers.INSTANCE.dpToPx(150f), Helpers.INSTANCE.dpToPx(150f)));
        borderImageView = new ImageView(getContext());
        ViewGroup.LayoutParams borderParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        borderImageView.setLayoutParams(borderParams);
        borderImageView.setImageResource(R.drawable.ic_aurora_border);
        addView(borderImageView);


        imageView = new ImageView(getContext());
        ViewGroup.LayoutParams imageViewParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        imageView.setLayoutParams(imageViewParams);
        imageView.setColorFilter(ContextCompat.getColor(getContext(), R.color.panelColor));
        imageView.setImageResource(R.drawable.ic_aurora_panel);

        addView(imageView);

        button = new Button(getContext());
        // Touches are handled through the OnTouchListener set below instead of click events.
        button.setClickable(false);

        RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(Helpers.INSTANCE.dpToPx(150f), Helpers.INSTANCE.dpToPx(150f));
        buttonParams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
        button.setLayoutParams(buttonParams);
        button.setOnTouchListener(this);
        button.setBackground(null);
        addView(button);
    }

    @Override
    public void hide() {
        JalnerelLog.d(TAG, "Hiding panel");

        setScaleX(1f);
        setScaleY(1f);
        animate()
                .scaleX(0f)
                .scaleY(0f)
                .setDuration(HIDE_DURATION)
                .setStartDelay(HIDE_DELAY * panelId)
                .start();
    }

    @Override
    public void show() {
        JalnerelLog.d(TAG, "Showing panel");

        setScaleX(0f);
        setScaleY(0f);
        animate()
                .scaleX(1f)
                .scaleY(1f)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        if(listener != null) {
                            listener.onPanelAdded();
                        }
                    }
                })
                .setDuration(SHOW_DURATION)
                .start();
    }

    /**
     * Orientation is taken modulo 120, and 60 means the triangle is flipped. Example: 180 → 60
     * flips it, 240 → 0 keeps it upright, and −60 → 60 flips it. The model's orientation is read
     * here, not the orientation field.
     */
    private void rotateDrawables() {
        double a = Math.abs((int)aurora.getOrientation()) % 120;
        boolean isUpsideDown = (a == 60);

        imageView.setRotation(isUpsideDown ? 180f : 0f);
        borderImageView.setRotation(isUpsideDown ? 180f : 0f);
        invalidate();
    }

    public void setIsNew(boolean isNew) {
        this.isNew = isNew;
    }

    public void setPanelId(int panelId) {
        this.panelId = panelId;
    }

    public int getPanelId() {
        return panelId;
    }

    /**
     * The button's rectangle in parent coordinates, centred within the 150 dp square whose
     * top-left corner is at getX and getY.
     */
    private Rect frame() {
        int frameX = (int)getX() + Helpers.INSTANCE.dpToPx(150f)/2 - button.getWidth()/2;
        int frameY = (int)getY() + Helpers.INSTANCE.dpToPx(150f)/2 - button.getHeight()/2;
        int frameWidth = button.getWidth();
        int frameHeight = button.getHeight();
        return new Rect(frameX, frameY, frameX + frameWidth, frameY + frameHeight);
    }

    /**
     * The event must already be in the parent's coordinates for this to match frame().
     */
    public boolean contains(MotionEvent e) {
        return frame().contains((int) e.getX(), (int) e.getY());
    }

    /**
     * Uses a fixed 75 dp half size, so the result is right even before layout has set the view
     * size.
     */
    public Point getCentre() {
        return new Point((int)(getX() + Helpers.INSTANCE.dpToPxDecimal(75f)),
                (int)(getY() + Helpers.INSTANCE.dpToPxDecimal(75f)));
    }

    /**
     * Uses the real laid-out size, so it needs a completed layout; setCentre below is its inverse.
     */
    public Point getCentreToSave() {
        return new Point((int)(getX() + getWidth()/2f),
                (int)(getY() + getHeight()/2f));
    }

    public void setCentre(Point centre) {
        setX(centre.x - getWidth()/2f);
        setY(centre.y - getHeight()/2f);
    }

    /**
     * An even orientation/60 puts the point above and to the left of the centre, an odd one below
     * and to the left. Integer division matters here: 90 → 1 is odd, and −60 → −1, whose %2 is −1,
     * also takes the odd branch.
     */
    public Point getLeftSide() {
        if((orientation/60) % 2 == 0) {
            return new Point((int)(getCentre().x - internalDistanceX), (int)(getCentre().y - internalDistanceY));
        } else {
            return new Point((int)(getCentre().x - internalDistanceX), (int)(getCentre().y + internalDistanceY));
        }
    }

    public Point getRightSide() {
        if((orientation/60) % 2 == 0) {
            return new Point((int)(getCentre().x + internalDistanceX), (int)(getCentre().y - internalDistanceY));
        } else {
            return new Point((int)(getCentre().x + internalDistanceX), (int)(getCentre().y + internalDistanceY));
        }
    }

    /**
     * The point sits 43.3 dp below the centre for an even orientation/60 and the same distance
     * above it for an odd one.
     */
    public Point getTopSide() {
        double distance = 75 * Math.tan(Math.toRadians(30.0));
        if((orientation/60) % 2 == 0) {
            return new Point(getCentre().x, getCentre().y + Helpers.INSTANCE.dpToPx(distance));
        } else {
            return new Point(getCentre().x, getCentre().y - Helpers.INSTANCE.dpToPx(distance));
        }
    }

    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(float orientation) {
        this.orientation = (int)orientation;
    }

    public void setLeftSideOpen(boolean state) {
        sideOpen[0] = state;
    }

    public void setRightSideOpen(boolean state) {
        sideOpen[1] = state;
    }

    public void setTopSideOpen(boolean state) {
        sideOpen[2] = state;
    }

    public boolean getLeftSideOpen() {
        return sideOpen[0];
    }

    public boolean getRightSideOpen() {
        return sideOpen[1];
    }

    public boolean getTopSideOpen() {
        return sideOpen[2];
    }

    /**
     * Recounts openSides from the flags after they were changed one by one.
     */
    public void updateOpenSides() {
        openSides = 0;

        if(sideOpen[0]) {
            openSides++;
        }
        if(sideOpen[1]) {
            openSides++;
        }
        if(sideOpen[2]) {
            openSides++;
        }
    }

    public int getOpenSides() {
        return openSides;
    }

    /**
     * Only a loose panel is moved: it goes 75 dp to the right of the given panel, and 43.3 dp
     * lower for an even orientation/60 or higher for an odd one. The links are then set on both
     * panels. Only this panel's openSides is decremented; the other panel's count matches its
     * flags only after updateOpenSides.
     */
    public void setLeftNeighbour(ArLightPanel panel) {
        JalnerelLog.d(TAG, "Snapping panel to near panel - Left");

        if(openSides == 3) {
            double distance = 75 * Math.tan(Math.toRadians(30.0));
            if(((getOrientation() / 60) % 2) == 0) {
                setLocation(panel.getX() + Helpers.INSTANCE.dpToPxDecimal(75f),
                        (float) (panel.getY() + Helpers.INSTANCE.dpToPxDecimal(distance)));
            } else {
                setLocation(panel.getX() + Helpers.INSTANCE.dpToPxDecimal(75f),
                        (float) (panel.getY() - Helpers.INSTANCE.dpToPxDecimal(distance)));
            }
        }

        openSides--;
        leftNeighbour = panel;
        setLeftSideOpen(false);
        panel.rightNeighbour = this;
        panel.setRightSideOpen(false);
    }

    /**
     * Mirror of setLeftNeighbour: a loose panel is placed 75 dp to the left of the given panel
     * with the same vertical shift, and the links are set on both sides.
     */
    public void setRightNeighbour(ArLightPanel panel) {
        JalnerelLog.d(TAG, "Snapping panel to near panel - Right");

        if(openSides == 3) {
            double distance = 75 * Math.tan(Math.toRadians(30.0));
            if(((getOrientation() / 60) % 2) == 0) {
                setLocation(panel.getX() - Helpers.INSTANCE.dpToPxDecimal(75f),
                        (float) (panel.getY() + Helpers.INSTANCE.dpToPxDecimal(distance)));
            } else {
                setLocation(panel.getX() - Helpers.INSTANCE.dpToPxDecimal(75f),
                        (float) (panel.getY() - Helpers.INSTANCE.dpToPxDecimal(distance)));
            }
        }

        openSides--;
        rightNeighbour = panel;
        setRightSideOpen(false);
        panel.leftNeighbour = this;
        panel.setLeftSideOpen(false);
    }

    /**
     * A loose panel keeps the given panel's X and is shifted by 150·tan30 ≈ 86.6 dp, up for an
     * even orientation/60 and down for an odd one. Top sides link to each other, so both panels
     * store the other as topNeighbour.
     */
    public void setTopNeighbour(ArLightPanel panel) {
        JalnerelLog.d(TAG, "Snapping panel to near panel - Top");

        if(openSides == 3) {
            double distance = 150 * Math.tan(Math.toRadians(30.0));
            if(((getOrientation() / 60) % 2) == 0) {
                setLocation(panel.getX(), (panel.getY() - (float) Helpers.INSTANCE.dpToPxDecimal(distance)));
            } else {
                setLocation(panel.getX(), (panel.getY() + (float) Helpers.INSTANCE.dpToPxDecimal(distance)));
            }
        }

        openSides--;
        topNeighbour = panel;
        setTopSideOpen(false);
        panel.topNeighbour = this;
        panel.setTopSideOpen(false);
    }

    /**
     * Walks the neighbour graph depth-first. A neighbour is only entered while it is not yet
     * connected, which keeps the walk over the two-way links from looping once panels are marked.
     */
    @Override
    public void markConnectedPanels() {
        super.markConnectedPanels();
        if (topNeighbour != null && !topNeighbour.isConnected()) {
            topNeighbour.markConnectedPanels();
        }
        if (leftNeighbour != null && !leftNeighbour.isConnected()) {
            leftNeighbour.markConnectedPanels();
        }
        if (rightNeighbour != null && !rightNeighbour.isConnected()) {
            rightNeighbour.markConnectedPanels();
        }
    }

    /**
     * Clears the link on each neighbour, reopens the side facing this panel and raises its count,
     * then resets this panel to three open sides with no neighbours.
     */
    public void detachPanel() {
        if(leftNeighbour != null) {
            leftNeighbour.rightNeighbour = null;
            leftNeighbour.setRightSideOpen(true);
            leftNeighbour.openSides++;
        }

        if(rightNeighbour != null) {
            rightNeighbour.leftNeighbour = null;
            rightNeighbour.setLeftSideOpen(true);
            rightNeighbour.openSides++;
        }

        if(topNeighbour != null) {
            topNeighbour.topNeighbour = null;
            topNeighbour.setTopSideOpen(true);
            topNeighbour.openSides++;
        }

        leftNeighbour = null;
        rightNeighbour = null;
        topNeighbour = null;
        sideOpen = new boolean[] {true, true, true};
        openSides = 3;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        JalnerelLog.d(TAG, "Got touch:" + event.getX() + ", " + event.getY() + ", " + listener.getRotationAngle());

        // The coordinates are rotated by minus the canvas angle, so finger movement is measured in
        // the canvas's own frame and a drag follows the finger on a rotated canvas.
        float sx = event.getX() * (float)Math.cos(Math.toRadians(-listener.getRotationAngle())) - event.getY() * (float)Math.sin(Math.toRadians(-listener.getRotationAngle()));
        float sy = event.getY() * (float)Math.cos(Math.toRadians(-listener.getRotationAngle())) - event.getX() * (float)Math.sin(Math.toRadians(-listener.getRotationAngle()));
        // Raw screen coordinates rotated back by the view's current rotation angle
        float sxr = event.getRawX() * (float)Math.cos(Math.toRadians(-listener.getRotationAngle())) - event.getRawY() * (float)Math.sin(Math.toRadians(-listener.getRotationAngle()));
        float syr = event.getRawY() * (float)Math.cos(Math.toRadians(-listener.getRotationAngle())) + event.getRawX() * (float)Math.sin(Math.toRadians(-listener.getRotationAngle()));

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The hit test uses the event's local coordinates and the model orientation.
                // Returning false for a touch in the transparent corners of the square lets that
                // touch pass to the views beneath.
                double a = Math.abs((int)aurora.getOrientation()) % 120;
                if(!isTouchInTriangle(event, v, a == 60)) {
                    return false;
                }

                longPress = false;
                hasMoved = false;
                // The long press fires 300 ms later unless UP, CANCEL or a completed move removes
                // it first.
                handler.postDelayed(mLongPressed, 300);
                // Example: getX 100, scale factor 2, sxr 400 gives dX = 100 − 200 = −100. A later
                // sxr of 440 gives x = 220 − 100 = 120, so the panel moves 20 px when the raw
                // touch moves 40 px at that scale.
                dX = getX() - 1/arLightPanelView.getScaleFactor() * sxr;
                dY = getY() - 1/arLightPanelView.getScaleFactor() * syr;
                return true;
            case MotionEvent.ACTION_MOVE:
                if(listener != null) {
                    // Dragging happens only after a long press, and not while the canvas is
                    // rotating or panels are being added.
                    if (longPress && !arLightPanelView.isRotating() && !arLightPanelView.isAddingPanels()) {
                        // A zero-length animation moves the panel. Its start action unlinks the
                        // panel from its neighbours first, and its end action reports the move and
                        // cancels the timer.
                        animate()
                                .withStartAction(new Runnable() {
                                    @Override
                                    public void run() {
                                        detachPanel();
                                    }
                                })
                                .withEndAction(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (listener != null) {
                                            listener.panelMoved(ArLightPanel.this);
                                        }

                                        JalnerelLog.d(TAG, "After move: " + getX() + ", " + getY());
                                        hasMoved = true;
                                        handler.removeCallbacks(mLongPressed);
                                    }
                                })
                                .x(sxr * 1 / arLightPanelView.getScaleFactor() + dX)
                                .y(syr * 1 / arLightPanelView.getScaleFactor() + dY)
                                .setDuration(0)
                                .start();
                    }
                }
                return true;
            // A cancel goes through the same path as a release, so it can also count as a drop,
            // but never as a tap.
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                JalnerelLog.d(TAG, "Going up");

                // A tap requires a real ACTION_UP with no move and no long press, and no panels
                // being added at that moment.
                if(event.getActionMasked() == MotionEvent.ACTION_UP && !hasMoved && !longPress && !arLightPanelView.isAddingPanels()) {
                    if(listener != null) {
                        button.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                        panelButtonPressed();
                    }
                }

                // A release after a long-press drag lets the listener try to snap the panel to a
                // nearby one.
                if(hasMoved && longPress && !arLightPanelView.isAddingPanels()) {
                    if (listener != null) {
                        JalnerelLog.d(TAG, "Has been released so try and snap to near panel");
                        listener.panelReleased(this);
                    }
                }

                // Resets the gesture flags so the next press starts clean.
                hasMoved = false;
                longPress = false;

                handler.removeCallbacks(mLongPressed);
                break;
        }

        // DOWN and MOVE return true before reaching here; UP and CANCEL end with false.
        return false;
    }

    @Override
    public void detachLightPanel() {
        detachPanel();
    }

    /**
     * The listener is told about every tap. The panel turns itself only when it has no neighbours
     * and neither it nor the canvas is rotating.
     */
    private void panelButtonPressed() {
        if(listener != null) {
            listener.panelButtonPressed(this);
        }

        if(rotateFinished && !arLightPanelView.isRotating() && topNeighbour == null && leftNeighbour == null && rightNeighbour == null) {
            rotatePanelBy(60, false);
        }
    }

    // The touch is inside when it lies on the same side of all three triangle edges
    private boolean isTouchInTriangle(MotionEvent e, View v, boolean isUpsideDown) {
        // Vertices in dp of the upright triangle inside the 150 dp square: the apex at the top
        // centre (75, 0) and the base along y = 116.
        float x1 = Helpers.INSTANCE.dpToPxDecimal(0);
        float y1 = Helpers.INSTANCE.dpToPxDecimal(116f);

        float x2 = Helpers.INSTANCE.dpToPxDecimal(75f);
        float y2 = Helpers.INSTANCE.dpToPxDecimal(0);

        float x3 = Helpers.INSTANCE.dpToPxDecimal(150f);
        float y3 = Helpers.INSTANCE.dpToPxDecimal(116f);

        // Flipped triangle: the base runs along y = 34 and the apex points down to (75, 150).
        if(isUpsideDown) {
            x1 = Helpers.INSTANCE.dpToPxDecimal(0);
            y1 = Helpers.INSTANCE.dpToPxDecimal(34f);

            x2 = Helpers.INSTANCE.dpToPxDecimal(75f);
            y2 = Helpers.INSTANCE.dpToPxDecimal(150f);

            x3 = Helpers.INSTANCE.dpToPxDecimal(150f);
            y3 = Helpers.INSTANCE.dpToPxDecimal(34f);
        }

        float d1, d2, d3;
        boolean neg1, neg2, neg3;

        d1 = crossProduct(e.getX(), e.getY(), x1, y1, x2, y2);
        d2 = crossProduct(e.getX(), e.getY(), x2, y2, x3, y3);
        d3 = crossProduct(e.getX(), e.getY(), x3, y3, x1, y1);

        // A zero result, such as a touch exactly on an edge, is not negative, so it counts with
        // the positive side.
        neg1 = d1 < 0;
        neg2 = d2 < 0;
        neg3 = d3 < 0;

        return neg1 == neg2 && neg2 == neg3;
    }

    /**
     * The sign shows on which side of the line through the second and third points the first point
     * lies.
     */
    private float crossProduct(float x1, float y1, float x2, float y2, float x3, float  y3) {
        return (x1 - x3) * (y2 - y3) - (x2 - x3) * (y1 - y3);
    }

    /**
     * The orientation field changes at once, while the view's rotation is animated by the same
     * angle over 200 ms, or with no delay when immediate is true. The model orientation and the
     * drawables are not updated here.
     */
    public void rotatePanelBy(final int angle, final boolean immediate) {
        if(rotateFinished) {
            JalnerelLog.d(TAG, "Rotating panel");

            long duration = 200;

            if(immediate) {
                duration = 0;
            }

            setOrientation(getOrientation() + angle);

            animate()
                    .withStartAction(new Runnable() {
                        @Override
                        public void run() {
                            rotateFinished = false;
                        }
                    })
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            rotateFinished = true;
                        }
                    })
                    .rotationBy(angle)
                    .setDuration(duration)
                    .start();
        }
    }

    /**
     * Posted to the handler, so the new position is applied on a later pass of its looper; getX
     * read right after this call still returns the old value.
     */
    public void setLocation(final float x, final float y) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                setX(x);
                setY(y);

                if(isNew) {
                    show();
                    isNew = false;

                    JalnerelLog.d(TAG, "Panel is new");
                }

                if(listener != null) {
                    JalnerelLog.d(TAG, "Panel " + ArLightPanel.this.getPanelId() + " Location Set");

                    listener.panelLocationSet(ArLightPanel.this);
                }
            }
        });
    }

    /**
     * Callbacks that let the hosting canvas react to panel events and supply its current rotation
     * angle, which onTouch uses to undo that rotation.
     */
    public interface AuroraPanelListener {
        void panelButtonPressed(ArLightPanel panel);
        void panelMoved(ArLightPanel panel);
        void panelReleased(ArLightPanel panel);
        void panelLocationSet(ArLightPanel panel);
        void onPanelAdded();
        float getRotationAngle();
    }

    /**
     * Marks a long press only if the panel has not moved yet, and gives haptic feedback to show
     * that dragging is now possible.
     */
    private final Runnable mLongPressed = new Runnable() {
        public void run() {
            if (!hasMoved) {
                Log.i(TAG, "Long press!");
                longPress = true;
                button.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            }
        }
    };

    @Override
    public void setPanelSelected(boolean panelSelected) {
        super.setPanelSelected(panelSelected);

        if(panelSelected) {
            borderImageView.setColorFilter(Color.GREEN);
        } else {
            borderImageView.setColorFilter(Color.WHITE);
        }
    }
}
