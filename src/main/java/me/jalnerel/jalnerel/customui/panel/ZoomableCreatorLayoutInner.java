package me.jalnerel.jalnerel.customui.panel;

import android.content.Context;
import android.widget.RelativeLayout;

/**
 * The layer inside ZoomableCreatorLayout that holds the panels and turns with the layout.
 */
public class ZoomableCreatorLayoutInner extends RelativeLayout {

    public ZoomableCreatorLayoutInner(Context context) {
        super(context);
    }
}
