/*
 * Asks for the details of one push notification, sending its ID, the market ID from an integer
 * resource and a fixed app identifier as query parameters. Null is passed as the third constructor
 * argument, so the notification is named only by the push_notification_id parameter. The XML reply
 * is parsed by GetPushNotificationDetailsResponse.
 */
package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.R;
import com.garsavex.models.Language;
import com.garsavex.network.TwHttpResponse;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GetPushNotificationDetailsRequest extends AbstractDeviceInfoRequest<GetPushNotificationDetailsResponse> {

	@SuppressWarnings("unused")
	private static final long serialVersionUID = -9027293533589259656L;

	public GetPushNotificationDetailsRequest(Context context, Language language, int idPushNotification) {
		super(context, language, null);
		addQueryParam("push_notification_id", idPushNotification);
		addQueryParam("market_id", context.getResources().getInteger(R.integer.market_id));
		addQueryParam("app_identifier", "com.garsavex");

	}

	@Override
	protected int getMethodNameResourceId() {
		return R.string.network_api_get_push_notification_details;
	}

	@NotNull
	@Override
	public GetPushNotificationDetailsResponse buildResponse(@Nullable TwHttpResponse response, @Nullable Exception exception) {
		return new GetPushNotificationDetailsResponse(this, response, exception);
	}
}
