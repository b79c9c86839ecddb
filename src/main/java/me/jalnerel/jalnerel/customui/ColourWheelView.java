/*
 * Renders a colour wheel on which each bulb appears as a draggable marker, with hue as the angle
 * around the centre and saturation as the distance from it, plus a curved brightness slider
 * running over the top of the wheel. setBulbsArray builds the markers and merges bulbs that land
 * at identical positions into BulbGroup views. layout runs from onMeasure and onLayout and fixes
 * the wheel centre and radii; the positioning and gesture code reads these, so it relies on layout
 * having run. Touch input arrives through the pan, long-press and tap overrides: a press selects a
 * marker, a group or the slider, movement recolours the selection through clampPointToColourWheel
 * or clampPointToBrightness, and release merges markers into groups and resets the selection. The
 * selection fields, currentBulbsArray and brightness are shared across these calls and across
 * successive gesture states, and progress is reported to a ColourWheelViewDelegate.
 */
package me.jalnerel.jalnerel.customui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import me.jalnerel.jalnerel.Helpers;
import me.jalnerel.jalnerel.R;
import me.jalnerel.jalnerel.models.Bulb;

/**
 * Registered as the listener of every BulbGroup it creates, including the staging group, so groups
 * report back through lastBulbView and removedBulbView.
 */
public class ColourWheelView extends TouchGesturesView implements BulbGroup.BulbGroupListener {
    private static final String TAG = "ColourWheelView";

    /**
     * Brightness arc bounds in radians: updateBrightnessThumb maps brightness 0 to MinimumAngle
     * and 100 to MaximumAngle. Because positions are the centre minus radius times cos and sin, 0
     * sits upper left and 100 upper right, and 50 gives 0.79 + 0.5 * 1.56 = 1.57, straight above
     * the centre.
     */
    private static final float MinimumAngle = 0.79f;    // 45*
    private static final float MaximumAngle = 2.35f;    // 135*

    // Layout
    private ImageView backgroundImageView;
    /**
     * Null until layout first runs; setColour returns early while it is null, and the positioning
     * code dereferences it.
     */
    private PointF colourWheelCentrePoint;
    /**
     * Distance from the centre that saturation 100 maps to; saturation 50 with a radius of 360
     * puts a marker 180 px out.
     */
    private float colourWheelRadius;
    /**
     * Radius of the brightness arc, larger than the wheel radius, used both to place the thumb and
     * to project touches onto the slider.
     */
    private float colourBrightnessRadius;


    private ArrayList<BulbView> bulbViewsArray;
    private ArrayList<BulbGroup> bulbGroupsArray;
    /**
     * getBrightness reads only its first bulb, while setBrightness writes to every bulb in it;
     * each new selection replaces the list rather than clearing it.
     */
    private ArrayList<Bulb> currentBulbsArray;    // Currently being controlled: One for BulbView, multiple for BulbGroups

    private BulbView selectedBulbView;        // Can only be one selected bulb view
    private BulbGroup selectedBulbGroup;    // Can only be one selected bulb group
    /**
     * Staging group: a dragged marker hovering over another marker moves that marker into it, and
     * dropping onto it promotes it into bulbGroupsArray and creates a new staging group.
     */
    private BulbGroup emptyBulbGroup;        // Used when adding multiple Bulb Views
    /**
     * Marker size in pixels from a dimension resource; half of it offsets positions and it shrinks
     * the usable wheel radius.
     */
    private int bulbViewWidthAndHeight;
    /**
     * Fitted size of the background image; width also marks whether layout has already run for the
     * current measured width.
     */
    private float width;
    private float height;
    private float bulbViewRadius;
    /**
     * Centre used to place the brightness thumb; it sits 0.0265 * width above
     * colourWheelCentrePoint.
     */
    private PointF bulbCentreOffset;

    // Brightness variables
    private ImageView brightnessImageView;
    private ImageView darkBrightnessImageView;
    private ImageView brightnessThumbImageView;
    /**
     * Bulbs last handed to setBulbsArray; a size of one with no groups puts the gestures into
     * single-bulb mode.
     */
    private List<Bulb> bulbsArray;
    /**
     * Slider value from 0 to 100 that sets the thumb angle; setBrightness clamps it, while the
     * gesture code also assigns it directly.
     */
    private int brightness;
    /**
     * True from a press inside the brightness bar until release; while it is true, moves and the
     * release callback concern brightness instead of colour.
     */
    private boolean isDraggingBrightnessThumb;
    /**
     * Full-size overlay images decoded once; setBrightnessMask draws masked copies of them and
     * never alters these.
     */
    private Bitmap brightnessBitmap;
    private Bitmap darkBrightnessBitmap;

    private ColourWheelViewDelegate delegate;

    /**
     * Reports the first controlled bulb's brightness rather than the brightness field, and 0 when
     * no bulb is being controlled.
     */
    public int getBrightness() {
        if (currentBulbsArray.size() > 0) {
            return currentBulbsArray.get(0).getBrightness();
        }

        return 0;
    }

    public List<Bulb> getBulbsArray() {
        return bulbsArray;
    }

