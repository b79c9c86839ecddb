/*
 * Declares the binding contract for the item_product layout. It holds four bindable values:
 * description, title and image resource ids, plus a click listener. It also keeps final references
 * to the layout's button, image and two text views. Subclasses supply the setters, which store a
 * value and schedule a rebind; the getters here only read the protected fields. The static inflate
 * and bind factories pass R.layout.item_product to ViewDataBinding, which builds the concrete
 * binding and hands the mapped views back through the constructor.
 */
package me.jalnerel.jalnerel.layoutassistant.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import me.jalnerel.jalnerel.layoutassistant.R;

public abstract class ItemProductBinding extends ViewDataBinding {
  @Bindable
  protected int mDescriptionResId;

  @Bindable
  protected int mTitleResId;

  @Bindable
  protected View.OnClickListener mClickListener;

  @Bindable
  protected int mImageResId;

  /**
   * Called by the concrete binding with views already looked up from the layout; _localFieldCount
   * is passed straight to ViewDataBinding as the number of local fields the binding tracks.
   */
  protected ItemProductBinding(Object _bindingComponent, View _root, int _localFieldCount,
      Button btnSelect, ImageView imgProduct, TextView txtDescription, TextView txtProductName) {
    super(_bindingComponent, _root, _localFieldCount);
    this.btnSelect = btnSelect;
    this.imgProduct = imgProduct;
    this.txtDescription = txtDescription;
    this.txtProductName = txtProductName;
  }

  /**
   * Implementations store the id, mark it dirty and request a rebind, so the getter below returns
   * the new value even before the views show it.
   */
  public abstract void setDescriptionResId(int descriptionResId);

  public int getDescriptionResId() {
    return mDescriptionResId;
  }

  public abstract void setTitleResId(int titleResId);

  public int getTitleResId() {
    return mTitleResId;
  }

  public abstract void setClickListener(View.OnClickListener clickListener);

  public View.OnClickListener getClickListener() {
    return mClickListener;
  }

  public abstract void setImageResId(int imageResId);

  public int getImageResId() {
    return mImageResId;
  }

  public final Button btnSelect;

  public final ImageView imgProduct;

  public final TextView txtDescription;

  public final TextView txtProductName;

  @NonNull
  public static ItemProductBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot) {
    // Delegates with DataBindingUtil's default component; when attachToRoot is true the inflated
    // view is added to root, as with LayoutInflater.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ItemProductBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ItemProductBinding>inflateInternal(inflater, R.layout.item_product, root, attachToRoot, component);
  }

  @NonNull
  public static ItemProductBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ItemProductBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates with no parent and no attach, so the caller must add the returned root view to a
    // parent itself.
    return ViewDataBinding.<ItemProductBinding>inflateInternal(inflater, R.layout.item_product, null, false, component);
  }

  @NonNull
  public static ItemProductBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ItemProductBinding bind(@NonNull View view, @Nullable Object component) {
    // The view must be the root of an item_product layout, since the layout id decides which
    // binding class is built and the result is cast to this type.
    return (ItemProductBinding)bind(component, view, R.layout.item_product);
  }
}
