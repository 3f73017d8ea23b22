package com.garsavex.network.api;

import com.garsavex.network.TwHttpResponse;

public abstract class JSONResponse extends ApiResponse {

	/**
	 *
	 * @param request Source request
	 * @param httpResponse Http response, if any
	 * @param error Error cause, if any
     */
	protected JSONResponse(final ApiRequest<? extends ApiResponse> request, final TwHttpResponse httpResponse, final Exception error) {
		super(request, httpResponse, error);
	}

	/**
	 * Always false here.
	 */
	public boolean isSuccessful() {
		return false;
	}
}
