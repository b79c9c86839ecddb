/*
 * Binding-variable ids for this module; DataBinderMapperImpl.InnerBrLookup maps these same numbers
 * back to their names, so both must stay in step.
 */
package me.jalnerel.jalnerel.layoutassistant;

public class BR {
    public static final int _all = 0;

    public static final int clickListener = 8192000;

    public static final int descriptionResId = 8192001;

    public static final int imageResId = 8192002;

    public static final int kitType = 8192003;

    public static final int quantity = 8192004;

    public static final int textWatcher = 8192005;

    public static final int titleResId = 8192006;
}
