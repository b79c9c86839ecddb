/*
 * Wraps the activity_canvas_layout_creator layout, whose root is itself a FragmentContainerView,
 * so no child lookups are needed. Either inflate overload builds the tree and passes its root to
 * bind. bind casts that root and stores the same object in both the private rootView and the
 * public fragmentContainer field.
 */
package me.jalnerel.jalnerel.layoutassistant.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;

import me.jalnerel.jalnerel.layoutassistant.R;

public final class ActivityCanvasLayoutCreatorBinding implements ViewBinding {
  @NonNull
  private final FragmentContainerView rootView;

  @NonNull
  public final FragmentContainerView fragmentContainer;

  private ActivityCanvasLayoutCreatorBinding(@NonNull FragmentContainerView rootView,
      @NonNull FragmentContainerView fragmentContainer) {
    this.rootView = rootView;
    this.fragmentContainer = fragmentContainer;
  }

  @Override
  @NonNull
  public FragmentContainerView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityCanvasLayoutCreatorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCanvasLayoutCreatorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent lets the inflater build layout params for it, while false holds back
    // attaching so that addView below runs only when asked. attachToParent true needs a non-null
    // parent, or addView throws.
    View root = inflater.inflate(R.layout.activity_canvas_layout_creator, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityCanvasLayoutCreatorBinding bind(@NonNull View rootView) {
    // Catches a null root before the cast, so the failure names the argument instead of surfacing
    // as a bare cast or dereference error.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root of any other type throws ClassCastException here. fragmentContainer and rootView
    // therefore always point to one object.
    FragmentContainerView fragmentContainer = (FragmentContainerView) rootView;

    return new ActivityCanvasLayoutCreatorBinding((FragmentContainerView) rootView,
        fragmentContainer);
  }
}
