// Stand-in for the Shopify Mobile Buy SDK 3.x (buy3, not served by any registry): repeats a call, after a delay, while
// its response meets a condition, at most maxCount times.
package com.shopify.buy3;

import java.util.concurrent.TimeUnit;

public final class RetryHandler {
    static final RetryHandler NO_RETRY = new RetryHandler(0, 0, null);

    final long delayMillis;
    private final int maxCount;
    private final Condition<GraphResponse<?>> condition;

    private RetryHandler(long delayMillis, int maxCount, Condition<GraphResponse<?>> condition) {
        this.delayMillis = delayMillis;
        this.maxCount = maxCount;
        this.condition = condition;
    }

    public static Builder delay(long delay, TimeUnit timeUnit) {
        return new Builder(timeUnit.toMillis(delay));
    }

    boolean shouldRetry(GraphResponse<?> response, int retriesDone) {
        return condition != null && retriesDone < maxCount && condition.check(response);
    }

    public interface QueryCondition extends Condition<GraphResponse<Storefront.QueryRoot>> { }

    public static final class Builder {
        private final long delayMillis;
        private int maxCount = 1;
        private Condition<GraphResponse<?>> condition;

        private Builder(long delayMillis) {
            this.delayMillis = delayMillis;
        }

        public Builder maxCount(int maxCount) {
            this.maxCount = maxCount;
            return this;
        }

        /** The form a condition written as a bare Kotlin lambda takes: a test of a query's response. */
        public Builder whenResponse(QueryCondition condition) {
            return this.<Storefront.QueryRoot>whenResponse((Condition<GraphResponse<Storefront.QueryRoot>>) condition);
        }

        @SuppressWarnings("unchecked")
        public <T> Builder whenResponse(Condition<GraphResponse<T>> condition) {
            this.condition = response -> condition.check((GraphResponse<T>) response);
            return this;
        }

        public RetryHandler build() {
            return new RetryHandler(delayMillis, maxCount, condition);
        }
    }
}
