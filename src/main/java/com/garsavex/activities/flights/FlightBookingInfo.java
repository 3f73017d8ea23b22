/*
 * Holds an immutable flight booking offer (provider, route label, price and currency) with its
 * widget URL. It derives a plain-http form of that URL once, at construction.
 */
package com.garsavex.activities.flights;

import com.garsavex.helpers.TwLog;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;

public class FlightBookingInfo implements Serializable {
    private final FlightBookingProvider mProvider;
    private final String mRouteLabel;
    private final double mPrice;
    private final String mCurrency;
    private final String mWidgetUrl;
    private final String mHttpWidgetUrl;

    public FlightBookingInfo(FlightBookingProvider provider, String routeLabel, double price, String currency, String widgetUrl) {
        mProvider = provider;
        mRouteLabel = routeLabel;
        mPrice = price;
        mCurrency = currency;
        mWidgetUrl = widgetUrl;

        // Plain-http variant of an https widget URL, falls back to the original URL
        URL httpWidgetUrl = null;
        if (mWidgetUrl != null && mWidgetUrl.startsWith("https://")) {
            try {
                URL httpsWidgetUrl = new URL(mWidgetUrl);
                // The new URL keeps the host and the path with its query but drops any explicit
                // port and fragment. For example, an https URL on port 8443 with file /w?a=1
                // becomes http on the default port with /w?a=1.
                httpWidgetUrl = new URL("http", httpsWidgetUrl.getHost(), httpsWidgetUrl.getFile());
            } catch (MalformedURLException e) {
                // A parse failure is logged, and the original URL then serves as the http variant.
                TwLog.e(getClass(), "Invalid URL: " + mWidgetUrl);
            }
        }

        mHttpWidgetUrl = (httpWidgetUrl != null ? httpWidgetUrl.toString() : mWidgetUrl);
    }

    public FlightBookingProvider getProvider() {
        return mProvider;
    }

    public String getRouteLabel() {
        return mRouteLabel;
    }

    public double getPrice() {
        return mPrice;
    }

    public String getCurrency() {
        return mCurrency;
    }

    public String getWidgetUrl() {
        return mWidgetUrl;
    }

    public String getHttpWidgetUrl() {
        return mHttpWidgetUrl;
    }
}
