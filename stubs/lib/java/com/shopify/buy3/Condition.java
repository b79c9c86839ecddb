// Stand-in for the Shopify Mobile Buy SDK 3.x (buy3, not served by any registry): a test on a value.
package com.shopify.buy3;

public interface Condition<T> {
    boolean check(T value);
}
