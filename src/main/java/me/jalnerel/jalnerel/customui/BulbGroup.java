/*
 * Groups up to eight BulbView children into one marker that either collapses to a small icon with
 * a count or expands into a ring of bulbs around a central representative bulb. X and Y are
 * overridden so that callers read and write the centre of the container image, not its top-left
 * corner, and every frame and hit test starts from that centre. Adding a view copies the first
 * member's colour settings onto it and lays out the ring again. The caller feeds touches into
 * recieveTouch, where a 700 ms hold expands the group and a release on a member removes that
 * member and reports it to the listener.
 */
package me.jalnerel.jalnerel.customui;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.MotionEventCompat;

import java.util.ArrayList;
import java.util.List;

import me.jalnerel.jalnerel.Helpers;
import me.jalnerel.jalnerel.R;
import me.jalnerel.jalnerel.models.Bulb;

public class BulbGroup extends RelativeLayout {

    private static String TAG = "BulbGroup";

    // ui
    private TextView bulbCountLabel;
    private ImageView bulbContainerImageView;
    private ImageView bulbGroupImageView;
    /**
     * Central representative bulb from the layout. It is positioned at the ring's centre and
     * mirrors the group colour; it is not part of bulbViewList.
     */
    private BulbView bulbView;
    private ImageView colorImageView;
    private Handler handler;


    /**
     * Raw screen coordinates of the last ACTION_DOWN, used to tell a hold from a drag.
     */
    private float startTouchX = 0;
    private float startTouchY = 0;
    /**
     * Starts true so the long-press runnable does nothing until an ACTION_DOWN resets it to false.
     */
    private boolean hasMoved = true;

    // data
    private List<BulbView> bulbViewList;
    private float radius;
    /**
     * Matches the ring geometry: layoutBulbViews steps the angle by PI/4, which gives exactly
     * eight slots.
     */
    private static int MAX_BULB_VIEWS_IN_GROUP = 8;

    // listener
    private BulbGroupListener listener;
    /**
     * Set when the long press expands the group, so the ACTION_UP that ends the same gesture does
     * not collapse it straight away.
     */
    private boolean openedInThisTouchSeries = false;

    /**
     * Posted 700 ms after ACTION_DOWN and cancelled by movement or release. It only expands if the
     * finger has stayed within the move threshold.
     */
    private Runnable mLongPressed = new Runnable() {
        public void run() {
            if(!hasMoved){
                Log.i(TAG,"Long press!");
                show();
                openedInThisTouchSeries = true;
            }
        }
    };


    public BulbGroup(Context context) {
        super(context);
        bulbViewList = new ArrayList<>();
        setUpViews(context);
        handler = new Handler();
    }

    /**
     * The expanded state is defined as the count label being hidden while the group itself is
     * visible. show() and hide() keep these two flags in step.
     */
    public boolean isShowingBulbViews() {
        if (bulbCountLabel.getVisibility() != View.VISIBLE && getVisibility() == View.VISIBLE)  {
            return true;
        } else {
            return false;
        }
    }

    public BulbGroupListener getListener() {
        return listener;
    }

    public List<BulbView> getBulbViews() {
        return bulbViewList;
    }

    /**
     * Builds a new list on each call and skips members that have no Bulb model.
     */
    public ArrayList<Bulb> getBulbs() {
        ArrayList<Bulb> bulbs = new ArrayList<>();
        for (BulbView bulbView : bulbViewList) {
            if (bulbView.getBulb() != null) {
                bulbs.add(bulbView.getBulb());
            }
        }
        return bulbs;
    }

    public interface BulbGroupListener {
        public abstract void removedBulbView(BulbView bulbView, BulbGroup bulbGroup);
        public abstract void lastBulbView(BulbView bulbView, BulbGroup bulbGroup);
    }

    public void setListener(BulbGroupListener listener) {
        this.listener = listener;
    }

    /**
     * The rectangle runs from 5 dp left of and above the centre point to the group image's width
     * and height plus 5 dp beyond it. contains() tests against this rectangle.
     */
    public Rect smallFrame() {
        int[] position = {(int)this.getX(), (int)this.getY()};
        return new Rect(
                position[0] - Helpers.INSTANCE.dpToPx(5),
                position[1] - Helpers.INSTANCE.dpToPx(5),
                position[0] + bulbGroupImageView.getWidth() +Helpers.INSTANCE.dpToPx(5),
                position[1] + bulbGroupImageView.getHeight() +Helpers.INSTANCE.dpToPx(5)
        );
    }

    /**
     * Centred on the overridden centre, sized to the container image. layoutBulbViews uses only
     * its width and height.
     */
    public Rect largeFrame() {
        int[] position = {(int)this.getX(), (int)this.getY()};
        return new Rect(
                position[0] - bulbContainerImageView.getWidth() / 2,
                position[1] - bulbContainerImageView.getHeight() / 2,
                position[0] + bulbContainerImageView.getWidth() / 2,
                position[1] + bulbContainerImageView.getHeight() / 2
        );
    }


