/*
 * Requests information about one guide, sending its ID as the object ID and keeping the same ID so
 * getGuideId can report which guide the request and its GuideInfoResponse concern.
 */
package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.R;
import com.garsavex.models.Language;
import com.garsavex.network.TwHttpResponse;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GuideInfoRequest extends ApiRequest<GuideInfoResponse> {

	private static final long serialVersionUID = -7012948148770810670L;
	
	private int mGuideId;
	

	public GuideInfoRequest(Context context, int guideId, Language language) {
		super(context, language, String.valueOf(guideId));
		mGuideId = guideId;
		
	}
	
	@Override
	protected int getMethodNameResourceId() {
		return R.string.network_api_get_guide_info;
	}
	
	@NotNull
	@Override
	public GuideInfoResponse buildResponse(@Nullable TwHttpResponse response, @Nullable Exception exception) {
		return new GuideInfoResponse(this, response, exception);
	}
	
	/**
	 * Returns the guide ID given to the constructor, the same value that was sent as the object ID
	 * in text form.
	 */
	public int getGuideId() {
		return mGuideId;
	}
	
}
