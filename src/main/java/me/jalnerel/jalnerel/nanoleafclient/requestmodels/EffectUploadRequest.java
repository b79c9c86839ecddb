/*
 * Packages an animation for upload as metadata plus payload, deriving the metadata type from the
 * animation.
 */
package me.jalnerel.jalnerel.nanoleafclient.requestmodels;

import java.util.List;

import me.jalnerel.jalnerel.Constants;
import me.jalnerel.jalnerel.models.Animation;

public class EffectUploadRequest {
    private EffectMetadata metadata;

    private Animation payload;

    public EffectUploadRequest(String name, String description, List<String> tags, Animation animation) {
        String type;

        // Only plugin animations whose plugin type is "rhythm" are labelled "music"; every other
        // animation, non-plugin ones included, is "color".
        if (animation.getAnimationType().equals(Constants.ANIMATION_TYPE.PLUGIN) &&
                animation.getPluginType().equals("rhythm")) {
            type = "music";
        } else {
            type = "color";
        }

        this.metadata = new EffectMetadata(name, description, type, tags);
        // The payload is a new Animation constructed from the argument rather than the argument
        // itself.
        this.payload = new Animation(animation);
    }

    public Animation getPayload() {
        return payload;
    }

    public void setPayload(Animation payload) {
        this.payload = payload;
    }

    public EffectMetadata getMetadata() {
        return metadata;
    }

    public void setMetadata(EffectMetadata metadata) {
        this.metadata = metadata;
    }
}
