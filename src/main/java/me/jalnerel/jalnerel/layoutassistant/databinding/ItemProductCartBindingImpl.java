/*
 * Implements the item_product_cart binding with dirty flag bits. Each of the five setters stores
 * its value, sets one bit (0x1 kit type, 0x2 image id, 0x4 title id, 0x8 text watcher, 0x10
 * quantity) and schedules a rebind. executeBindings then clears the flags and updates only the
 * views whose bit, or the full-rebind bit 0x20, is set. The quantity field, image, kit type and
 * title are refreshed from the stored fields, and the text watcher goes to the quantity field
 * through CustomBindingAdapter. Flags are read and written under the instance lock.
 */
package me.jalnerel.jalnerel.layoutassistant.databinding;

import android.text.TextWatcher;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import me.jalnerel.jalnerel.layoutassistant.R;
import me.jalnerel.jalnerel.layoutassistant.util.CustomBindingAdapter;

public class ItemProductCartBindingImpl extends ItemProductCartBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        // Maps the view with id lyt_txt_quantity to slot 5 of the bindings array, so it can reach
        // the constructor even though no variable updates it.
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.lyt_txt_quantity, 5);
    }
    // views
    @NonNull
    private final ConstraintLayout mboundView0;

    public ItemProductCartBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // Six slots: 0 the root constraint layout, 1 the image, 2 the product name, 3 the kit
        // type, 4 the quantity field and 5 its input layout.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
    }
    private ItemProductCartBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (TextInputEditText) bindings[4]
            , (ImageView) bindings[1]
            , (TextInputLayout) bindings[5]
            , (TextView) bindings[3]
            , (TextView) bindings[2]
            );
        // Tags are cleared only on views that bindings update; lytTxtQuantity, found by id, is
        // left as it is.
        this.edtQuantity.setTag(null);
        this.imgProduct.setTag(null);
        this.mboundView0 = (ConstraintLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.txtProductKitType.setTag(null);
        this.txtProductName.setTag(null);
        setRootTag(root);
        // First full rebind: sets the flags to 0x20, replacing the all-ones start value.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x20 is part of every mask in executeBindings, so a full invalidation runs all
                // five view updates.
                mDirtyFlags = 0x20L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        if (8192003 == variableId) {
            setKitType((String) variable);
        }
        else if (8192002 == variableId) {
            setImageResId((int) variable);
        }
        else if (8192006 == variableId) {
            setTitleResId((int) variable);
        }
        else if (8192005 == variableId) {
            setTextWatcher((TextWatcher) variable);
        }
        else if (8192004 == variableId) {
            setQuantity((int) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setKitType(@Nullable String KitType) {
        this.mKitType = KitType;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(8192003);
        super.requestRebind();
    }
    @Override
    public void setImageResId(int ImageResId) {
        this.mImageResId = ImageResId;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(8192002);
        super.requestRebind();
    }
    @Override
    public void setTitleResId(int TitleResId) {
        this.mTitleResId = TitleResId;
        synchronized(this) {
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(8192006);
        super.requestRebind();
    }
    @Override
    public void setTextWatcher(@Nullable TextWatcher TextWatcher) {
        this.mTextWatcher = TextWatcher;
        synchronized(this) {
            mDirtyFlags |= 0x8L;
        }
        notifyPropertyChanged(8192005);
        super.requestRebind();
    }
    @Override
    public void setQuantity(int Quantity) {
        this.mQuantity = Quantity;
        synchronized(this) {
            // Example: setQuantity(3) from clean flags leaves 0x10; 0x10 & 0x30 is non-zero, so
            // edtQuantity gets the text "3", while the masks 0x28, 0x22, 0x21 and 0x24 all miss.
            mDirtyFlags |= 0x10L;
        }
        notifyPropertyChanged(8192004);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Snapshot and clear under the lock; a setter that runs during the view updates marks its
        // bit again and schedules another pass.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        String kitType = mKitType;
        int imageResId = mImageResId;
        // Stays null unless the quantity or full-rebind bit is set; in that case it is computed
        // and used under the same mask.
        String quantityJavaLangString = null;
        int titleResId = mTitleResId;
        TextWatcher textWatcher = mTextWatcher;
        int quantity = mQuantity;

        if ((dirtyFlags & 0x30L) != 0) {
            // String.valueOf gives the decimal form, for example 12 becomes "12", and an unset
            // quantity of 0 shows as "0" after a full rebind.
            quantityJavaLangString = String.valueOf(quantity);
        }
        if ((dirtyFlags & 0x30L) != 0) {
            TextViewBindingAdapter.setText(this.edtQuantity, quantityJavaLangString);
        }
        if ((dirtyFlags & 0x28L) != 0) {
            // The watcher is handed to the quantity field when bit 0x8 or a full rebind is
            // pending; how it is attached is decided by CustomBindingAdapter.
            CustomBindingAdapter.setImageResource(this.edtQuantity, textWatcher);
        }
        if ((dirtyFlags & 0x22L) != 0) {
            CustomBindingAdapter.setImageResource(this.imgProduct, imageResId);
        }
        if ((dirtyFlags & 0x21L) != 0) {
            // The kit type is plain text and is passed through as is, including null.
            TextViewBindingAdapter.setText(this.txtProductKitType, kitType);
        }
        if ((dirtyFlags & 0x24L) != 0) {
            // setText(int) loads a string resource, so the title id must name one by the time a
            // full rebind runs.
            this.txtProductName.setText(titleResId);
        }
    }
    // dirty flag: one bit per variable, 0x20L for a full rebind
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
