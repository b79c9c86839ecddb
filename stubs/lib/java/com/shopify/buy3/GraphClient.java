// Stand-in for the Shopify Mobile Buy SDK 3.x (buy3, not served by any registry): the Storefront API client. It does not
// reach Shopify: each shop domain is answered by an in-memory shop (ShopBackend) with a small catalogue. As nothing is
// fetched over HTTP, the HTTP cache settings are accepted and have nothing to cache.
package com.shopify.buy3;

import android.content.Context;

import java.io.File;

public final class GraphClient {
    private final ShopBackend backend;

    private GraphClient(String shopDomain) {
        backend = ShopBackend.forShop(shopDomain);
    }

    public static Builder builder(Context context) {
        return new Builder();
    }

    public GraphCall<Storefront.QueryRoot> queryGraph(Storefront.QueryRootQuery query) {
        return new GraphCall<>(() -> backend.execute(query, new Storefront.QueryRoot()));
    }

    public GraphCall<Storefront.Mutation> mutateGraph(Storefront.MutationQuery query) {
        return new GraphCall<>(() -> backend.execute(query, new Storefront.Mutation()));
    }

    public static final class Builder {
        private String shopDomain;
        private String accessToken;

        private Builder() { }

        public Builder shopDomain(String shopDomain) { this.shopDomain = shopDomain; return this; }
        public Builder accessToken(String accessToken) { this.accessToken = accessToken; return this; }
        public Builder httpCache(File folder, long maxSize) { return this; }
        public Builder defaultHttpCachePolicy(HttpCachePolicy policy) { return this; }

        public GraphClient build() {
            if (shopDomain == null || shopDomain.isEmpty()) throw new IllegalStateException("shopDomain is not set");
            if (accessToken == null || accessToken.isEmpty()) throw new IllegalStateException("accessToken is not set");
            return new GraphClient(shopDomain);
        }
    }
}
