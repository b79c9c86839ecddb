package me.jalnerel.jalnerel.customui;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The editable room name in the group scene editor's device list: a StatefulEditText.
 */
public class CustomEditText extends StatefulEditText {

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
