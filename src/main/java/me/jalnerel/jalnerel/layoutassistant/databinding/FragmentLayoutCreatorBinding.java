/*
 * Collects typed references to the views of the fragment_layout_creator layout: a ConstraintLayout
 * holding buttons, number-entry fields, custom panel views, a guideline and a group. inflate
 * produces the tree, and bind resolves every required child by id in a fixed order. bind returns a
 * binding only when all children are present; otherwise it throws with the name of the first
 * missing id. The root is exposed twice, through getRoot and through the public rootLayout field,
 * and bind fills both with the same object. The constructor is private, so instances come only
 * from bind.
 */
package me.jalnerel.jalnerel.layoutassistant.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import me.jalnerel.jalnerel.customui.panel.ArElementsView;
import me.jalnerel.jalnerel.customui.panel.ArLightPanelView;
import me.jalnerel.jalnerel.customui.panel.ArLinesView;
import me.jalnerel.jalnerel.customui.panel.ArUlpView;
import me.jalnerel.jalnerel.layoutassistant.R;

public final class FragmentLayoutCreatorBinding implements ViewBinding {
  /**
   * Same object as rootLayout; getRoot is the ViewBinding route to it.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button addPanelButton;

  @NonNull
  public final ArLightPanelView auroraView;

  /**
   * Declared as plain View, so bind accepts any view class under this id and callers get only View
   * methods.
   */
  @NonNull
  public final View backgroundPanelEditText;

  @NonNull
  public final Button deletePanelsButton;

  @NonNull
  public final ArElementsView elementsView;

  /**
   * Guideline and Group are ConstraintLayout helpers, yet they are Views and are found by
   * findViewById like any other child.
   */
  @NonNull
  public final Guideline guideline;

  @NonNull
  public final ArLinesView linesView;

  @NonNull
  public final Button linkerModeButton;

  @NonNull
  public final MaterialButton livePreviewButton;

  @NonNull
  public final TextView needInspiration;

  @NonNull
  public final EditText numberOfApexHexPanelsEditText;

  @NonNull
  public final EditText numberOfHexPanelsEditText;

  /**
   * A Material text field type, unlike the plain EditText fields beside it.
   */
  @NonNull
  public final TextInputEditText numberOfPanelsEditText;

  /**
   * A TextInputLayout, so callers have its features, such as hint and error text, for this entry.
   */
  @NonNull
  public final TextInputLayout numberOfPanelsTextLayout;

  @NonNull
  public final EditText numberOfSmallTriPanelsEditText;

  @NonNull
  public final EditText numberOfTriPanelsEditText;

  @NonNull
  public final Button randomizeLayoutButton;

  @NonNull
  public final Button removePanelButton;

  /**
   * Not looked up by id: bind sets it by casting the root view itself, so it is the same object
   * getRoot returns.
   */
  @NonNull
  public final ConstraintLayout rootLayout;

  @NonNull
  public final Button rotateLeftButton;

  @NonNull
  public final Button rotateRightButton;

  @NonNull
  public final Button shareButton;

  @NonNull
  public final Button shopButton;

  @NonNull
  public final Group toggleGroupUlp;

  @NonNull
  public final ArUlpView ulpView;

