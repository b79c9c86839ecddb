// Stand-in for the Shopify Mobile Buy SDK 3.x (buy3, not served by any registry): a call that got no response.
package com.shopify.buy3;

public class GraphError extends Exception {
    public GraphError(String message, Throwable cause) {
        super(message, cause);
    }
}
