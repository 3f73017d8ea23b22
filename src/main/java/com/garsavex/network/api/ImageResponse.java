/*
 * Binary response type returned for image requests. It adds nothing to BinaryResponse.
 */
package com.garsavex.network.api;

import com.garsavex.network.TwHttpResponse;

public class ImageResponse extends BinaryResponse {

	public ImageResponse(ApiRequest request, TwHttpResponse response, Exception error) {
		super(request, response, error);
	}
}
