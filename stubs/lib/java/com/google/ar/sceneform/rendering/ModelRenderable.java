// Stand-in for Sceneform (com.google.ar.sceneform, not served by any registry): a 3D model. Sceneform's engine
// (Filament, native) is not rebuilt, so a model is only its source; nothing is drawn.
package com.google.ar.sceneform.rendering;

import android.content.Context;
import android.net.Uri;

import java.util.concurrent.CompletableFuture;

public class ModelRenderable {
    private final Uri source;

    private ModelRenderable(Uri source) {
        this.source = source;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public String toString() {
        return "ModelRenderable{" + source + "}";
    }

    public static final class Builder {
        private Uri source;

        public Builder setSource(Context context, Uri source) {
            this.source = source;
            return this;
        }

        public CompletableFuture<ModelRenderable> build() {
            CompletableFuture<ModelRenderable> future = new CompletableFuture<>();
            if (source == null) future.completeExceptionally(new IllegalStateException("ModelRenderable source not set"));
            else future.complete(new ModelRenderable(source));
            return future;
        }
    }
}
