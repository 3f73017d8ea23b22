package com.garsavex.network.api;

import android.content.Context;
import android.location.Location;

import com.garsavex.R;
import com.garsavex.models.Language;
import com.garsavex.network.TwHttpResponse;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Request to get information about where to book a flight to a POI.
 * {@link GetFlightBookingInfoResponse}
 */
public class GetFlightBookingInfoRequest extends ApiRequest<GetFlightBookingInfoResponse> {

    /**
     * Creates a new request.
     *
     * @param locationId Location id of the POI to which the booking will be done
     * @param location Location of the user (optional)
     * @param currencyId Display currency id (optional)
     * @param ctx The application context
     * @param language The user's language
     */
    public GetFlightBookingInfoRequest(int locationId, @Nullable Location location, String currencyId, Context ctx, Language language) {
        super(ctx, language);

        addQueryParam("location_id", locationId);
        // Latitude and longitude are sent together or not at all.
        if (location != null) {
            addQueryParam("latitude", location.getLatitude());
            addQueryParam("longitude", location.getLongitude());
        }
        // Currency is omitted when null, but an empty string is still sent.
        if (currencyId != null) addQueryParam("currency_id", currencyId);
    }

    @NotNull
    @Override
    public GetFlightBookingInfoResponse buildResponse(@Nullable TwHttpResponse httpResponse, @Nullable Exception error) {
        return new GetFlightBookingInfoResponse(this, httpResponse, error);
    }

    @Override
    protected int getMethodNameResourceId() {
        return R.string.network_api_get_flight_booking_info;
    }
}
