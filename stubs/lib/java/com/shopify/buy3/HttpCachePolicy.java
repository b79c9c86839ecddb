// Stand-in for the Shopify Mobile Buy SDK 3.x (buy3, not served by any registry): how answers may be cached.
package com.shopify.buy3;

import java.util.concurrent.TimeUnit;

public final class HttpCachePolicy {
    public static final HttpCachePolicy NETWORK_FIRST = new HttpCachePolicy("NETWORK_FIRST", 0);

    private final String fetchStrategy;
    private final long expireAfterMillis;

    private HttpCachePolicy(String fetchStrategy, long expireAfterMillis) {
        this.fetchStrategy = fetchStrategy;
        this.expireAfterMillis = expireAfterMillis;
    }

    public HttpCachePolicy expireAfter(long expireTimeout, TimeUnit expireTimeUnit) {
        return new HttpCachePolicy(fetchStrategy, expireTimeUnit.toMillis(expireTimeout));
    }

    @Override
    public String toString() {
        return fetchStrategy + " expire after " + expireAfterMillis + " ms";
    }
}
