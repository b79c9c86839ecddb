/*
 * Shows one scene or animation entry as an image, a name label, a type icon and an optional
 * watermark, all inflated from one layout. Every constructor chains to the three-argument one,
 * which calls initView once to inflate the children and look them up, so each setter depends on
 * that having run. The scene and animation setters take the drawable and the name from the model
 * and then choose the type icon. The public isOneFill flag is read each time setAnimation runs,
 * and when it is set the paint-bucket icon takes priority over the rhythm, game and colour icons.
 */
package me.jalnerel.jalnerel.customui;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import me.jalnerel.jalnerel.R;
import me.jalnerel.jalnerel.models.Accessory;
import me.jalnerel.jalnerel.models.Animation;
import me.jalnerel.jalnerel.models.Effect;
import me.jalnerel.jalnerel.models.SimpleScene;

/**
 * I am a view showing a scene's image, name, type icon and an optional watermark.
 */

public class SceneView extends ConstraintLayout {

    /**
     * Kept so initView can inflate the layout with the same context the view was created with.
     */
    private Context context;

    private ImageView effectImageView;
    private TextView effectNameText;
    private ImageView pluginTypeIcon;
    private ImageView watermark;

    /**
     * Read only when setAnimation is called, so it must be set before binding an animation;
     * changing it afterwards does not update an icon already shown.
     */
    public boolean isOneFill = false;

    public SceneView(Context context) {
        this(context, null);
    }

    public SceneView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SceneView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        // Runs after super so inflate attaches the children to this fully constructed layout.
        initView();
    }

    private void initView() {
        // Passing this as the root attaches the layout's children directly to this view; the
        // findViewById calls below depend on those ids being in that layout.
        inflate(context, R.layout.color_scene_layout, this);
        effectImageView = findViewById(R.id.effectImageView);
        effectNameText = findViewById(R.id.effectNameTextView);
        pluginTypeIcon = findViewById(R.id.sceneTypeIcon);
        watermark = findViewById(R.id.sceneWatermark);

        // Round the image view
        effectImageView.setClipToOutline(true);
    }

    /**
     * A null drawable is skipped, so the previously shown image stays rather than being cleared.
     */
    public void setEffectImageDrawable(Drawable effectImageDrawable) {
        if (effectImageDrawable != null) {
            effectImageView.setImageDrawable(effectImageDrawable);
        }
    }

    /**
     * A resource id of 0 is skipped and the current text is kept, because 0 is never a valid
     * resource id.
     */
    public void setEffectNameText(int resId) {
        if (resId != 0) {
            effectNameText.setText(resId);
        }
    }

    public void setEffectNameText(CharSequence text) {
        effectNameText.setText(text);
    }

    /**
     * A colour of 0 (fully transparent) is treated as no colour and ignored, so this method cannot
     * set transparent text.
     */
    public void setEffectNameTextColor(int colour) {
        if (colour != 0) {
            effectNameText.setTextColor(colour);
        }
    }

    /**
     * Builds a new typeface from the current one with the requested style, such as Typeface.BOLD,
     * so the font family is kept.
     */
    public void setEffectNameTextTypeFace(int style) {
        effectNameText.setTypeface(Typeface.create(effectNameText.getTypeface(), style));
    }

    /**
     * The conflicting name and accessory associated with it.
     *
     * @param effectName The name of the animation/scene/command
     * @param jalnerel   The Jalnerel that the conflicting name was found on
     */
    public void setConflictedName(String effectName, Accessory jalnerel) {
        // Uses the CharSequence overload, so a null name shows an empty label.
        setEffectNameText(effectName);
    }

    /**
     * isSmarterPartner chooses which drawable variant the scene returns, and the type icon is the
     * colour icon in every case.
     */
    public void setSimpleScene(SimpleScene scene, boolean isSmarterPartner) {
        setEffectImageDrawable(scene.getDrawable(isSmarterPartner));
        setEffectNameText(scene.getName());
        pluginTypeIcon.setImageResource(R.drawable.ic_colour);
    }

    /**
     * Custom scenes request the drawable with true. pluginType is used directly as a drawable
     * resource id. A watermarkType of -1 hides the watermark, and any other value is shown as a
     * drawable resource. Setting GONE explicitly also hides a watermark left over from an earlier
     * bind.
     */
    public void setCustomSimpleScene(SimpleScene scene, int pluginType, int watermarkType) {
        setEffectImageDrawable(scene.getDrawable(true));
        setEffectNameText(scene.getName());
        pluginTypeIcon.setImageResource(pluginType);
        if (watermarkType != -1) {
            watermark.setImageResource(watermarkType);
            watermark.setVisibility(VISIBLE);
        } else {
            watermark.setVisibility(GONE);
        }
    }

    /**
     * The icon is chosen in this order: isOneFill, then rhythm, then game, then colour. The game
     * icon needs both the GAME feature and touch support, so a game animation on an accessory
     * without touch support gets the colour icon.
     */
    public void setAnimation(Animation animation, Accessory jalnerel) {
        setEffectImageDrawable(animation.getDrawable(jalnerel.isSmarterPartnerProduct()));
        setEffectNameText(animation.getName());
        if (isOneFill) {
            pluginTypeIcon.setImageResource(R.drawable.ic_paint_bucket);
        } else {
            if (animation.isRhythmAnimation()) {
                pluginTypeIcon.setImageResource(R.drawable.ic_rhythm_music);
            } else if (animation.hasFeature(Effect.EffectFeature.GAME) && jalnerel.supportsTouchFeature()) {
                pluginTypeIcon.setImageResource(R.drawable.ic_puzzle);
            } else {
                pluginTypeIcon.setImageResource(R.drawable.ic_colour);
            }
        }
    }

    /**
     * When isCustomScene is false, this delegates to the two-argument overload. The true branch
     * applies the same drawable, name and icon order itself.
     */
    public void setAnimation(Animation animation, Accessory jalnerel, boolean isCustomScene) {
        if (!isCustomScene) {
            setAnimation(animation, jalnerel);
        } else {
            setEffectImageDrawable(animation.getDrawable(jalnerel.isSmarterPartnerProduct()));
            setEffectNameText(animation.getName());
            if(isOneFill) {
                pluginTypeIcon.setImageResource(R.drawable.ic_paint_bucket);
            } else if (animation.isRhythmAnimation()) {
                pluginTypeIcon.setImageResource(R.drawable.ic_rhythm_music);
            } else if (animation.hasFeature(Effect.EffectFeature.GAME) && jalnerel.supportsTouchFeature()) {
                pluginTypeIcon.setImageResource(R.drawable.ic_puzzle);
            } else {
                pluginTypeIcon.setImageResource(R.drawable.ic_colour);
            }
        }
    }

}
