// Stand-in for com.google.android.gms.analytics.ecommerce.ProductAction (Google Analytics v4 for
// Android): the action and transaction fields, as Measurement Protocol parameters.
package com.google.android.gms.analytics.ecommerce;

import java.util.HashMap;
import java.util.Map;

public class ProductAction {

    public static final String ACTION_PURCHASE = "purchase";

    private final Map<String, String> mParams = new HashMap<>();

    public ProductAction(String action) {
        mParams.put("&pa", action);
    }

    public ProductAction setTransactionId(String transactionId) {
        mParams.put("&ti", transactionId);
        return this;
    }

    public ProductAction setTransactionRevenue(double revenue) {
        mParams.put("&tr", Double.toString(revenue));
        return this;
    }

    public ProductAction setTransactionAffiliation(String affiliation) {
        mParams.put("&ta", affiliation);
        return this;
    }

    public ProductAction setProductActionList(String productActionList) {
        mParams.put("&pal", productActionList);
        return this;
    }

    /** The fields as hit parameters. */
    public Map<String, String> toParams() {
        Map<String, String> params = new HashMap<>();
        for (Map.Entry<String, String> param : mParams.entrySet()) {
            if (param.getValue() != null) {
                params.put(param.getKey(), param.getValue());
            }
        }
        return params;
    }

    @Override
    public String toString() {
        return mParams.toString();
    }
}
