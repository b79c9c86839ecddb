/*
 * Holds typed references to the views of the activity_sceneform_arcore layout: a FrameLayout root
 * with three floating action buttons, a fragment container, an image, a nested FrameLayout and a
 * plain view. inflate builds the tree and passes its root to bind. bind looks up each required
 * child by id in a fixed order and builds the binding only when every one is found. The fields are
 * final, so a binding always refers to the views it was bound with.
 */
package me.jalnerel.jalnerel.layoutassistant.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import me.jalnerel.jalnerel.layoutassistant.R;

public final class ActivitySceneformArcoreBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FloatingActionButton changeLight;

  @NonNull
  public final FloatingActionButton planeModeButton;

  @NonNull
  public final FragmentContainerView sceneformFragment;

  @NonNull
  public final FloatingActionButton shopButton;

  @NonNull
  public final ImageView tapIcon;

  @NonNull
  public final FrameLayout tapLayout;

  /**
   * Declared as plain View, so bind accepts any view class under this id and callers get only View
   * methods.
   */
  @NonNull
  public final View view;

  private ActivitySceneformArcoreBinding(@NonNull FrameLayout rootView,
      @NonNull FloatingActionButton changeLight, @NonNull FloatingActionButton planeModeButton,
      @NonNull FragmentContainerView sceneformFragment, @NonNull FloatingActionButton shopButton,
      @NonNull ImageView tapIcon, @NonNull FrameLayout tapLayout, @NonNull View view) {
    this.rootView = rootView;
    this.changeLight = changeLight;
    this.planeModeButton = planeModeButton;
    this.sceneformFragment = sceneformFragment;
    this.shopButton = shopButton;
    this.tapIcon = tapIcon;
    this.tapLayout = tapLayout;
    this.view = view;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySceneformArcoreBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflater drops the root's XML layout params, and the tree stays
    // detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySceneformArcoreBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_sceneform_arcore, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySceneformArcoreBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id, which is then reported.
    int id;
    // id always holds the id of the lookup last tried, so after a break it names the first missing
    // view. For example, if changeLight and planeModeButton are found but sceneform_fragment is
    // not, id is R.id.sceneform_fragment and shopButton onward are never searched.
    missingId: {
      id = R.id.changeLight;
      // The result of findViewById is cast to the declared type on assignment. A view with the
      // right id but an unrelated class throws ClassCastException, not the missing-view exception.
      FloatingActionButton changeLight = rootView.findViewById(id);
      if (changeLight == null) {
        break missingId;
      }

      id = R.id.planeModeButton;
      FloatingActionButton planeModeButton = rootView.findViewById(id);
      if (planeModeButton == null) {
        break missingId;
      }

      id = R.id.sceneform_fragment;
      FragmentContainerView sceneformFragment = rootView.findViewById(id);
      if (sceneformFragment == null) {
        break missingId;
      }

      id = R.id.shopButton;
      FloatingActionButton shopButton = rootView.findViewById(id);
      if (shopButton == null) {
        break missingId;
      }

      id = R.id.tapIcon;
      ImageView tapIcon = rootView.findViewById(id);
      if (tapIcon == null) {
        break missingId;
      }

      id = R.id.tapLayout;
      FrameLayout tapLayout = rootView.findViewById(id);
      if (tapLayout == null) {
        break missingId;
      }

      id = R.id.view;
      View view = rootView.findViewById(id);
      if (view == null) {
        break missingId;
      }

      // The root is cast to FrameLayout only after all seven lookups succeed. A root of another
      // type fails here, after every child was found.
      return new ActivitySceneformArcoreBinding((FrameLayout) rootView, changeLight,
          planeModeButton, sceneformFragment, shopButton, tapIcon, tapLayout, view);
    }
    // getResourceName turns the int id into its full package:id/name form, so the message shows a
    // readable name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
