/*
 * Holds typed references to the fragment_plane_detection_mode layout: a LinearLayout root with
 * three RelativeLayout containers, three text views, two buttons and two images. Either inflate
 * overload builds the tree and hands it to bind. bind resolves ten required children by id in
 * alphabetical id order and builds the binding only if all are present. A failed lookup ends bind
 * with a NullPointerException naming the id. The root's type is checked only by the cast when the
 * binding is built.
 */
package me.jalnerel.jalnerel.layoutassistant.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import me.jalnerel.jalnerel.layoutassistant.R;

public final class FragmentPlaneDetectionModeBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RelativeLayout guideOptionLayout;

  /**
   * Typed as RelativeLayout, not Button, so callers get ViewGroup methods here; verticalButton is
   * declared the same way.
   */
  @NonNull
  public final RelativeLayout horizontalButton;

  @NonNull
  public final TextView modeGuide;

  @NonNull
  public final TextView modeSelectionSubtitle;

  @NonNull
  public final TextView modeSelectionTitle;

  @NonNull
  public final Button nextButton;

  /**
   * nonTexturedWall and texturedWall are both ImageViews; bind needs each under its own id.
   */
  @NonNull
  public final ImageView nonTexturedWall;

  @NonNull
  public final Button skipGuide;

  @NonNull
  public final ImageView texturedWall;

  @NonNull
  public final RelativeLayout verticalButton;

  /**
   * Private; bind is the only caller and has already checked every argument for null.
   */
  private FragmentPlaneDetectionModeBinding(@NonNull LinearLayout rootView,
      @NonNull RelativeLayout guideOptionLayout, @NonNull RelativeLayout horizontalButton,
      @NonNull TextView modeGuide, @NonNull TextView modeSelectionSubtitle,
      @NonNull TextView modeSelectionTitle, @NonNull Button nextButton,
      @NonNull ImageView nonTexturedWall, @NonNull Button skipGuide,
      @NonNull ImageView texturedWall, @NonNull RelativeLayout verticalButton) {
    this.rootView = rootView;
    this.guideOptionLayout = guideOptionLayout;
    this.horizontalButton = horizontalButton;
    this.modeGuide = modeGuide;
    this.modeSelectionSubtitle = modeSelectionSubtitle;
    this.modeSelectionTitle = modeSelectionTitle;
    this.nextButton = nextButton;
    this.nonTexturedWall = nonTexturedWall;
    this.skipGuide = skipGuide;
    this.texturedWall = texturedWall;
    this.verticalButton = verticalButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPlaneDetectionModeBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attaching, so the root's XML layout params are dropped.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPlaneDetectionModeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only shapes the root's layout params here. Attaching is left to the branch below,
    // which needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_plane_detection_mode, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPlaneDetectionModeBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id, which is then reported.
    int id;
    // id is set before each lookup, so a break leaves it on the first missing view. For example,
    // with guideOptionLayout through nonTexturedWall found but skipGuide absent, id is
    // R.id.skipGuide, and texturedWall and verticalButton are never searched.
    missingId: {
      id = R.id.guideOptionLayout;
      // The assignment casts the result of findViewById. A view with this id but an unrelated
      // class throws ClassCastException rather than the missing-view error.
      RelativeLayout guideOptionLayout = rootView.findViewById(id);
      if (guideOptionLayout == null) {
        break missingId;
      }

      id = R.id.horizontalButton;
      RelativeLayout horizontalButton = rootView.findViewById(id);
      if (horizontalButton == null) {
        break missingId;
      }

      id = R.id.modeGuide;
      TextView modeGuide = rootView.findViewById(id);
      if (modeGuide == null) {
        break missingId;
      }

      id = R.id.modeSelectionSubtitle;
      TextView modeSelectionSubtitle = rootView.findViewById(id);
      if (modeSelectionSubtitle == null) {
        break missingId;
      }

      id = R.id.modeSelectionTitle;
      TextView modeSelectionTitle = rootView.findViewById(id);
      if (modeSelectionTitle == null) {
        break missingId;
      }

      id = R.id.nextButton;
      Button nextButton = rootView.findViewById(id);
      if (nextButton == null) {
        break missingId;
      }

      id = R.id.nonTexturedWall;
      ImageView nonTexturedWall = rootView.findViewById(id);
      if (nonTexturedWall == null) {
        break missingId;
      }

      id = R.id.skipGuide;
      Button skipGuide = rootView.findViewById(id);
      if (skipGuide == null) {
        break missingId;
      }

      id = R.id.texturedWall;
      ImageView texturedWall = rootView.findViewById(id);
      if (texturedWall == null) {
        break missingId;
      }

      id = R.id.verticalButton;
      RelativeLayout verticalButton = rootView.findViewById(id);
      if (verticalButton == null) {
        break missingId;
      }

      // The LinearLayout cast runs only after all ten lookups succeed. A root of another type
      // throws ClassCastException here.
      return new FragmentPlaneDetectionModeBinding((LinearLayout) rootView, guideOptionLayout,
          horizontalButton, modeGuide, modeSelectionSubtitle, modeSelectionTitle, nextButton,
          nonTexturedWall, skipGuide, texturedWall, verticalButton);
    }
    // getResourceName gives the full package:id/name form of the failing id for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
