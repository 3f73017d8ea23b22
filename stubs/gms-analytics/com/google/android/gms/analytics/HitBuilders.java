// Stand-in for com.google.android.gms.analytics.HitBuilders (Google Analytics v4 for Android): builds
// a hit's parameter map, using the Measurement Protocol's parameter names.
package com.google.android.gms.analytics;

import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    private static class HitBuilder<T extends HitBuilder<T>> {
        final Map<String, String> mParams = new HashMap<>();
        private int mProducts;
        private int mImpressions;

        @SuppressWarnings("unchecked")
        T put(String key, String value) {
            if (value != null) {
                mParams.put(key, value);
            }
            return (T) this;
        }

        @SuppressWarnings("unchecked")
        public T addProduct(Product product) {
            mProducts++;
            mParams.putAll(product.toParams("&pr" + mProducts));
            return (T) this;
        }

        @SuppressWarnings("unchecked")
        public T setProductAction(ProductAction action) {
            mParams.putAll(action.toParams());
            return (T) this;
        }

        public T addImpression(Product product, String impressionList) {
            // All impressions of this hit go into one list.
            mImpressions++;
            mParams.putAll(product.toParams("&il1pi" + mImpressions));
            // The last non-null list name given names that one list, so impressions passed with
            // different names are merged under it; Google Analytics instead numbers a separate
            // impression list for each distinct name.
            return put("&il1nm", impressionList);
        }

        public Map<String, String> build() {
            return new HashMap<>(mParams);
        }
    }

    public static class EventBuilder extends HitBuilder<EventBuilder> {
        public EventBuilder() {
            put("&t", "event");
        }

        public EventBuilder setCategory(String category) {
            return put("&ec", category);
        }

        public EventBuilder setAction(String action) {
            return put("&ea", action);
        }

        public EventBuilder setLabel(String label) {
            return put("&el", label);
        }

        public EventBuilder setValue(long value) {
            return put("&ev", Long.toString(value));
        }

        public EventBuilder setNonInteraction(boolean nonInteraction) {
            return put("&ni", nonInteraction ? "1" : "0");
        }
    }

    public static class ScreenViewBuilder extends HitBuilder<ScreenViewBuilder> {
        public ScreenViewBuilder() {
            put("&t", "screenview");
        }
    }
}
