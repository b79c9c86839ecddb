/*
 * Turns layout resource ids and view tags into binding objects for the two product item layouts,
 * and lists the Epoxy data binding mapper as a dependency. A resource id is first translated to a
 * small internal code, and then the view's tag picks the binding class. getLayoutId goes the other
 * way, from tag text to resource id. convertBrIdToString turns BR numbers back into variable
 * names.
 */
package me.jalnerel.jalnerel.layoutassistant;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import me.jalnerel.jalnerel.layoutassistant.databinding.ItemProductBindingImpl;
import me.jalnerel.jalnerel.layoutassistant.databinding.ItemProductCartBindingImpl;

public class DataBinderMapperImpl extends DataBinderMapper {
    //region Layout IDs for Views
    private static final int LAYOUT_ITEMPRODUCT = 1;

    private static final int LAYOUT_ITEMPRODUCTCART = 2;
    //endregion
    //region Key Set
    private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(2);

    static {
        // SparseIntArray.get returns 0 for a missing key, so the internal codes start at 1 and 0
        // means an unregistered layout.
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_product, LAYOUT_ITEMPRODUCT);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_product_cart, LAYOUT_ITEMPRODUCTCART);
    }
    //endregion

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        // An unregistered layout id gives 0, skips the switch and falls through to return null.
        int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
        if (localizedLayoutId > 0) {
            final Object tag = view.getTag();
            if (tag == null) {
                throw new RuntimeException("view must have a tag");
            }
            switch (localizedLayoutId) {
                case LAYOUT_ITEMPRODUCT: {
                    // The tag must equal this exact string. Any other non-null tag on a view of
                    // this layout throws instead of building a binding.
                    if ("layout/item_product_0".equals(tag)) {
                        return new ItemProductBindingImpl(component, view);
                    }
                    throw new IllegalArgumentException("The tag for item_product is invalid. Received: " + tag);
                }
                case LAYOUT_ITEMPRODUCTCART: {
                    if ("layout/item_product_cart_0".equals(tag)) {
                        return new ItemProductCartBindingImpl(component, view);
                    }
                    throw new IllegalArgumentException("The tag for item_product_cart is invalid. Received: " + tag);
                }
            }
        }
        return null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        // Null or empty arrays return before the lookup, so views[0] below is never read from an
        // empty array.
        if (views == null || views.length == 0) {
            return null;
        }
        int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
        if (localizedLayoutId > 0) {
            // Only the first view's tag is checked: for a registered layout an untagged first view
            // throws, and otherwise the method returns null.
            final Object tag = views[0].getTag();
            if (tag == null) {
                throw new RuntimeException("view must have a tag");
            }
        }
        return null;
    }

    @Override
    public int getLayoutId(String tag) {
        // A null tag maps to 0, the same value an unregistered tag gets below.
        if (tag == null) {
            return 0;
        }
        // For example, "layout/item_product_cart_0" yields R.layout.item_product_cart. These keys
        // must match the tag strings compared in getDataBinder.
        Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
        return tmpVal == null ? 0 : tmpVal;
    }

    @Override
    public String convertBrIdToString(int localId) {
        // An id missing from the table gives null from SparseArray.get.
        return InnerBrLookup.sKeys.get(localId);
    }

    @Override
    public List<DataBinderMapper> collectDependencies() {
        ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
        // The name is fully qualified because that class has the same simple name as this one.
        result.add(new com.airbnb.epoxy.databinding.DataBinderMapperImpl());
        return result;
    }

    /**
     * Kept in a nested class so the JVM builds the map only when getLayoutId first uses it.
     */
    private static class InnerLayoutIdLookup {
        static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(2);

        static {
            sKeys.put("layout/item_product_0", R.layout.item_product);
            sKeys.put("layout/item_product_cart_0", R.layout.item_product_cart);
        }
    }

    private static class InnerBrLookup {
        /**
         * The capacity of 8 matches the eight entries below, whose keys mirror BR's constants one
         * for one.
         */
        static final SparseArray<String> sKeys = new SparseArray<String>(8);

        static {
            sKeys.put(0, "_all");
            sKeys.put(8192000, "clickListener");
            sKeys.put(8192001, "descriptionResId");
            sKeys.put(8192002, "imageResId");
            sKeys.put(8192003, "kitType");
            sKeys.put(8192004, "quantity");
            sKeys.put(8192005, "textWatcher");
            sKeys.put(8192006, "titleResId");
        }
    }
}
