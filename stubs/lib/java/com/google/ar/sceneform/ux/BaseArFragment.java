// Stand-in for Sceneform UX (com.google.ar.sceneform.ux, not served by any registry): a fragment showing an
// ArSceneView; a tap is hit-tested against the latest ARCore frame and reported when it lands on a tracked plane.
package com.google.ar.sceneform.ux;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.ar.core.Frame;
import com.google.ar.core.HitResult;
import com.google.ar.core.Plane;
import com.google.ar.core.exceptions.CameraNotAvailableException;
import com.google.ar.sceneform.ArSceneView;

public abstract class BaseArFragment extends Fragment {
    public interface OnTapArPlaneListener {
        void onTapPlane(HitResult hitResult, Plane plane, MotionEvent motionEvent);
    }

    private ArSceneView arSceneView;
    /**
     * Both selection visual methods are empty, so selection shows nothing; Sceneform's fragment
     * draws a footprint under the selected node.
     */
    private final TransformationSystem transformationSystem = new TransformationSystem(new SelectionVisualizer() {
        @Override public void applySelectionVisual(BaseTransformableNode node) { }
        @Override public void removeSelectionVisual(BaseTransformableNode node) { }
    });
    private OnTapArPlaneListener onTapArPlaneListener;

    public ArSceneView getArSceneView() {
        if (arSceneView == null) arSceneView = new ArSceneView(requireContext());
        return arSceneView;
    }

    public TransformationSystem getTransformationSystem() {
        return transformationSystem;
    }

    public void setOnTapArPlaneListener(OnTapArPlaneListener onTapArPlaneListener) {
        this.onTapArPlaneListener = onTapArPlaneListener;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ArSceneView view = getArSceneView();
        if (view.getParent() != null) ((ViewGroup) view.getParent()).removeView(view);
        // Nodes are never hit-tested, so node touch listeners and gestures get nothing, unlike
        // Sceneform.
        view.setOnTouchListener((v, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_UP) onTap(event);
            return true;
        });
        return view;
    }

    private void onTap(MotionEvent event) {
        Frame frame = arSceneView.getArFrame();
        if (frame == null || onTapArPlaneListener == null) return;
        for (HitResult hit : frame.hitTest(event)) {
            if (hit.getTrackable() instanceof Plane && ((Plane) hit.getTrackable()).isPoseInPolygon(hit.getHitPose())) {
                onTapArPlaneListener.onTapPlane(hit, (Plane) hit.getTrackable(), event);
                return;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // No Session is created here, unlike Sceneform's fragment; setupSession must be called on
        // the view first.
        try {
            getArSceneView().resume();
        } catch (CameraNotAvailableException e) {
            // no camera: the view stays without AR frames
        }
    }

    @Override
    public void onPause() {
        getArSceneView().pause();
        super.onPause();
    }
}
