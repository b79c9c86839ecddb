/*
 * Binds the fragment_product_switcher layout, a LinearLayout root whose single required child is a
 * Carousel. inflate creates the tree and hands it to bind. bind finds the carousel under
 * R.id.recyclerView and throws a NullPointerException naming that id if it is absent.
 */
package me.jalnerel.jalnerel.layoutassistant.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.airbnb.epoxy.Carousel;

import me.jalnerel.jalnerel.layoutassistant.R;

public final class FragmentProductSwitcherBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Declared as Carousel, so a view under this id of another class fails the assignment cast in
   * bind with ClassCastException.
   */
  @NonNull
  public final Carousel recyclerView;

  private FragmentProductSwitcherBinding(@NonNull LinearLayout rootView,
      @NonNull Carousel recyclerView) {
    this.rootView = rootView;
    this.recyclerView = recyclerView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentProductSwitcherBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentProductSwitcherBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Layout params come from parent when given. addView below runs only for attachToParent true
    // and then needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_product_switcher, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentProductSwitcherBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id, which is then reported.
    int id;
    // Only one lookup, so when the block is left early, id is always R.id.recyclerView.
    missingId: {
      id = R.id.recyclerView;
      Carousel recyclerView = rootView.findViewById(id);
      if (recyclerView == null) {
        break missingId;
      }

      // The root is cast to LinearLayout only after the carousel is found; another root type
      // throws ClassCastException here.
      return new FragmentProductSwitcherBinding((LinearLayout) rootView, recyclerView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