  /**
   * Only bind calls this, after checking every child for null, so each argument is non-null when
   * it arrives.
   */
  private FragmentLayoutCreatorBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button addPanelButton, @NonNull ArLightPanelView auroraView,
      @NonNull View backgroundPanelEditText, @NonNull Button deletePanelsButton,
      @NonNull ArElementsView elementsView, @NonNull Guideline guideline,
      @NonNull ArLinesView linesView, @NonNull Button linkerModeButton,
      @NonNull MaterialButton livePreviewButton, @NonNull TextView needInspiration,
      @NonNull EditText numberOfApexHexPanelsEditText, @NonNull EditText numberOfHexPanelsEditText,
      @NonNull TextInputEditText numberOfPanelsEditText,
      @NonNull TextInputLayout numberOfPanelsTextLayout,
      @NonNull EditText numberOfSmallTriPanelsEditText, @NonNull EditText numberOfTriPanelsEditText,
      @NonNull Button randomizeLayoutButton, @NonNull Button removePanelButton,
      @NonNull ConstraintLayout rootLayout, @NonNull Button rotateLeftButton,
      @NonNull Button rotateRightButton, @NonNull Button shareButton, @NonNull Button shopButton,
      @NonNull Group toggleGroupUlp, @NonNull ArUlpView ulpView) {
    this.rootView = rootView;
    this.addPanelButton = addPanelButton;
    this.auroraView = auroraView;
    this.backgroundPanelEditText = backgroundPanelEditText;
    this.deletePanelsButton = deletePanelsButton;
    this.elementsView = elementsView;
    this.guideline = guideline;
    this.linesView = linesView;
    this.linkerModeButton = linkerModeButton;
    this.livePreviewButton = livePreviewButton;
    this.needInspiration = needInspiration;
    this.numberOfApexHexPanelsEditText = numberOfApexHexPanelsEditText;
    this.numberOfHexPanelsEditText = numberOfHexPanelsEditText;
    this.numberOfPanelsEditText = numberOfPanelsEditText;
    this.numberOfPanelsTextLayout = numberOfPanelsTextLayout;
    this.numberOfSmallTriPanelsEditText = numberOfSmallTriPanelsEditText;
    this.numberOfTriPanelsEditText = numberOfTriPanelsEditText;
    this.randomizeLayoutButton = randomizeLayoutButton;
    this.removePanelButton = removePanelButton;
    this.rootLayout = rootLayout;
    this.rotateLeftButton = rotateLeftButton;
    this.rotateRightButton = rotateRightButton;
    this.shareButton = shareButton;
    this.shopButton = shopButton;
    this.toggleGroupUlp = toggleGroupUlp;
    this.ulpView = ulpView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentLayoutCreatorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentLayoutCreatorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // When a parent is given, the root's params are computed against it. Attaching is done
    // separately below, so it happens only when attachToParent is true; true with a null parent
    // fails in addView.
    View root = inflater.inflate(R.layout.fragment_layout_creator, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentLayoutCreatorBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id, which is then reported.
    int id;
    // Lookups run in this order and stop at the first null. Example: if every view through
    // linesView is found but linkerModeButton is absent, id equals R.id.linkerModeButton, the
    // exception names it, and the later views are never searched.
    missingId: {
      id = R.id.addPanelButton;
      // The result of findViewById is cast to Button on assignment. A view with this id but
      // another class throws ClassCastException instead of the missing-view exception; the same
      // holds for each lookup below.
      Button addPanelButton = rootView.findViewById(id);
      if (addPanelButton == null) {
        break missingId;
      }

      id = R.id.auroraView;
      ArLightPanelView auroraView = rootView.findViewById(id);
      if (auroraView == null) {
        break missingId;
      }

      id = R.id.backgroundPanelEditText;
      View backgroundPanelEditText = rootView.findViewById(id);
      if (backgroundPanelEditText == null) {
        break missingId;
      }

      id = R.id.deletePanelsButton;
      Button deletePanelsButton = rootView.findViewById(id);
      if (deletePanelsButton == null) {
        break missingId;
      }

      id = R.id.elementsView;
      ArElementsView elementsView = rootView.findViewById(id);
      if (elementsView == null) {
        break missingId;
      }

      id = R.id.guideline;
      Guideline guideline = rootView.findViewById(id);
      if (guideline == null) {
        break missingId;
      }

      id = R.id.linesView;
      ArLinesView linesView = rootView.findViewById(id);
      if (linesView == null) {
        break missingId;
      }

      id = R.id.linkerModeButton;
      Button linkerModeButton = rootView.findViewById(id);
      if (linkerModeButton == null) {
        break missingId;
      }

      id = R.id.livePreviewButton;
      MaterialButton livePreviewButton = rootView.findViewById(id);
      if (livePreviewButton == null) {
        break missingId;
      }

      id = R.id.needInspiration;
      TextView needInspiration = rootView.findViewById(id);
      if (needInspiration == null) {
        break missingId;
      }

      id = R.id.numberOfApexHexPanelsEditText;
      EditText numberOfApexHexPanelsEditText = rootView.findViewById(id);
      if (numberOfApexHexPanelsEditText == null) {
        break missingId;
      }

      id = R.id.numberOfHexPanelsEditText;
      EditText numberOfHexPanelsEditText = rootView.findViewById(id);
      if (numberOfHexPanelsEditText == null) {
        break missingId;
      }

      id = R.id.numberOfPanelsEditText;
      TextInputEditText numberOfPanelsEditText = rootView.findViewById(id);
      if (numberOfPanelsEditText == null) {
        break missingId;
      }

      id = R.id.numberOfPanelsTextLayout;
      TextInputLayout numberOfPanelsTextLayout = rootView.findViewById(id);
      if (numberOfPanelsTextLayout == null) {
        break missingId;
      }

      id = R.id.numberOfSmallTriPanelsEditText;
      EditText numberOfSmallTriPanelsEditText = rootView.findViewById(id);
      if (numberOfSmallTriPanelsEditText == null) {
        break missingId;
      }

      id = R.id.numberOfTriPanelsEditText;
      EditText numberOfTriPanelsEditText = rootView.findViewById(id);
      if (numberOfTriPanelsEditText == null) {
        break missingId;
      }

      id = R.id.randomizeLayoutButton;
      Button randomizeLayoutButton = rootView.findViewById(id);
      if (randomizeLayoutButton == null) {
        break missingId;
      }

      id = R.id.removePanelButton;
      Button removePanelButton = rootView.findViewById(id);
      if (removePanelButton == null) {
        break missingId;
      }

      // This cast runs after the 18 lookups above. A root that is not a ConstraintLayout therefore
      // fails only once all of them have been found, and nothing after it is searched.
      ConstraintLayout rootLayout = (ConstraintLayout) rootView;

      // The remaining six lookups follow the same rule: the first null breaks out with its id
      // still set.
      id = R.id.rotateLeftButton;
      Button rotateLeftButton = rootView.findViewById(id);
      if (rotateLeftButton == null) {
        break missingId;
      }

      id = R.id.rotateRightButton;
      Button rotateRightButton = rootView.findViewById(id);
      if (rotateRightButton == null) {
        break missingId;
      }

      id = R.id.shareButton;
      Button shareButton = rootView.findViewById(id);
      if (shareButton == null) {
        break missingId;
      }

      id = R.id.shopButton;
      Button shopButton = rootView.findViewById(id);
      if (shopButton == null) {
        break missingId;
      }

      id = R.id.toggleGroupUlp;
      Group toggleGroupUlp = rootView.findViewById(id);
      if (toggleGroupUlp == null) {
        break missingId;
      }

      id = R.id.ulpView;
      ArUlpView ulpView = rootView.findViewById(id);
      if (ulpView == null) {
        break missingId;
      }

      // Reached only when all 24 lookups succeed. The root is cast again here, which cannot fail
      // because the same cast already passed at rootLayout.
      return new FragmentLayoutCreatorBinding((ConstraintLayout) rootView, addPanelButton,
          auroraView, backgroundPanelEditText, deletePanelsButton, elementsView, guideline,
          linesView, linkerModeButton, livePreviewButton, needInspiration,
          numberOfApexHexPanelsEditText, numberOfHexPanelsEditText, numberOfPanelsEditText,
          numberOfPanelsTextLayout, numberOfSmallTriPanelsEditText, numberOfTriPanelsEditText,
          randomizeLayoutButton, removePanelButton, rootLayout, rotateLeftButton, rotateRightButton,
          shareButton, shopButton, toggleGroupUlp, ulpView);
    }
    // Reached only by break. id names the failing lookup and is resolved to its full resource name
    // for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