    /**
     * A group that still has exactly one member is dissolved. The listener gets that member
     * through lastBulbView, and the list is cleared, so the group becomes invisible below instead
     * of collapsing to a count of 1.
     */
    public void hide() {
        if (bulbViewList.size() == 1) {
            if (listener != null) {
                listener.lastBulbView(bulbViewList.get(0), this);
            }
            bulbViewList.clear();
        }

        for (BulbView bulbView : bulbViewList) {
            bulbView.setVisibility(INVISIBLE);
        }
        bulbView.setVisibility(INVISIBLE);
        bulbContainerImageView.setVisibility(INVISIBLE);
        bulbCountLabel.setVisibility(VISIBLE);
        bulbGroupImageView.setVisibility(VISIBLE);
        if (bulbViewList.size() == 0) {
            this.setVisibility(INVISIBLE);
        } else {
            this.setVisibility(VISIBLE);
        }
    }

    /**
     * Expands the group: the members, the central bulb and the container become visible, and the
     * collapsed icon and count are hidden, which is what isShowingBulbViews checks.
     */
    public void show() {
        for (BulbView bulbView : bulbViewList) {
            bulbView.setVisibility(VISIBLE);
        }
        bulbView.setVisibility(VISIBLE);
        bulbContainerImageView.setVisibility(VISIBLE);
        bulbGroupImageView.setVisibility(INVISIBLE);
        bulbCountLabel.setVisibility(INVISIBLE);
        this.setVisibility(VISIBLE);
    }

    // adds the bulbView to the bulb group
    public void addBulbView(BulbView bulbView) {
        Log.d(TAG, "** Adding view **");
        // A full group rejects the view with only a log entry. The caller's view keeps its old
        // parent and is not added.
        if (bulbViewList.size() >= MAX_BULB_VIEWS_IN_GROUP){
            Log.e(TAG, "Cannot add BulbView to group, already full");
            return;
        }
        else if (bulbViewList.size() == 0) {
            Log.d(TAG, "New coords: " + bulbView.getX() + ", " + bulbView.getY());
            this.setX(bulbView.getX());
            this.setY(bulbView.getY());
            Log.d(TAG, "New coords2: " + this.getX() + ", " + this.getY());
            colorImageView.setImageDrawable(Helpers.INSTANCE.getBulbCircleForColor(this.getContext(), bulbView.getColor()));
            if (this.bulbView != null) {
                this.bulbView.setCenter(new PointF(this.getX(), this.getY()), bulbView.getColor(), bulbView.getBulb().getHue(), bulbView.getBrightness(),bulbView.getBulb().getSaturation(),bulbView.getBulb().getTemperature());
            }
        }
        else {
            // Every later member takes on the first member's colour and light settings, so all
            // members of a group share the same values.
            BulbView template = bulbViewList.get(0);
            bulbView.setColor(template.getColor());
            bulbView.getBulb().setHue(template.getHue());
            bulbView.getBulb().setBrightness(template.getBrightness());
            bulbView.getBulb().setSaturation(template.getSaturation());
            bulbView.getBulb().setTemperature(template.getTemperature());
        }


        bulbViewList.add(bulbView);
        this.bulbView.setColor(bulbViewList.get(0).getColor());
        this.bulbView.setAlpha(1f);

        // A view with a parent can't be added to another ViewGroup, so it is first detached from
        // wherever it was, which may be another BulbGroup.
        if (bulbView.getParent() != null) {
            ((ViewGroup) bulbView.getParent()).removeView(bulbView);
        }
        // The new view follows the current state, so it shows immediately only if the group is
        // expanded.
        if (isShowingBulbViews()) {
            bulbView.setVisibility(VISIBLE);
        } else {
            bulbView.setVisibility(INVISIBLE);
        }
        this.addView(bulbView);
        bulbCountLabel.setText(String.valueOf(bulbViewList.size()));
        layoutBulbViews();
        Log.d(TAG, "total views: " +bulbViewList.size());
    }

    /**
     * Adds the views one by one through the single-view method. Once eight members are reached,
     * the remaining views are refused and left where they were.
     */
    public void addBulbView(List<BulbView> bulbViewList) {
        Log.d(TAG, "** Adding multiple views **");
        for (BulbView bulbView : bulbViewList) {
            this.addBulbView(bulbView);
        }
    }

