/*
 * Declares the binding contract for the item_product_cart layout. It holds bindable kit type text,
 * image and title resource ids, a text watcher and a quantity. It also keeps final references to
 * the quantity field and its input layout, the image and two text views. Subclasses implement the
 * setters, which store a value and schedule a rebind; the getters just return the stored field.
 * Static inflate and bind factories pass R.layout.item_product_cart to ViewDataBinding, which
 * creates the concrete binding and hands the mapped views to the constructor.
 */
package me.jalnerel.jalnerel.layoutassistant.databinding;

import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import me.jalnerel.jalnerel.layoutassistant.R;

public abstract class ItemProductCartBinding extends ViewDataBinding {
  @Bindable
  protected String mKitType;

  @Bindable
  protected int mImageResId;

  @Bindable
  protected int mTitleResId;

  @Bindable
  protected TextWatcher mTextWatcher;

  @Bindable
  protected int mQuantity;

  /**
   * Views arrive already mapped from the layout; each is kept in a public final field so callers
   * can reach them directly, for example to read what was typed into edtQuantity.
   */
  protected ItemProductCartBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TextInputEditText edtQuantity, ImageView imgProduct, TextInputLayout lytTxtQuantity,
      TextView txtProductKitType, TextView txtProductName) {
    super(_bindingComponent, _root, _localFieldCount);
    this.edtQuantity = edtQuantity;
    this.imgProduct = imgProduct;
    this.lytTxtQuantity = lytTxtQuantity;
    this.txtProductKitType = txtProductKitType;
    this.txtProductName = txtProductName;
  }

  public abstract void setKitType(String kitType);

  public String getKitType() {
    return mKitType;
  }

  public abstract void setImageResId(int imageResId);

  public int getImageResId() {
    return mImageResId;
  }

  public abstract void setTitleResId(int titleResId);

  public int getTitleResId() {
    return mTitleResId;
  }

  public abstract void setTextWatcher(TextWatcher textWatcher);

  public TextWatcher getTextWatcher() {
    return mTextWatcher;
  }

  /**
   * Typing in edtQuantity does not change this field; mQuantity changes only through setQuantity,
   * which the implementation then shows in the field as a decimal string.
   */
  public abstract void setQuantity(int quantity);

  public int getQuantity() {
    return mQuantity;
  }

  public final TextInputEditText edtQuantity;

  public final ImageView imgProduct;

  public final TextInputLayout lytTxtQuantity;

  public final TextView txtProductKitType;

  public final TextView txtProductName;

  @NonNull
  public static ItemProductCartBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Uses DataBindingUtil's default component; when attachToRoot is true the inflated view is
    // added to root.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ItemProductCartBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ItemProductCartBinding>inflateInternal(inflater, R.layout.item_product_cart, root, attachToRoot, component);
  }

  @NonNull
  public static ItemProductCartBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ItemProductCartBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // No parent and no attach, so the caller must add the returned root to a parent itself.
    return ViewDataBinding.<ItemProductCartBinding>inflateInternal(inflater, R.layout.item_product_cart, null, false, component);
  }

  @NonNull
  public static ItemProductCartBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ItemProductCartBinding bind(@NonNull View view, @Nullable Object component) {
    // The view must be the root of an item_product_cart layout, since the layout id decides which
    // binding class is built and the result is cast to this type.
    return (ItemProductCartBinding)bind(component, view, R.layout.item_product_cart);
  }
}
