/*
 * Builds a POST request for mobile sales, sending an optional id list and a modification cutoff as
 * a form body. buildResponse wraps the reply in a GetMobileSalesResponse.
 */
package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.R;
import com.garsavex.helpers.StringUtils;
import com.garsavex.models.Language;
import com.garsavex.network.TextBody;
import com.garsavex.network.TwHttpResponse;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GetMobileSalesRequest extends ApiRequest<GetMobileSalesResponse> {

	public GetMobileSalesRequest(List<Long> mobileSaleIds, long modifiedSince, Context context, Language language) {
		super(context, language);
		Map<String,Object> bodyFormData = new HashMap<>();
		// Ids are joined with semicolons, so ids 12 and 34 are sent as "12;34". A null or empty
		// list omits the field.
		if (mobileSaleIds != null && !mobileSaleIds.isEmpty()) {
			bodyFormData.put("mobile_sale_ids", StringUtils.join(mobileSaleIds, ';'));
		}
		// A cutoff of zero or below omits modified_since. With neither field set, the form body is
		// built from an empty map.
		if (modifiedSince > 0) {
			bodyFormData.put("modified_since", modifiedSince);
		}
		setRequestBody(TextBody.formBody(bodyFormData));
	}

	@Override
	@NotNull
	public GetMobileSalesResponse buildResponse(@Nullable TwHttpResponse httpResponse, @Nullable Exception networkError) {
		return new GetMobileSalesResponse(this, httpResponse, networkError);
	}

	@NotNull
	@Override
	protected String getHttpMethod() {
		return "POST";
	}

	@Override
	protected int getMethodNameResourceId() {
		return R.string.network_api_tripcloud_get_mobile_sales;
	}

}