    // remove bulb view from this group only
    public void removeBulbsView(BulbView bulbView) {
        // The child view is removed only if the view was actually a member. A non-member is just
        // logged.
        if (bulbViewList.remove(bulbView)) {
            this.removeView(bulbView);
            layoutBulbViews();
            bulbCountLabel.setText(String.valueOf(bulbViewList.size()));
        }
        else {
            Log.e(TAG, "Could not remove BulbView from BulbGroup as it is not in BulbGroup");
        }
    }

    /**
     * The target group caps at 8. Any views it refuses stay in this group.
     */
    public void addBulbViewsToBulbGroup(BulbGroup bulbGroup) {
        // The target's addBulbView detaches each view it accepts. removeAll then drops from this
        // list every view that now appears in the target's list. For example, moving 5 views into
        // a group of 6 accepts 2 and leaves 3 here.
        bulbGroup.addBulbView(bulbViewList);
        bulbViewList.removeAll(bulbGroup.getBulbViews());
        // An emptied group shows a blank label instead of "0".
        bulbCountLabel.setText(bulbViewList.isEmpty() ? "" : String.valueOf(bulbViewList.size()));
        layoutBulbViews();
    }

    /**
     * Applies one set of light values to every member and to the central bulb, then moves the
     * group centre to the point.
     */
    public void setCenter(PointF point, int color, int hue, int b, int s, float t) {
        for (BulbView bulbView : bulbViewList) {
            bulbView.setColor(color);
            bulbView.getBulb().setHue(hue);
            bulbView.getBulb().setBrightness(b );
            bulbView.getBulb().setTemperature(t);
            bulbView.getBulb().setSaturation(s);
        }
        if (this.bulbView != null) {
            this.bulbView.setColor(color);
        }
        colorImageView.setImageDrawable(Helpers.INSTANCE.getBulbCircleForColor(this.getContext(), color));
        this.setX(point.x);
        this.setY(point.y);
        this.invalidate();
        this.requestLayout();
    }

    /**
     * Same as the PointF overload, except that members' brightness is left as it is.
     */
    public void setCenter(float x, float y, int color, int hue, int s, float t) {
        for (BulbView bulbView : bulbViewList) {
            bulbView.setColor(color);
            bulbView.getBulb().setHue(hue);
            bulbView.getBulb().setTemperature(t);
            bulbView.getBulb().setSaturation(s);
        }
        if (this.bulbView != null) {
            this.bulbView.setColor(color);
        }
        colorImageView.setImageDrawable(Helpers.INSTANCE.getBulbCircleForColor(this.getContext(), color));
        this.setX(x);
        this.setY(y);
        this.invalidate();
        this.requestLayout();
    }


    /**
     * Inflates the layout into this view. The central bulb gets a fresh Bulb model because
     * BulbView's colour methods dereference it. hide() then leaves the empty group collapsed and
     * invisible.
     */
    private void setUpViews(Context context) {
        View view = inflate(context, R.layout.component_bulb_group, this);

        this.bulbCountLabel = view.findViewById(R.id.bulbCountLabel);
        this.bulbContainerImageView = view.findViewById(R.id.bulbContainerImage);
        this.bulbGroupImageView = view.findViewById(R.id.bulbGroupImage);
        this.bulbView = view.findViewById(R.id.bulbView);
        bulbView.setBulb(new Bulb(null, 0, 1f, 0f, 0f, 0xFF000000));
        this.colorImageView = view.findViewById(R.id.colorView);

        this.hide();
    }

    /**
     * Places the central bulb at the middle of the container frame and the members on a circle,
     * starting at the top (angle -PI/2) and going clockwise by 45°. Example: for a 300 px
     * container where 40 dp is 100 px, the radius is 100, the first member goes to (150, 50) and
     * the second to about (220.7, 79.3).
     */
    private void layoutBulbViews() {
        Log.d(TAG,"++++++++++++layoutBulbViews+++++++++++++++");
        double offset = Math.PI / 4f;
        // Depends on the container's measured width, which is 0 before layout. onLayout therefore
        // repeats this pass once real sizes exist.
        float radius = (bulbContainerImageView.getWidth() - Helpers.INSTANCE.dpToPx(40f))/2f;
        Rect containerFrame = largeFrame();
        Log.d(TAG, "layout frame: " +containerFrame.toString());
        double angle = -Math.PI/2f;
        Log.d(TAG, "angle: " +angle);

        // Coordinates are local to this group: the width/2 and height/2 of the frame, not its
        // screen position.
        bulbView.setPos(containerFrame.width()/2f, containerFrame.height()/2f);

        for (BulbView bulbView : bulbViewList) {
            bulbView.setPos((float)(containerFrame.width()/2f + radius * Math.cos(angle)), (float)(containerFrame.height()/2f + radius * Math.sin(angle)));
            Log.d(TAG,"layed out view: " +bulbView.getFrame());
            angle += offset;

            this.bulbView.setAlpha(1f);
        }
        Log.d(TAG,"++++++++++++layoutBulbViews+++++++++++++++");
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The ring is recomputed only when the bounds changed, because the radius comes from the
        // container width.
        if (changed) {
            layoutBulbViews();
        }
    }


