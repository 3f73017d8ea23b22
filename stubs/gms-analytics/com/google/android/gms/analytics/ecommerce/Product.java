// Stand-in for com.google.android.gms.analytics.ecommerce.Product (Google Analytics v4 for Android):
// the product fields, turned into Measurement Protocol parameters by HitBuilders.
package com.google.android.gms.analytics.ecommerce;

import java.util.HashMap;
import java.util.Map;

public class Product {

    private final Map<String, String> mFields = new HashMap<>();

    public Product setName(String name) {
        mFields.put("nm", name);
        return this;
    }

    public Product setVariant(String variant) {
        mFields.put("va", variant);
        return this;
    }

    public Product setCouponCode(String couponCode) {
        mFields.put("cc", couponCode);
        return this;
    }

    public Product setCategory(String category) {
        mFields.put("ca", category);
        return this;
    }

    public Product setPrice(double price) {
        mFields.put("pr", Double.toString(price));
        return this;
    }

    public Product setQuantity(int quantity) {
        mFields.put("qt", Integer.toString(quantity));
        return this;
    }

    /** The fields as hit parameters, each key the prefix followed by the field's name. */
    public Map<String, String> toParams(String prefix) {
        Map<String, String> params = new HashMap<>();
        for (Map.Entry<String, String> field : mFields.entrySet()) {
            if (field.getValue() != null) {
                params.put(prefix + field.getKey(), field.getValue());
            }
        }
        return params;
    }

    @Override
    public String toString() {
        return mFields.toString();
    }
}