    /**
     * Rebuilds every marker: it detaches the old views and groups, creates one BulbView per bulb,
     * then merges bulbs that land on the same pixel into BulbGroups. It reads colourWheelRadius
     * and colourWheelCentrePoint, so layout must have run first. Taps are enabled only when
     * exactly one ungrouped marker remains.
     */
    public void setBulbsArray(List<Bulb> newBulbsArray) {
        bulbsArray = newBulbsArray;

        // Remove all active bulb views
        for (BulbView bulbView : bulbViewsArray) {
            this.removeView(bulbView);
        }
        bulbViewsArray.clear();

        // Remove all active bulb groups
        for (BulbGroup bulbGroup : bulbGroupsArray) {
            this.removeView(bulbGroup);
        }
        bulbGroupsArray.clear();

        // Add bulb views
        for (Bulb bulb : bulbsArray) {
            // Create bulb view
            BulbView aBulbView = new BulbView(getContext(), bulb);
            bulbViewsArray.add(aBulbView);

            // Saturation from 0 to 100 scales the radius: saturation 50 with radius 360 gives a
            // distance of 180.
            float distance = (float) bulb.getSaturation() * colourWheelRadius / 100.0f;
            // Hue runs opposite to screen angles, offset so that hue 0 lands at 270 degrees,
            // straight above the centre. The double modulo keeps the result non-negative: hue 300
            // gives -30, then 330.
            float angle = (float) Math.toRadians(((270 - bulb.getHue()) % 360 + 360) % 360);

            // The marker colour always uses full value, so brightness does not darken it;
            // brightness is passed separately.
            aBulbView.setCenter(
                    new PointF((float) (distance * Math.cos(angle)) + colourWheelCentrePoint.x, (float) (distance * Math.sin(angle)) + colourWheelCentrePoint.y),
                    Color.HSVToColor(new float[]{(float) bulb.getHue(), (float) bulb.getSaturation() / 100.0f, 1.0f}),
                    bulb.getHue(), bulb.getBrightness(), bulb.getSaturation(), bulb.getTemperature()
            );

            // Add bulb view to view
            this.addView(aBulbView);
        }

        // Create bulb groups
        ArrayList<ArrayList<BulbView>> bulbViewGroups = new ArrayList<ArrayList<BulbView>>();
        // Views still waiting for a group; a view absorbed into an earlier group is skipped when
        // the outer loop reaches it.
        ArrayList<BulbView> remainingBulbViews = new ArrayList<BulbView>();
        remainingBulbViews.addAll(bulbViewsArray);

        for (BulbView aBulbView : bulbViewsArray) {
            if (remainingBulbViews.contains(aBulbView)) {
                ArrayList<BulbView> bulbViewGroup = new ArrayList<BulbView>();
                bulbViewGroup.add(aBulbView);

                for (BulbView anotherBulbView : bulbViewsArray) {
                    // Grouping uses exact float equality of view positions, so only bulbs with the
                    // same hue and saturation coincide. With bulbs A, B and C where B matches A,
                    // the result is the groups [A, B] and [C].
                    if ((aBulbView.getX() == anotherBulbView.getX()) && (aBulbView.getY() == anotherBulbView.getY())
                            && (!bulbViewGroup.contains(anotherBulbView))) {
                        bulbViewGroup.add(anotherBulbView);
                        remainingBulbViews.remove(anotherBulbView);
                    }
                }

                bulbViewGroups.add(bulbViewGroup);
            }
        }

        // Create bulb groups (containing multiple bulb views)
        bulbViewsArray.clear();

        // bulbViewsArray was cleared above and now gets back only the views left outside a group:
        // single-view groups and any views a group would not accept.
        for (ArrayList<BulbView> bulbViewGroup : bulbViewGroups) {
            if (bulbViewGroup.size() > 1) {
                BulbView firstBulbView = bulbViewGroup.get(0);

                BulbGroup aBulbGroup = new BulbGroup(getContext());
                aBulbGroup.setListener(this);
                aBulbGroup.setCenter(firstBulbView.getX() - bulbViewWidthAndHeight / 2, firstBulbView.getY() - bulbViewWidthAndHeight / 2, firstBulbView.getColor(),
                        firstBulbView.getHue(), firstBulbView.getSaturation(), firstBulbView.getTemperature());
                aBulbGroup.addBulbView(bulbViewGroup);
                // Views past the group's capacity stay single views.
                bulbViewGroup.removeAll(aBulbGroup.getBulbViews());
                bulbViewsArray.addAll(bulbViewGroup);
                this.addView(aBulbGroup);
                bulbGroupsArray.add(aBulbGroup);
                // Groups start hidden; the drag handling shows a group only while a selected
                // marker hovers over it.
                aBulbGroup.hide();
            } else if (bulbViewGroup.size() == 1) {
                bulbViewsArray.add(bulbViewGroup.get(0));
            }
        }

        // Allow tap if there is only a single bulb
        setTapEnabled((bulbViewsArray.size() == 1) && (bulbGroupsArray.size() == 0));
    }

    /**
     * Stores the clamped value, so 130 becomes 100, copies the brightness onto every bulb in
     * currentBulbsArray, then redraws the overlay mask at the thumb's current position. It does
     * not move the thumb, so the mask matches the new value only if the thumb was moved before
     * this call.
     */
    public void setBrightness(int aBrightness) {
        brightness = Helpers.INSTANCE.clamp(aBrightness, 0, 100);

        for (Bulb aBulb : currentBulbsArray) {
            aBulb.setBrightness(aBrightness);
        }

        setBrightnessMask();
    }


    // region Initialization

    public void setDelegate(ColourWheelViewDelegate anDelegate) {
        // With no delegate set, setColour does nothing and no progress is reported.
        delegate = anDelegate;
    }

    /**
     * Each constructor finishes with initialize, which inflates the layout and must run before any
     * other method.
     */
    public ColourWheelView(Context context) {
        super(context);

        initialize();
    }