    /**
     * Uses raw screen coordinates and always returns false, so the caller keeps handling the
     * gesture. A move beyond a squared distance of 10 px (about 3.2 px) cancels the pending long
     * press.
     */
    public boolean recieveTouch(MotionEvent event) {
        int action = MotionEventCompat.getActionMasked(event);
        float x = event.getRawX(), y = event.getRawY();
        Log.d(TAG, "RECIEVED action: " + x + ", " + y);
        switch (action) {
            case MotionEvent.ACTION_MOVE  :
                if ((startTouchX - x)*(startTouchX -x) + (startTouchY - y)*(startTouchY - y)  > 10) {
                    handler.removeCallbacks(mLongPressed);
                    hasMoved = true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP    :
                Log.d(TAG, "UP");
                // A release inside the expanded ring removes at most one member, the first whose
                // hit square contains the point. The break makes removing from the list while
                // iterating over it safe.
                if (this.isShowingBulbViews() && this.containsLarge(x,y)) {
                    for (BulbView bulbView : bulbViewList) {
                        Log.d(TAG, "bulbView: " + bulbView.getFrame().toString());
                        if (bulbView.contains(x,y)) {
                            Log.d(TAG, "contained");

                            bulbViewList.remove(bulbView);
                            if (listener != null) {
                                listener.removedBulbView(bulbView, this);
                            }
                            removeView(bulbView);
                            Log.d(TAG, "removed View: " + bulbView.getFrame());
                            bulbCountLabel.setText(String.valueOf(bulbViewList.size()));
                            layoutBulbViews();
                            break;
                        }
                    }
                    // Releasing inside the expanded group collapses it, unless this same gesture
                    // opened it.
                    if (!openedInThisTouchSeries) {
                        this.hide();
                    }
                }
                // Runs for every release or cancel, so the next gesture starts with no pending
                // long press and a cleared flag.
                openedInThisTouchSeries = false;
                handler.removeCallbacks(mLongPressed);
                break;
            case MotionEvent.ACTION_DOWN:
                Log.d(TAG, "DOWN");
                // Any earlier pending runnable is cleared before a new one is posted, so only one
                // long press can be queued.
                handler.removeCallbacks(mLongPressed);
                handler.postDelayed(mLongPressed, 700);
                startTouchX = x;
                startTouchY = y;
                hasMoved = false;
                 break;
            default:
                return false;
        }


        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    /**
     * X means the container's centre: the stored left edge is x minus half the container width.
     * Before setUpViews assigns the container, the value passes through unchanged.
     */
    @Override
    public void setX(float x) {
        if (this.bulbContainerImageView != null) {
            super.setX(x - this.bulbContainerImageView.getWidth() / 2f);
        } else {
            super.setX(x);
        }
    }

    @Override
    public void setY(float y) {
        if (this.bulbContainerImageView != null) {
            super.setY(y - this.bulbContainerImageView.getHeight() / 2f);
        } else {
            super.setY(y);
        }
    }

    @Override
    public float getX() {
        if (this.bulbContainerImageView != null) {
            return super.getX() + this.bulbContainerImageView.getWidth() / 2f;
        } else {
            return super.getX();
        }
    }

    @Override
    public float getY() {
        if (this.bulbContainerImageView != null) {
            return super.getY() + this.bulbContainerImageView.getHeight() / 2f;
        } else {
            return super.getY();
        }
    }

    /**
     * Casts the coordinates to int (truncating them) and tests them against smallFrame.
     */
    public boolean contains(float x, float y){
        return smallFrame().contains((int) x, (int) y);
    }

    public boolean containsLarge(float x, float y){
        return largeFrame().contains((int) x, (int) y);
    }

    public boolean contains(PointF point){
        return smallFrame().contains((int) point.x, (int) point.y);
    }

    public boolean containsLarge(PointF point){
        return largeFrame().contains((int) point.x, (int) point.y);
    }

    /**
     * The group's light values are read from its first member, and 0 is returned when the group is
     * empty. addBulbView keeps all members equal.
     */
    public int getSaturation() {
        if (bulbViewList.size() > 0) {
            return bulbViewList.get(0).getSaturation();
        } else return 0;
    }


    public int getHue() {
        if (bulbViewList.size() > 0) {
            return bulbViewList.get(0).getHue();
        } else return 0;
    }

    public float getTemperature() {
        if (bulbViewList.size() > 0) {
            return bulbViewList.get(0).getTemperature();
        } else return 0f;
    }

    public int getBrightness() {
        if (bulbViewList.size() > 0) {
            return bulbViewList.get(0).getBrightness();
        } else return 0;
    }

}
