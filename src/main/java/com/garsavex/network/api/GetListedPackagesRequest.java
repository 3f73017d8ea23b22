/*
 * Builds the listed-packages API request. It adds the market id, the user-agent hash, the user's
 * preferred currency when one is stored, and the supported package type ids. buildResponse wraps
 * the reply in a GetListedPackagesResponse.
 */
package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.DataController;
import com.garsavex.R;
import com.garsavex.helpers.StringUtils;
import com.garsavex.models.DeviceInfo;
import com.garsavex.models.Language;
import com.garsavex.network.TwHttpResponse;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GetListedPackagesRequest extends ApiRequest<GetListedPackagesResponse> {

    public GetListedPackagesRequest(Context context, Language language) {
        super(context, language);
        addQueryParam("market_id", context.getResources().getInteger(R.integer.market_id));
        addQueryParam("ua_hash", DeviceInfo.getInstance().getUaHash());
        final String preferredCurrencyCode = DataController.getInstance().getUserSharedPreferences().getPreferredCurrencyCode();
        // Without a stored preference, the currency parameter is omitted.
        if (preferredCurrencyCode != null) {
            addQueryParam("currency", preferredCurrencyCode);
        }
        // GetListedPackagesResponse reads this same resource array to filter parsed deals, so the
        // ids sent here match the types the response keeps.
        final int[] supportedPackageTypeIds = context.getResources().getIntArray(R.array.supported_package_type_ids);
        // An empty array adds no type_ids parameter. Ids such as 1 and 3 are joined with commas
        // into "1,3".
        if (supportedPackageTypeIds.length != 0) {
            addQueryParam("type_ids", StringUtils.join(supportedPackageTypeIds, ','));
        }
    }

    @Override
    @NotNull
    public GetListedPackagesResponse buildResponse(@Nullable TwHttpResponse httpResponse, @Nullable Exception networkError) {
        return new GetListedPackagesResponse(this, httpResponse, networkError);
    }

    @Override
    protected int getMethodNameResourceId() {
        return R.string.network_api_get_packages;
    }

}
