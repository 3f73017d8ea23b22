/*
 * Builds the API request for listed guides. The constructor attaches these query parameters: the
 * market id, an optional upsell partner, optional carrier id and name, and the user-agent hash.
 * buildResponse passes the request's language to a GetListedGuidesResponse, which parses the
 * reply.
 */
package com.garsavex.network.api;

import android.content.Context;
import android.text.TextUtils;

import com.garsavex.R;
import com.garsavex.api.ApiManager;
import com.garsavex.helpers.TwPair;
import com.garsavex.models.DeviceInfo;
import com.garsavex.models.Language;
import com.garsavex.network.TwHttpResponse;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GetListedGuidesRequest extends ApiRequest<GetListedGuidesResponse> {

	private static final long serialVersionUID = -244355018420353943L;

	public GetListedGuidesRequest(Context context, Language language) {
		super(context, language);
		addQueryParam("market_id", context.getResources().getInteger(R.integer.market_id));
		String apiUpSellPartnerId = ApiManager.getInstance().getApiUpSellPartnerId();
		// An empty or null partner id adds no parameter, so the key is sent only when a partner id
		// is configured.
		if (!TextUtils.isEmpty(apiUpSellPartnerId)) {
			addQueryParam("upsell_partner_id", apiUpSellPartnerId);
		}
		// add current carriers information
		final DeviceInfo deviceInfo = DeviceInfo.getInstance();
		final TwPair<String, String> mccMncAndOperatorNamePair = deviceInfo.newMostCompleteOperatorIdAndNamePair();
		// Carrier id and name are checked separately, so either one can be sent alone when the
		// device reports only that one.
		if (mccMncAndOperatorNamePair.first != null) {
			addQueryParam("carrier_id", mccMncAndOperatorNamePair.first);
		}
		if (mccMncAndOperatorNamePair.second != null) {
			addQueryParam("carrier_name", mccMncAndOperatorNamePair.second);
		}
		addQueryParam("ua_hash", deviceInfo.getUaHash());
	}

	@Override
	@NotNull
	public GetListedGuidesResponse buildResponse(@Nullable TwHttpResponse httpResponse, @Nullable Exception networkError) {
		// The language is passed on so that each parsed guide and its Texts record are tagged with
		// it.
		return new GetListedGuidesResponse(getLanguage(), this, httpResponse, networkError);
	}

	@Override
	protected int getMethodNameResourceId() {
		return R.string.network_api_search_guides;
	}

}
