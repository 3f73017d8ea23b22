/*
 * Builds the restore-purchases POST. The given store purchases are sorted by date, and their
 * fields are joined into parallel semicolon-separated strings. These strings go into a form body
 * together with a hash that ties the device and partner identity to the product ids and tokens.
 * Every field uses the same date order, so the n-th entry of each string describes the same
 * purchase. buildResponse turns the reply into RestorePurchasesResponse.
 */
package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.R;
import com.garsavex.api.ApiManager;
import com.garsavex.billing.InAppPurchaseInformation;
import com.garsavex.helpers.StringUtils;
import com.garsavex.models.DeviceInfo;
import com.garsavex.models.Language;
import com.garsavex.network.TextBody;
import com.garsavex.network.TwHttpResponse;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RestorePurchasesRequest extends ApiRequest<RestorePurchasesResponse> {

    private static final long serialVersionUID = -8574669518514456001L;

    public RestorePurchasesRequest(List<InAppPurchaseInformation> inAppPurchaseInformationList,
                                   boolean storeOnly,
                                   Language language,
                                   Context context) {
        super(context, language, null);
        // Sorting a copy leaves the caller's list in its original order.
        List<InAppPurchaseInformation> inAppPurchaseInformationListOrdered = new ArrayList<>(inAppPurchaseInformationList);
        String hmac;
        String itemIds = null;
        String purchaseTokens = null;
        DeviceInfo deviceInfo = DeviceInfo.getInstance();
        String uaHash = deviceInfo.getUaHash();
        Map<String, Object> contentMap = new HashMap<>();
        if (!inAppPurchaseInformationListOrdered.isEmpty()) {
            // sort by purchase date, ascending
            Collections.sort(inAppPurchaseInformationListOrdered, InAppPurchaseInformation.IN_APP_PURCHASE_INFORMATION_DATE_COMPARATOR_ASCENDING);
            // The first purchase is appended without a separator and each later one with a leading
            // ';', so two purchases with products A and B give product_id "A;B".
            StringBuilder itemIdBuilder = new StringBuilder(),
                    orderIdBuilder = new StringBuilder(),
                    purchaseTokenBuilder = new StringBuilder(),
                    purchaseDateBuilder = new StringBuilder();

            InAppPurchaseInformation purchase = inAppPurchaseInformationListOrdered.get(0);
            itemIdBuilder.append(purchase.getInAppProductId());
            orderIdBuilder.append(purchase.getOrderId());
            purchaseTokenBuilder.append(purchase.getPurchaseToken());
            // Dates are sent in whole seconds: a purchase date of 90500 ms becomes 90.
            purchaseDateBuilder.append(purchase.getPurchaseDate().getTime() / 1000);

            for (int i = 1, cnt = inAppPurchaseInformationListOrdered.size(); i < cnt; i++) {
                purchase = inAppPurchaseInformationListOrdered.get(i);
                itemIdBuilder.append(';').append(purchase.getInAppProductId());
                orderIdBuilder.append(';').append(purchase.getOrderId());
                purchaseTokenBuilder.append(';').append(purchase.getPurchaseToken());
                purchaseDateBuilder.append(';').append(purchase.getPurchaseDate().getTime() / 1000);
            }

            itemIds = itemIdBuilder.toString();
            purchaseTokens = purchaseTokenBuilder.toString();

            contentMap.put("product_id", itemIds);
            contentMap.put("transaction_id", orderIdBuilder.toString());
            contentMap.put("purchase_token", purchaseTokenBuilder.toString());
            contentMap.put("purchase_date", purchaseDateBuilder.toString());
        }
        // The hash input is getAss(), then the API partner id and the device UA hash, then the
        // joined product ids and tokens. With no purchases both joined values are null and only
        // the prefix is hashed; the body then holds just hmac and possibly store_only.
        String assPartnerIdUaHash = ApiManager.getInstance().getAss() + ApiManager.getInstance().getApiPartnerId() + uaHash;
        try {
            hmac = StringUtils.sha256_base64(assPartnerIdUaHash +
                    (itemIds == null ? "" : itemIds) +
                    (purchaseTokens == null ? "" : purchaseTokens));
        } catch (NoSuchAlgorithmException e) {
            // A missing digest algorithm becomes an unchecked IllegalStateException, so the
            // constructor fails instead of building a body without hmac.
            throw new IllegalStateException("Could not generate hmac!", e);
        }
        contentMap.put("hmac", hmac);
        // store_only is sent only when requested, never as 0.
        if (storeOnly) {
            contentMap.put("store_only", 1);
        }
        setRequestBody(TextBody.formBody(contentMap));
    }

    @Override
    @NotNull
    public RestorePurchasesResponse buildResponse(@Nullable TwHttpResponse response, @Nullable Exception innerException) {
        return new RestorePurchasesResponse(this, response, innerException);
    }

    @NotNull
    @Override
    protected String getHttpMethod() {
        return "POST";
    }

    @Override
    protected int getMethodNameResourceId() {
        return R.string.network_api_tripcloud_restore_purchases;
    }
}
