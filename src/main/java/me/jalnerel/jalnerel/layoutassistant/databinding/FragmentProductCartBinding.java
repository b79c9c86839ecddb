/*
 * Binds the fragment_product_cart layout: a LinearLayout root with a button, an EpoxyRecyclerView
 * and two text views. inflate builds the tree, and bind looks up the four children by their
 * snake_case ids, storing them under camelCase field names. The binding is built only when all
 * four are found; otherwise a NullPointerException names the first missing id.
 */
package me.jalnerel.jalnerel.layoutassistant.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.airbnb.epoxy.EpoxyRecyclerView;

import me.jalnerel.jalnerel.layoutassistant.R;

public final class FragmentProductCartBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnGoToShop;

  /**
   * Found under R.id.recycler_view. The assignment cast in bind requires that view to be an
   * EpoxyRecyclerView.
   */
  @NonNull
  public final EpoxyRecyclerView recyclerView;

  @NonNull
  public final TextView txtBody;

  @NonNull
  public final TextView txtTitle;

  private FragmentProductCartBinding(@NonNull LinearLayout rootView, @NonNull Button btnGoToShop,
      @NonNull EpoxyRecyclerView recyclerView, @NonNull TextView txtBody,
      @NonNull TextView txtTitle) {
    this.rootView = rootView;
    this.btnGoToShop = btnGoToShop;
    this.recyclerView = recyclerView;
    this.txtBody = txtBody;
    this.txtTitle = txtTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentProductCartBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent, no attaching: the XML layout params of the root are dropped and the caller places
    // the returned root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentProductCartBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_product_cart, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentProductCartBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id, which is then reported.
    int id;
    // Lookups run btn_go_to_shop, recycler_view, txt_body, txt_title. If txt_body is missing, id
    // is left as R.id.txt_body and txt_title is never checked.
    missingId: {
      id = R.id.btn_go_to_shop;
      Button btnGoToShop = rootView.findViewById(id);
      if (btnGoToShop == null) {
        break missingId;
      }

      id = R.id.recycler_view;
      EpoxyRecyclerView recyclerView = rootView.findViewById(id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.txt_body;
      TextView txtBody = rootView.findViewById(id);
      if (txtBody == null) {
        break missingId;
      }

      id = R.id.txt_title;
      TextView txtTitle = rootView.findViewById(id);
      if (txtTitle == null) {
        break missingId;
      }

      // The root is cast to LinearLayout only once all four children are found. A root of another
      // type fails with ClassCastException.
      return new FragmentProductCartBinding((LinearLayout) rootView, btnGoToShop, recyclerView,
          txtBody, txtTitle);
    }
    // The int id is turned into its full resource name so the message is readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
