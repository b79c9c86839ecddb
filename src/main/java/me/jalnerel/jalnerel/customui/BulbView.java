/*
 * A bulb marker view tied to a Bulb model, positioned by an anchor point rather than its top-left
 * corner. setPos and the getX/getY overrides convert between the anchor and the view's edges: the
 * anchor is the horizontal centre, 20 dp above the bottom edge. setBulb pushes the model's
 * position, colour and order number into the inflated layout, and the colour getters read straight
 * from the model, so a model must be set before they are used.
 */
package me.jalnerel.jalnerel.customui;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import me.jalnerel.jalnerel.Helpers;
import me.jalnerel.jalnerel.R;
import me.jalnerel.jalnerel.models.Bulb;

public class BulbView extends RelativeLayout {

    private static String TAG = "BulbView";
    // values
    public static int BULB_WIDTH = 50;
    public static int BULB_HEIGHT = 90;
    public static int BULB_WIDTH_AND_HEIGHT = 40;

    // ui
    private ImageView magnifierImageView;
    private ImageView magnifiedColorView;
    private TextView orderLabel;
    private ImageView backgroundImageView;

    private Bulb bulb;

    /**
     * Leaves bulb null, so setBulb must be called before any getter or setColor, as BulbGroup does
     * for its central bulb.
     */
    public BulbView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setUpViews(context);
    }

    public BulbView(Context context, Bulb bulb){
        super(context,null);
        this.bulb  = bulb;
        this.setUpViews(context);
        this.setBulb(bulb);

    }

    public BulbView(Context context, AttributeSet attrs, Bulb bulb) {
        super(context,attrs);
        this.bulb  = bulb;
        this.setUpViews(context);
        this.setBulb(bulb);

    }

    /**
     * Writes the point and light values into the model, then reapplies them through setBulb so the
     * position and colour update together. Without a model, the view is only redrawn.
     */
    public void setCenter(PointF point, int color, int hue, int b, int s, float t) {
        if (bulb != null) {
            bulb.setX(point.x);
            bulb.setY(point.y);
            bulb.setColor(color);
            bulb.setHue(hue);
            bulb.setBrightness(b);
            bulb.setSaturation(s);
            bulb.setTemperature(t);
            setBulb(bulb);
        }

        this.invalidate();
        this.requestLayout();
      }

    public Bulb getBulb(){
        return bulb;
    }

    /**
     * Order values of 0 or less clear the label instead of showing a number.
     */
    public void setBulb(Bulb bulb ) {
        this.bulb  = bulb;
        this.setPos(bulb.getX(), bulb.getY());
        this.setColor(bulb.getColor());
        if (bulb.getOrder() > 0) {
            this.orderLabel.setText(String.valueOf(bulb.getOrder()));
        }
        else {
            this.orderLabel.setText("");
        }
    }

    public int getColor() {
        return bulb.getColor();
    }

    public int getHue() {
        return bulb.getHue();
    }

    public int getSaturation() {
        return bulb.getSaturation();
    }

    public float getTemperature() {
        return bulb.getTemperature();
    }

    public int getBrightness() {
        return bulb.getBrightness();
    }

    /**
     * Changes the model as well as the label background and the magnified colour circle.
     */
    public void setColor(int color) {
        bulb.setColor(color);

        orderLabel.setBackgroundColor(color);
        magnifiedColorView.setImageDrawable(Helpers.INSTANCE.getBulbCircleForColor(this.getContext(), color));
        this.invalidate();
    }

    public void showMagnifierView(boolean show) {
        if (show) {
            magnifierImageView.setVisibility(VISIBLE);
            magnifiedColorView.setVisibility(VISIBLE);
        } else {
            magnifierImageView.setVisibility(INVISIBLE);
            magnifiedColorView.setVisibility(INVISIBLE);
        }
        this.requestLayout();
    }

    public boolean showMagnifierView() {
      return magnifierImageView.getVisibility() == VISIBLE ? true : false ;
    }


    /**
     * The magnifier starts hidden. showMagnifierView(true) is needed to reveal it.
     */
    private void setUpViews(Context context) {
        View view = inflate(context, R.layout.component_bulb, this);
        this.orderLabel = view.findViewById(R.id.orderView);
        this.magnifierImageView = view.findViewById(R.id.magnifierImage);
        this.magnifiedColorView = view.findViewById(R.id.magnifiedColorView);
        this.backgroundImageView = view.findViewById(R.id.bulbImage);
        this.showMagnifierView(false);
    }

    /**
     * Example with 1 dp = 1 px: setPos(200, 300) sets the left edge to 200 − 25 = 175 and the top
     * to 300 − 90 + 20 = 230. For a 50 × 90 view, getX and getY then return 200 and 300 again.
     */
    public void setPos(float x, float y) {
        this.setX(x - Helpers.INSTANCE.dpToPx(BULB_WIDTH)/2f);
        this.setY(y - Helpers.INSTANCE.dpToPx(BULB_HEIGHT) + Helpers.INSTANCE.dpToPx(BULB_WIDTH_AND_HEIGHT)/2f);
    }

    @Override
    public float getX() {
        return super.getX() + this.getWidth() /2f;
    }

    @Override
    public float getY() {
        // Uses the view's actual height, so the anchor matches setPos only when the view is laid
        // out at BULB_HEIGHT.
        return super.getY() + this.getHeight() - Helpers.INSTANCE.dpToPx(BULB_WIDTH_AND_HEIGHT)/2f;
    }

    /**
     * The hit area is a square centred on the anchor, with a half-side of half BULB_WIDTH in
     * pixels plus the value of Helpers.pxToDp(5).
     */
    public boolean contains(float x, float y) {
        Log.d(TAG, "Set pos. height: " + this.getWidth() + ", " + x + "," + y);
        int[] position = {(int)this.getX(), (int)this.getY()};
        Rect rect = new Rect(
                position[0] - (int)(Helpers.INSTANCE.dpToPx(BULB_WIDTH)/2f) - Helpers.INSTANCE.pxToDp(5),
                position[1] - (int)(Helpers.INSTANCE.dpToPx(BULB_WIDTH)/2f) - Helpers.INSTANCE.pxToDp(5),
                position[0] + (int)(Helpers.INSTANCE.dpToPx(BULB_WIDTH)/2f) + Helpers.INSTANCE.pxToDp(5),
                position[1] + (int)(Helpers.INSTANCE.dpToPx(BULB_WIDTH)/2f) + Helpers.INSTANCE.pxToDp(5)
        );
        return rect.contains((int) x, (int) y);
    }

    public boolean contains(PointF point) {
        int[] position = {(int)this.getX(), (int)this.getY()};
        Rect rect = new Rect(
                position[0] - (int)(Helpers.INSTANCE.dpToPx(BULB_WIDTH)/2f) - Helpers.INSTANCE.pxToDp(5),
                position[1] - (int)(Helpers.INSTANCE.dpToPx(BULB_WIDTH)/2f) - Helpers.INSTANCE.pxToDp(5),
                position[0] + (int)(Helpers.INSTANCE.dpToPx(BULB_WIDTH)/2f) + Helpers.INSTANCE.pxToDp(5),
                position[1] + (int)(Helpers.INSTANCE.dpToPx(BULB_WIDTH)/2f) + Helpers.INSTANCE.pxToDp(5)
        );
        return rect.contains((int) point.x, (int) point.y);
    }

    /**
     * A square of BULB_WIDTH dp starting at the background image's position on screen, used here
     * only for logging.
     */
    public Rect getFrame() {
        int[] loc = new int[2];
        backgroundImageView.getLocationOnScreen(loc);
        return new Rect(
                loc[0],
                loc[1],
                loc[0]+ Helpers.INSTANCE.dpToPx(BULB_WIDTH),
                loc[1]+ Helpers.INSTANCE.dpToPx(BULB_WIDTH)
        );
    }
}
