// Stand-in for Sceneform (com.google.ar.sceneform, not served by any registry): the AR view. The renderer (Filament,
// native) is not rebuilt, so nothing is drawn; while attached, each display frame updates the ARCore session (once one
// is set up and resumed) and then the scene's update listeners.
package com.google.ar.sceneform;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Choreographer;
import android.view.SurfaceView;

import com.google.ar.core.Frame;
import com.google.ar.core.Session;
import com.google.ar.core.exceptions.CameraNotAvailableException;
import com.google.ar.sceneform.rendering.PlaneRenderer;

public class ArSceneView extends SurfaceView implements Choreographer.FrameCallback {
    private final Scene scene = new Scene();
    private final PlaneRenderer planeRenderer = new PlaneRenderer();
    private Session session;
    private boolean resumed;
    private Frame arFrame;
    private long lastFrameNanos;

    public ArSceneView(Context context) {
        this(context, null);
    }

    public ArSceneView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Scene getScene() { return scene; }

    public PlaneRenderer getPlaneRenderer() { return planeRenderer; }

    public void setupSession(Session session) { this.session = session; }

    /** The ARCore frame of the latest update, or null before the first one. */
    public Frame getArFrame() { return arFrame; }

    public void resume() throws CameraNotAvailableException {
        if (session != null && !resumed) session.resume();
        resumed = session != null;
    }

    public void pause() {
        if (session != null && resumed) session.pause();
        resumed = false;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        lastFrameNanos = 0;
        Choreographer.getInstance().postFrameCallback(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        Choreographer.getInstance().removeFrameCallback(this);
        super.onDetachedFromWindow();
    }

    @Override
    public void doFrame(long frameTimeNanos) {
        Choreographer.getInstance().postFrameCallback(this);
        if (resumed) {
            try {
                arFrame = session.update();
            } catch (CameraNotAvailableException e) {
                return;
            }
        }
        scene.dispatchUpdate(new FrameTime(lastFrameNanos == 0 ? 0 : frameTimeNanos - lastFrameNanos));
        lastFrameNanos = frameTimeNanos;
    }
}
