/*
 * Implements the item_product binding with a set of dirty flag bits. Each setter stores its value,
 * sets one bit and schedules a rebind; executeBindings later clears the flags and pushes only the
 * changed values into the views. Bit 0x1 is the description id, 0x2 the title id, 0x4 the click
 * listener and 0x8 the image id. Bit 0x10 means every view must be refreshed. Flags are read and
 * written under the instance lock, while the view updates themselves run outside it.
 */
package me.jalnerel.jalnerel.layoutassistant.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import me.jalnerel.jalnerel.layoutassistant.util.CustomBindingAdapter;

public class ItemProductBindingImpl extends ItemProductBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = null;
    }
    // views
    @NonNull
    private final CardView mboundView0;

    public ItemProductBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings fills five slots: 0 is the root card, 1 the image, 2 the product name, 3 the
        // description and 4 the button, matching the casts in the private constructor.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }
    private ItemProductBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (Button) bindings[4]
            , (ImageView) bindings[1]
            , (TextView) bindings[3]
            , (TextView) bindings[2]
            );
        // Tags are cleared once mapping is done, so later reads of these views' tags see null.
        this.btnSelect.setTag(null);
        this.imgProduct.setTag(null);
        this.mboundView0 = (CardView) bindings[0];
        this.mboundView0.setTag(null);
        this.txtDescription.setTag(null);
        this.txtProductName.setTag(null);
        setRootTag(root);
        // Schedules the first full rebind, which replaces the all-ones start value of the flags
        // with 0x10.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigns rather than ORs: 0x10 alone hits every mask in executeBindings, so all
                // four views are refreshed.
                mDirtyFlags = 0x10L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any set bit, including the full-rebind bit, counts as pending.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        if (8192001 == variableId) {
            setDescriptionResId((int) variable);
        }
        else if (8192006 == variableId) {
            setTitleResId((int) variable);
        }
        else if (8192000 == variableId) {
            setClickListener((View.OnClickListener) variable);
        }
        else if (8192002 == variableId) {
            setImageResId((int) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setDescriptionResId(int DescriptionResId) {
        this.mDescriptionResId = DescriptionResId;
        synchronized(this) {
            // Example: from clean flags this leaves 0x1, and executeBindings then updates only the
            // description, since 0x1 & 0x11 is non-zero but 0x1 & 0x14, 0x18 and 0x12 are all
            // zero.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(8192001);
        super.requestRebind();
    }
    @Override
    public void setTitleResId(int TitleResId) {
        this.mTitleResId = TitleResId;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(8192006);
        super.requestRebind();
    }
    @Override
    public void setClickListener(@Nullable View.OnClickListener ClickListener) {
        this.mClickListener = ClickListener;
        synchronized(this) {
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(8192000);
        super.requestRebind();
    }
    @Override
    public void setImageResId(int ImageResId) {
        this.mImageResId = ImageResId;
        synchronized(this) {
            mDirtyFlags |= 0x8L;
        }
        notifyPropertyChanged(8192002);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Takes and clears the flags in one locked step; a setter called while views are being
        // updated sets its bit again and schedules another pass, so the change is not lost.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        View.OnClickListener clickListener = mClickListener;
        int imageResId = mImageResId;
        int descriptionResId = mDescriptionResId;
        int titleResId = mTitleResId;

        // Each mask pairs one variable's bit with the full-rebind bit 0x10.
        if ((dirtyFlags & 0x14L) != 0) {
            this.btnSelect.setOnClickListener(clickListener);
        }
        if ((dirtyFlags & 0x18L) != 0) {
            CustomBindingAdapter.setImageResource(this.imgProduct, imageResId);
        }
        if ((dirtyFlags & 0x11L) != 0) {
            // setText(int) loads a string resource, so the description id must name one whenever
            // this runs, including on the first full rebind.
            this.txtDescription.setText(descriptionResId);
        }
        if ((dirtyFlags & 0x12L) != 0) {
            this.txtProductName.setText(titleResId);
        }
    }
    // dirty flag: one bit per variable, 0x10L for a full rebind
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
