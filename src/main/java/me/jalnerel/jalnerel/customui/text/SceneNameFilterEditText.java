package me.jalnerel.jalnerel.customui.text;

import android.content.Context;
import android.text.InputFilter;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * Text field for scene names; init() keeps emoji out of the name.
 */
public class SceneNameFilterEditText extends AppCompatEditText {

    public SceneNameFilterEditText(Context context) {
        super(context);
    }

    public void init() {
        setFilters(new InputFilter[]{new EmojiExcludeFilter()});
    }
}