    public ColourWheelView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initialize();
    }

    public ColourWheelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initialize();
    }

    /**
     * Lists are created before anything reads them, then the layout is inflated into this view and
     * its image views are found. The staging group is added as a child here, and fadeOutBulbViews
     * finds no markers yet. requestLayout leads to onMeasure, which calls layout.
     */
    private void initialize() {
        bulbViewWidthAndHeight = (int) getResources().getDimension(R.dimen.bulbViewWidthAndHeight);

        bulbsArray = new ArrayList<Bulb>();
        bulbViewsArray = new ArrayList<BulbView>();
        bulbGroupsArray = new ArrayList<BulbGroup>();
        currentBulbsArray = new ArrayList<Bulb>();

        inflate(getContext(), R.layout.component_colour_wheel, this);

        backgroundImageView = findViewById(R.id.backgroundImageView);
        darkBrightnessImageView = findViewById(R.id.darkBrightnessImageView);
        brightnessImageView = findViewById(R.id.brightnessImageView);
        brightnessThumbImageView = findViewById(R.id.brightnessThumbImageView);

        // White and grey overlays; changeSliderColour tints the white one with the current colour.
        brightnessBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.white);
        darkBrightnessBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.grey);

        newEmptyBulbGroup();
        fadeOutBulbViews();

        this.requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // onMeasure also calls layout, and layout skips its work when the width is unchanged, so
        // this only catches bound changes.
        if (changed) {
            layout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The measured size that layout reads is only known after super.onMeasure.
        layout();
    }

    // endregion

    // region Layout

    private void layout() {
        // Check if the view has already been layout
        if (this.width == this.getMeasuredWidth()) {
            // Skips recomputation when the stored width already equals the measured width.
            return;
        }

        // Update background frame
        float ratio = (float) backgroundImageView.getDrawable().getIntrinsicWidth() / backgroundImageView.getDrawable()
                .getIntrinsicHeight();
        // Fits the background image into the measured size while keeping its aspect ratio, then
        // derives the wheel centre and radii from the fitted width and repositions every marker.
        // For example, measured 900 by 800 with a square image first gives height 900, which is
        // too tall, so height becomes 800 and width 800.
        float overlayRatio = (float) brightnessBitmap.getWidth() / brightnessBitmap.getHeight();
        this.width = this.getMeasuredWidth();

        // update height to ratio of backgroundImage
        this.height = this.width / ratio;

        // if height is out of bounds, use width to update its ratio instead
        if (this.height > this.getMeasuredHeight()) {
            this.height = this.getMeasuredHeight();
            this.width = this.height * ratio;
        }

        // bitmap is its that same ratio always, therefore we check it by update
        // its height
        int overlayWidth = (int) this.width;
        // The overlays share the fitted width and take their height from the white bitmap's own
        // ratio.
        int overlayHeight = (int) (this.width / overlayRatio);

        // Assign new bg ratio
        backgroundImageView.getLayoutParams().width = (int) this.width;
        backgroundImageView.getLayoutParams().height = (int) this.height;

        // Assign new overlay ratio
        brightnessImageView.getLayoutParams().width = overlayWidth;
        brightnessImageView.getLayoutParams().height = overlayHeight;
        darkBrightnessImageView.getLayoutParams().width = overlayWidth;
        darkBrightnessImageView.getLayoutParams().height = overlayHeight;
        // Redraws the overlays at the thumb's current position; updateBrightnessThumb at the end
        // moves the thumb for the new size.
        setBrightnessMask();

        // With width 800 and marker size 60 this gives (800 - 60 - 14.1) / 2 = 362.9, so a marker
        // centred at saturation 100 stays within the fitted width.
        colourWheelRadius = (this.width - bulbViewWidthAndHeight - 0.01764706f * this.width) / 2.0f;
        // Same example: (800 - 60) / 2 + 800 * 0.1583 = 496.6, which places the slider outside the
        // wheel.
        colourBrightnessRadius = (this.width - bulbViewWidthAndHeight) / 2.0f + this.width * 0.15830116f;

        // update centre point
        colourWheelCentrePoint = new PointF(this.getMeasuredWidth() / 2.0f, (this.height - this.width / 2.0f + 0.026470589f * this.width));
        // Centre x uses the measured rather than the fitted width. For width 800 and height 900
        // the wheel centre y is 900 - 400 + 21.2 = 521.2 and the thumb centre y is 500.
        bulbCentreOffset = new PointF(this.getMeasuredWidth() / 2.0f, this.height - this.width / 2.0f);
        // Subtracted from touch distances in clampPointToColourWheel, so a touch one marker radius
        // from the centre reads as saturation 0.
        bulbViewRadius = bulbViewWidthAndHeight / 2.0f;

        // update bulb views frames
        for (BulbView bulbView : bulbViewsArray) {
            // Same mapping as in setBulbsArray, but the offsets are truncated to whole pixels
            // before the centre is added.
            float distance = (float) bulbView.getSaturation() * colourWheelRadius / 100.0f;
            float angle = (float) Math.toRadians(((270 - bulbView.getHue()) % 360 + 360) % 360);

            bulbView.setCenter(
                    new PointF((int) (distance * Math.cos(angle)) + colourWheelCentrePoint.x, (int) (distance * Math.sin(angle)) + colourWheelCentrePoint.y),
                    Color.HSVToColor(new float[]{(float) bulbView.getHue(), (float) bulbView.getSaturation() / 100.0f, 1.0f}),
                    bulbView.getHue(), bulbView.getBrightness(), bulbView.getSaturation(), bulbView.getTemperature()
            );
        }

        // update group frames
        for (BulbGroup aBulbGroup : bulbGroupsArray) {
            // Groups are placed by their own hue and saturation, through the coordinate form of
            // setCenter.
            float distance = (float) aBulbGroup.getSaturation() * colourWheelRadius / 100.0f;
            float angle = (float) Math.toRadians(((270 - aBulbGroup.getHue()) % 360 + 360) % 360);

            PointF centre = new PointF((int) (Math.cos(angle) * distance) + colourWheelCentrePoint.x, (int) (distance * Math.sin(angle)) +
                    colourWheelCentrePoint.y);

            aBulbGroup.setCenter(centre.x, centre.y, Color.HSVToColor(
                    new float[]{(float) aBulbGroup.getHue(), (float) aBulbGroup.getSaturation() / 100.0f, 1.0f}), aBulbGroup.getHue(),
                    aBulbGroup.getSaturation(),
                    aBulbGroup.getTemperature()
            );
        }

        // Needs bulbCentreOffset and colourBrightnessRadius, both set above.
        updateBrightnessThumb();
    }

    // endregion

    // region Public Interface

    public void setColour(int colour) {
        // Shows a single marker for one colour and replaces all bulbs. It does nothing before
        // layout has set the centre, or while no delegate is set.
        if (colourWheelCentrePoint == null) {
            return;
        }

        if (delegate != null) {
            float[] hsv = new float[3];
            Color.colorToHSV(colour, hsv);

            // Value and saturation are scaled to 0..100 and hue is truncated; pure red gives hue 0
            // with 100 and 100.
            Bulb usedColour = new Bulb(null, 0, 1.0f, 0, 0, (int) hsv[0], (int) (hsv[2] * 100.0f), (int) (hsv[1] * 100.0f));
            bulbsArray = new ArrayList<Bulb>();
            bulbsArray.add(usedColour);
            // Rebuilding with one bulb leaves one marker and no groups, which also enables taps.
            setBulbsArray(bulbsArray);

            currentBulbsArray = new ArrayList<Bulb>();
            currentBulbsArray.add(usedColour);
            brightness = (int) (hsv[2] * 100.0f);

            // The thumb is moved before setBrightness so that the mask it redraws is cut at the
            // new thumb position.
            updateBrightnessThumb();
            setBrightness(brightness);

            // Tints the bright overlay with the exact colour given, value included.
            changeSliderColour(colour);
        }
    }

    // endregion

    // region BulbGroupListener Methods

    public void lastBulbView(BulbView aBulbView, BulbGroup aBulbGroup) {
        // Called by a group left with one marker: the marker is placed at the group's position,
        // moved from whatever parent holds it into this view, and tracked as a single marker
        // again. The group itself is dropped unless it is the staging group, which is kept.
        aBulbView.setCenter(new PointF(aBulbGroup.getX(), aBulbGroup.getY()), aBulbView.getColor(), aBulbView.getHue(),
                aBulbView.getBrightness(), aBulbView.getSaturation(), aBulbView.getTemperature());

        this.removeView(aBulbView);
        ViewGroup parentView = (ViewGroup) aBulbView.getParent();
        if (parentView != null) {
            parentView.removeView(aBulbView);
        }

        this.addView(aBulbView);
        bulbViewsArray.add(aBulbView);

        // Keeps a marker being dragged above the one just restored.
        if (selectedBulbView != null) {
            this.bringChildToFront(selectedBulbView);
        }

        if (emptyBulbGroup != aBulbGroup) {
            this.removeView(aBulbGroup);
            bulbGroupsArray.remove(aBulbGroup);
        }

        // The counts of single markers and groups have changed, so tap mode is re-evaluated.
        setTapEnabled((bulbViewsArray.size() == 1) && (bulbGroupsArray.size() == 0));
    }

    public void removedBulbView(BulbView aBulbView, BulbGroup aBulbGroup) {
        // Called when a group ejects a marker: the marker goes to the wheel point nearest the
        // group's position and takes that point's hue and saturation with temperature 0, while
        // keeping its brightness. The group stays in bulbGroupsArray and is only hidden. While
        // something is selected, the clamp call also reports HSV to the delegate.
        BulbViewData closestPoint = clampPointToColourWheel(new PointF(aBulbGroup.getX(), aBulbGroup.getY()));

        aBulbView.setCenter(closestPoint.centre, Color.HSVToColor(new float[]{closestPoint.hue, closestPoint.saturation / 100.0f, 1.0f}),
                closestPoint.hue, aBulbView.getBrightness(), (int) closestPoint.saturation, closestPoint.temperature
        );

        // A view can have only one parent, so it is detached before addView.
        ViewGroup parentView = (ViewGroup) aBulbView.getParent();
        if (parentView != null) {
            parentView.removeView(aBulbView);
        }

        this.addView(aBulbView);
        bulbViewsArray.add(aBulbView);
        aBulbGroup.hide();

        setTapEnabled((bulbViewsArray.size() == 1) && (bulbGroupsArray.size() == 0));
    }

    // endregion

    // region Bulb (View & Group) Methods

    private void fadeOutBulbViews() {
        // Dims every marker and group to 0.8 alpha; selection raises the chosen one to 1.0, and
        // each release dims them again.
        for (BulbView aBulbView : bulbViewsArray) {
            aBulbView.setAlpha(0.8f);
        }

        for (BulbGroup aBulbGroup : bulbGroupsArray) {
            aBulbGroup.setAlpha(0.8f);
        }
    }

    /**
     * Creates the staging group and adds it as a child; it joins bulbGroupsArray only on a
     * successful drop, and the previous staging group then stays there as a real group.
     */
    private void newEmptyBulbGroup() {
        emptyBulbGroup = new BulbGroup(getContext());
        emptyBulbGroup.setListener(this);
        this.addView(emptyBulbGroup);
    }

    // endregion

    // region Brightness Methods

    // Updates the brightness overlay (bright and dark) using a mask based on
    // the brightness thumb frame.
    private void setBrightnessMask() {
        // Crops at the thumb's centre: its x as a fraction of the view width, scaled to bitmap
        // pixels. With the thumb centre at 400 in an 800 px view and a 200 px bitmap, the
        // rectangle runs from 100 to the right edge. Both overlays use this rectangle.
        Rect cropRect = new Rect((int) ((brightnessThumbImageView.getX() + brightnessThumbImageView.getMeasuredWidth() / 2) /
                this.getMeasuredWidth() * brightnessBitmap.getWidth()), 0, brightnessBitmap.getWidth(), brightnessBitmap.getHeight());
        // A fresh mutable bitmap is drawn on each call, so the source bitmaps stay untouched.
        Bitmap output = Bitmap.createBitmap(brightnessBitmap.getWidth(), brightnessBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        canvas.drawBitmap(brightnessBitmap, 0, 0, null);

        Paint paint = new Paint();
        paint.setColor(getResources().getColor(android.R.color.transparent));
        // DST_IN keeps the destination scaled by the source alpha; the transparent paint has alpha
        // 0, so everything inside the rectangle is cleared and only the part left of the thumb
        // stays visible.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        paint.setAntiAlias(true);
        canvas.drawRect(cropRect, paint);

        brightnessImageView.setImageBitmap(output);

        // The dark overlay is masked the same way, with the same rectangle.
        output = Bitmap.createBitmap(darkBrightnessBitmap.getWidth(), darkBrightnessBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        canvas = new Canvas(output);

        canvas.drawBitmap(darkBrightnessBitmap, 0, 0, null);

        paint = new Paint();
        paint.setColor(getResources().getColor(android.R.color.transparent));
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        paint.setAntiAlias(true);
        canvas.drawRect(cropRect, paint);

        darkBrightnessImageView.setImageBitmap(output);
    }

    // Updates the brightness thumb frame according to the current brightness
    // value
    private void updateBrightnessThumb() {
        // Maps 0..100 linearly onto the arc: brightness 25 gives 0.79 + 0.25 * 1.56 = 1.18 rad.
        // The thumb is centred on the arc point by subtracting half its measured size.
        float currentBrightnessAngle = ((float) brightness / 100.0f) * (MaximumAngle - MinimumAngle) + MinimumAngle;

        brightnessThumbImageView.setX((float) (bulbCentreOffset.x - colourBrightnessRadius * Math.cos(currentBrightnessAngle) -
                brightnessThumbImageView.getMeasuredWidth() / 2));
        brightnessThumbImageView.setY((float) (bulbCentreOffset.y - colourBrightnessRadius * Math.sin(currentBrightnessAngle) -
                brightnessThumbImageView.getMeasuredHeight() / 2));

    }

    // endregion

    // region Touch Delegate Method

    private void changeSliderColour(int aColour) {
        // Tints only the bright overlay; the dark overlay keeps its own colour.
        brightnessImageView.setColorFilter(aColour);
    }


    /**
     * A long press is handled exactly like a pan, so holding still on a marker still selects it.
     */
    @Override
    protected void onLongPressGesture(int inputState, MotionEvent event) {
        onPanGesture(inputState, event);
    }

    /**
     * Drives the whole drag cycle from the state passed in: down picks what to control, move
     * updates it, and up merges markers and resets the selection. Every state first clamps the
     * touch to the wheel, which also reports HSV to the delegate when something is selected.
     */
    @Override
    protected void onPanGesture(int inputState, MotionEvent event) {

        BulbViewData result = clampPointToColourWheel(new PointF(event.getX(), event.getY()));
        PointF touchesMovedPoint = result.centre;

        // While the thumb is being dragged, the projected slider point replaces the wheel point,
        // and clampPointToBrightness has already set and reported the new brightness.
        if (isDraggingBrightnessThumb) {
            touchesMovedPoint = clampPointToBrightness(new PointF(event.getX(), event.getY()));
        }
        switch (inputState) {
            case MotionEvent.ACTION_DOWN:
                isDraggingBrightnessThumb = false;
                // The brightness bar is tested first, so it wins over the wheel.
                if (isPointInBrightnessBar(event)) {
                    isDraggingBrightnessThumb = true;
                } else if (Helpers.INSTANCE.circleContainsPoint(colourWheelCentrePoint, colourWheelRadius, new PointF(event.getX(), event.getY()))) {
                    if (!isDraggingBrightnessThumb) {
                        // A group left selected is hidden before the new hit test.
                        if (selectedBulbGroup != null) {
                            this.selectedBulbGroup.hide();
                            selectedBulbGroup = null;
                        }

                        // Hit-tests markers against the clamped point; the first match is
                        // selected, raised and made opaque, and its brightness is loaded into the
                        // slider.
                        for (BulbView bulbView : bulbViewsArray) {
                            if (bulbView.contains(touchesMovedPoint)) {
                                selectedBulbView = bulbView;
                                this.bringChildToFront(selectedBulbView);

                                selectedBulbView.setAlpha(1.0f);
                                selectedBulbView.showMagnifierView(true);

                                currentBulbsArray = new ArrayList<Bulb>();
                                currentBulbsArray.add(selectedBulbView.getBulb());
                                brightness = selectedBulbView.getBrightness();
                                updateBrightnessThumb();
                                setBrightnessMask();
                                if (delegate != null) {
                                    delegate.colourPickerViewStartedWithBulbs(currentBulbsArray);
                                }
                                break;
                            }
                        }

                        if (selectedBulbView == null) {
                            // Select the bulb (view) if a single non-grouped bulb exists
                            if ((bulbsArray.size() == 1) && (bulbGroupsArray.size() == 0)) {
                                // No marker was hit: with exactly one bulb and no groups, the only
                                // marker is taken and jumps to the touch point, so a press
                                // anywhere on the wheel moves it.
                                selectedBulbView = bulbViewsArray.get(0);
                                currentBulbsArray = new ArrayList<Bulb>();
                                currentBulbsArray.add(selectedBulbView.getBulb());
                                setBrightness(selectedBulbView.getBrightness());
                                updateBrightnessThumb();
                                setBrightnessMask();
                                if (delegate != null) {
                                    delegate.colourPickerViewStartedWithBulbs(currentBulbsArray);
                                }

                                selectedBulbView.setCenter(
                                        touchesMovedPoint,
                                        Color.HSVToColor(new float[]{result.hue, result.saturation / 100.0f, 1.0f}),
                                        result.hue,
                                        selectedBulbView.getBrightness(),
                                        (int) result.saturation,
                                        result.temperature
                                );
                                this.bringChildToFront(selectedBulbView);

                                selectedBulbView.setAlpha(1.0f);
                                selectedBulbView.showMagnifierView(true);
                            } else {
                                // Check bulb groups
                                for (BulbGroup bulbGroup : bulbGroupsArray) {
                                    // With several bulbs, a press on a group selects it and
                                    // controls all of its bulbs, with the slider taking the
                                    // group's brightness.
                                    if (bulbGroup.contains(touchesMovedPoint)) {
                                        selectedBulbGroup = bulbGroup;
                                        selectedBulbGroup.setAlpha(1.0f);

                                        currentBulbsArray = selectedBulbGroup.getBulbs();
                                        setBrightness(selectedBulbGroup.getBrightness());
                                        updateBrightnessThumb();
                                        setBrightnessMask();
                                        if (delegate != null) {
                                            delegate.colourPickerViewStartedWithBulbs(currentBulbsArray);
                                        }

                                        this.bringChildToFront(selectedBulbGroup);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
                break;
            // Move updates whichever control is active: a single marker, then a group, then the
            // brightness thumb, in that order of precedence.
            case MotionEvent.ACTION_MOVE:
                if ((selectedBulbView != null) && !isDraggingBrightnessThumb) {
                    int color = Color.HSVToColor(new float[]{result.hue, result.saturation / 100.0f, 1.0f});

                    selectedBulbView.setCenter(touchesMovedPoint, color, result.hue, selectedBulbView.getBrightness(),
                            (int) result.saturation, result.temperature);
                    changeSliderColour(color);

                    // While the staging group is shown, the only check is whether the pointer has
                    // left it; otherwise the pointer may start a new group by touching another
                    // marker.
                    if (emptyBulbGroup.isShowingBulbViews()) {
                        if (!emptyBulbGroup.contains(touchesMovedPoint)) {
                            emptyBulbGroup.hide();
                        }
                    } else {
                        // Check if in another Bulb View for grouping
                        for (BulbView bulbView : bulbViewsArray) {
                            if (bulbView != selectedBulbView) {
                                if (bulbView.contains(touchesMovedPoint)) {
                                    // Add to empty bulb group
                                    emptyBulbGroup.addBulbView(bulbView);
                                    // The touched marker leaves the single list for the staging
                                    // group; the break ends the loop at once because the list was
                                    // just modified.
                                    bulbViewsArray.remove(bulbView);
                                    emptyBulbGroup.show();
                                    this.bringChildToFront(emptyBulbGroup);
                                    this.bringChildToFront(selectedBulbView);
                                    break;
                                }
                            }
                        }

                        // Check if still in selected bulb group
                        if (selectedBulbGroup != null) {
                            // A group found on an earlier move is hidden again once the pointer
                            // leaves it; if none is targeted, the first group under the pointer is
                            // shown as a drop target.
                            if (!selectedBulbGroup.contains(touchesMovedPoint)) {
                                selectedBulbGroup.hide();
                                selectedBulbGroup = null;
                            }
                        } else {
                            // Check for another Bulb Group for grouping
                            for (BulbGroup bulbGroup : bulbGroupsArray) {
                                if (bulbGroup.contains(touchesMovedPoint)) {
                                    selectedBulbGroup = bulbGroup;
                                    selectedBulbGroup.show();
                                    break;
                                }
                            }
                        }
                    }
                } else if ((selectedBulbGroup != null) && !isDraggingBrightnessThumb) {
                    // A selected group moves as one, recoloured from the clamped point while
                    // keeping its brightness.
                    int color = Color.HSVToColor(new float[]{result.hue, result.saturation / 100.0f, 1.0f});

                    selectedBulbGroup.setCenter(touchesMovedPoint, color, result.hue, selectedBulbGroup.getBrightness(), (int) result.saturation,
                            result.temperature);
                    changeSliderColour(color);
                } else if (isDraggingBrightnessThumb) {
                    // Moves the thumb to the brightness set during projection, then re-runs
                    // setBrightness so the mask is cut at the moved thumb.
                    updateBrightnessThumb();
                    setBrightness(brightness);
                }
                break;
            // On release, a staging drop is tried first, then a single marker onto a group, then a
            // group onto another group; at most one of these applies.
            case MotionEvent.ACTION_UP:
                float temperature = result.temperature;

                if (emptyBulbGroup.isShowingBulbViews()) {
                    // Dropping the dragged marker inside the staging group completes it: it
                    // becomes a real group and a new empty staging group replaces it. A release
                    // outside it adds nothing.
                    if ((selectedBulbView != null) && emptyBulbGroup.contains(touchesMovedPoint)) {
                        emptyBulbGroup.addBulbView(selectedBulbView);
                        bulbViewsArray.remove(selectedBulbView);
                        bulbGroupsArray.add(emptyBulbGroup);
                        emptyBulbGroup.hide();

                        newEmptyBulbGroup();
                    }
                } else if (selectedBulbView != null) {
                    // A single view dropped on an existing group joins it, unless the group is full.
                    for (BulbGroup bulbGroup : bulbGroupsArray) {
                        if (bulbGroup.contains(touchesMovedPoint)) {
                            bulbGroup.addBulbView(selectedBulbView);
                            // removeAll clears every view the group now holds from the single
                            // list, which includes the dropped marker only if the group accepted
                            // it.
                            bulbViewsArray.removeAll(bulbGroup.getBulbViews());
                            bulbGroup.hide();

                            break;
                        }
                    }
                } else if (selectedBulbGroup != null) {
                    for (BulbGroup bulbGroup : bulbGroupsArray) {
                        if (bulbGroup != selectedBulbGroup) {
                            if (bulbGroup.contains(touchesMovedPoint)) {
                                // A group dropped on another group hands its views over and is
                                // removed once empty; views the full group refuses stay in it. The
                                // break ends iteration of the list just modified.
                                selectedBulbGroup.addBulbViewsToBulbGroup(bulbGroup);
                                if (selectedBulbGroup.getBulbViews().isEmpty()) {
                                    bulbGroupsArray.remove(selectedBulbGroup);
                                    this.removeView(selectedBulbGroup);
                                } else {
                                    selectedBulbGroup.hide();
                                }
                                selectedBulbGroup = null;
                                break;
                            }
                        }
                    }
                }

                // This cleanup runs on every release, whichever branch applied.
                fadeOutBulbViews();
                emptyBulbGroup.hide();
                if (selectedBulbView != null) {
                    selectedBulbView.showMagnifierView(false);
                }

                if (delegate != null) {
                    // The release callback tells the delegate which control was used.
                    if (isDraggingBrightnessThumb) {
                        delegate.onColorWheelBrightnessUpdated();
                    } else {
                        delegate.onColorWheelColorUpdated();
                    }
                }

                // The selection ends with the gesture; currentBulbsArray and brightness are kept,
                // so the slider still shows the last control.
                selectedBulbView = null;
                selectedBulbGroup = null;
                isDraggingBrightnessThumb = false;
                break;
            default:
                break;
        }
    }

    /**
     * Acts only when there is exactly one bulb and no groups. It selects that marker and reports
     * start and colour update for every state it receives. On release inside the wheel it moves
     * the marker to the tap point; a tap in the brightness bar sets brightness from the projected
     * point instead.
     */
    @Override
    protected void onTapGesture(int inputState, MotionEvent event) {
        BulbViewData result;

        if ((bulbsArray.size() == 1) && (bulbGroupsArray.size() == 0)) {
            selectedBulbView = bulbViewsArray.get(0);
            currentBulbsArray = new ArrayList<Bulb>();
            currentBulbsArray.add(selectedBulbView.getBulb());
            setBrightness(selectedBulbView.getBrightness());
            updateBrightnessThumb();
            setBrightnessMask();
            if (delegate != null) {
                delegate.colourPickerViewStartedWithBulbs(currentBulbsArray);
                delegate.onColorWheelColorUpdated();
            }
            if ((inputState == MotionEvent.ACTION_UP) &&
                    Helpers.INSTANCE.circleContainsPoint(colourWheelCentrePoint, colourWheelRadius, new PointF(event.getX(), event.getY()))) {
                selectedBulbView = bulbViewsArray.get(0);

                // The marker is still selected here, so clamping reports the new hue and
                // saturation to the delegate.
                result = clampPointToColourWheel(new PointF(event.getX(), event.getY()));
                PointF touchPoint = result.centre;

                int color = Color.HSVToColor(new float[]{result.hue, result.saturation / 100.0f, 1.0f});

                selectedBulbView.setCenter(touchPoint, color, result.hue, selectedBulbView.getBrightness(), (int) result.saturation,
                        result.temperature);
                changeSliderColour(color);

                this.bringChildToFront(selectedBulbView);

                selectedBulbView.setAlpha(1.0f);
                // Clears the selection after a wheel tap; the brightness branch leaves it set.
                selectedBulbView = null;
            } else if (isPointInBrightnessBar(event)) {
                // The returned point is not used; the call is made for its side effects of setting
                // and reporting brightness.
                clampPointToBrightness(new PointF(event.getX(), event.getY()));

                updateBrightnessThumb();
                setBrightnessMask();
            }
        }

    }

    private PointF clampPointToBrightness(PointF aPoint) {
        // The ends of a straight chord between the arc points at MaximumAngle and MinimumAngle
        // around the wheel centre; touches are projected onto this chord.
        PointF lineStartPoint = new PointF((float) (colourWheelCentrePoint.x - colourBrightnessRadius * Math.cos(MaximumAngle)),
                (float) (colourWheelCentrePoint.y - colourBrightnessRadius * Math.sin(MaximumAngle)));

        PointF lineEndPoint = new PointF((float) (colourWheelCentrePoint.x - colourBrightnessRadius * Math.cos(MinimumAngle)),
                (float) (colourWheelCentrePoint.y - colourBrightnessRadius * Math.sin(MinimumAngle)));
        PointF touchesMovedPoint = Helpers.INSTANCE.pointFProjectionOfPointOntoLineSegmentBetweenPoints(aPoint, lineStartPoint, lineEndPoint);

        float x = (colourWheelCentrePoint.x - touchesMovedPoint.x);
        float y = (colourWheelCentrePoint.y - touchesMovedPoint.y);

        // Angle of the projected point as seen from the centre, clamped to the arc. A point
        // straight above the centre gives atan2(y, 0) = 1.571, so brightness becomes (1.571 -
        // 0.79) / 1.56 * 100, truncated to 50.
        float angle = Helpers.INSTANCE.clamp((float) Math.atan2(y, x), MinimumAngle, MaximumAngle);

        // The returned point lies on the arc itself, not on the chord.
        PointF finalClampPoint = new PointF((float) (colourWheelCentrePoint.x - colourBrightnessRadius * Math.cos(angle)),
                (float) (colourWheelCentrePoint.y - colourBrightnessRadius * Math.sin(angle)));

        // update brightness
        setBrightness((int) (((angle - MinimumAngle) / (MaximumAngle - MinimumAngle)) * 100));

        // Reports the first controlled bulb's hue and saturation with the new brightness; nothing
        // is reported while no bulb is controlled.
        if ((delegate != null) && (currentBulbsArray.size() > 0)) {
            delegate.colourPickerViewSelectedHSV(
                    currentBulbsArray.get(0).getHue(),
                    currentBulbsArray.get(0).getSaturation(),
                    (float) (brightness)
            );
        }

        return finalClampPoint;
    }

    private BulbViewData clampPointToColourWheel(PointF aPoint) {
        // y holds the horizontal and x the vertical offset from the touch to the centre, so
        // atan2(x, y) is the angle of that vector.
        float y = (colourWheelCentrePoint.x - aPoint.x);
        float x = (colourWheelCentrePoint.y - aPoint.y);
        // Worked hues after the rotation below: a touch left of the centre gives angle 0 and hue
        // 90, right gives 180 degrees and hue 270, and below gives -90 degrees and hue 180,
        // matching where setBulbsArray places those hues. Hues come out between 1 and 360.
        float angle = (float) Math.atan2(x, y);

        float distanceSquared = (aPoint.x - colourWheelCentrePoint.x) * (aPoint.x - colourWheelCentrePoint.x)
                + (aPoint.y - colourWheelCentrePoint.y) * (aPoint.y - colourWheelCentrePoint.y);
        // Distance is measured to the marker's edge, one marker radius less than to its centre.
        float distance = (float) Math.sqrt(distanceSquared) - bulbViewRadius;

        // Inside the wheel, the same PointF instance is returned.
        PointF finalClampPoint = aPoint;

        // Points inside the wheel are returned as given; points outside are scaled back along the
        // same ray. The divisor is the full distance, so the result lands on the rim, radius from
        // the centre.
        if (distanceSquared >= colourWheelRadius * colourWheelRadius) {
            float fullDistance = (float) Math.sqrt(distanceSquared);
            finalClampPoint = new PointF(colourWheelRadius * ((aPoint.x - colourWheelCentrePoint.x) / fullDistance) + colourWheelCentrePoint.x,
                    colourWheelRadius * ((aPoint.y - colourWheelCentrePoint.y) / fullDistance) + colourWheelCentrePoint.y);
        }

        // Rotate by 270 degrees so that hue 0 is at the top of the wheel
        int hue = 360 - (int) Math.toDegrees(angle + 3 * Math.PI / 2) % 360;
        // With radius 362.9 and marker radius 30, a touch 211.4 px from the centre gives (181.4 /
        // 362.9) * 100, about 50; anything nearer than 30 px clamps to 0, and anything past the
        // rim clamps to 100.
        float saturation = Helpers.INSTANCE.clamp(distance / colourWheelRadius * 100, 0, 100);

        // HSV is reported only while a marker or group is selected, using the current slider
        // brightness.
        if ((selectedBulbView != null) || (selectedBulbGroup != null)) {
            if (delegate != null) {
                delegate.colourPickerViewSelectedHSV(hue, saturation, brightness);
            }
        }

        // Temperature is always 0 here.
        return new BulbViewData(finalClampPoint, hue, saturation, 0);
    }

    private boolean isPointInBrightnessBar(MotionEvent event) {
        // The touch must not be below the wheel centre, and its distance from the centre must fall
        // between width * 265 / 453 and width * 307 / 453; for width 906 that is 530 to 614 px.
        double a = Math.pow(colourWheelCentrePoint.x - event.getX(), 2);
        double b = Math.pow(colourWheelCentrePoint.y - event.getY(), 2);
        double distance = Math.pow(a + b, 0.5);

        return !(event.getY() > colourWheelCentrePoint.y) && (distance >= (width / 453.0) * 265.0 && distance <= (width / 453.0) * 307.0);
    }


    // endregion

    // region Interfaces

    public interface ColourWheelViewDelegate {

        // Callback when users start using controls
        // param: aBulbs - Array of Bulb (objects) currently being controlled (One for a BulbView and multiple
        // for a
        // BulbGroup)
        void colourPickerViewStartedWithBulbs(ArrayList<Bulb> aBulbs);

        // Called after the hue, saturation and brightness have been selected
        void colourPickerViewSelectedHSV(float h, float s, float b);

        // Called when users stop using the controls
        void onColorWheelColorUpdated();

        /**
         * Sent on release after a thumb drag, in place of onColorWheelColorUpdated.
         */
        void onColorWheelBrightnessUpdated();
    }

    // endregion

    // region Inner Classes

    private class BulbViewData {
        /**
         * Result of clampPointToColourWheel: the clamped centre, a hue between 1 and 360, and a
         * saturation from 0 to 100.
         */
        PointF centre;
        int hue;
        float saturation;
        float temperature;


        private BulbViewData(PointF centre, int hue, float saturation, float temprature) {
            this.centre = centre;
            this.hue = hue;
            this.saturation = saturation;
            this.temperature = temprature;
        }

    }

    // endregion
}
