/*
 * Shows a flight booking widget in a WebView and sends later link clicks out to an external app.
 * onCreate reads the flights chapter and booking info. onCreateView configures the WebView and
 * loads the widget URL with provider-specific headers. The WebViewClient callbacks share two
 * fields: mPageLoaded follows page start and finish, and mSessionDepth counts navigations kept
 * inside the view. onBackPressed reads the same depth to step the WebView back before leaving back
 * handling to the host.
 */
package com.garsavex.activities.flights;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garsavex.DataController;
import com.garsavex.R;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.analytics.AnalyticsManager;
import com.garsavex.analytics.StaticScreenView;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.StorageManager;
import com.garsavex.models.DeviceInfo;
import com.garsavex.models.ServerSideChapter;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("unused")
public class FlightBookingFragment extends AbstractFragment {

    /**
     * Argument keys also used by FlightBookingActivity.newIntent; parseArguments reads both values
     * back with getSerializable.
     */
    static final String KEY_FLIGHTS_CHAPTER = "KEY_FLIGHTS_CHAPTER";
    static final String KEY_FLIGHT_BOOKING_INFO = "KEY_FLIGHT_BOOKING_INFO";

    private WebView mWebView;
    private ServerSideChapter mFlights;
    private View mLoadingIndicator;
    /**
     * Number of in-view navigations taken; the navigation handlers only raise it from 0 to 1, and
     * onBackPressed lowers it again.
     */
    private int mSessionDepth;
    /**
     * True between onPageFinished and the next onPageStarted; while it is false, navigation
     * requests stay in the WebView and are not counted.
     */
    private boolean mPageLoaded;
    private FlightBookingInfo mFlightBookingInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must be parsed first because setTitle reads mFlights.
        parseArguments(savedInstanceState);
        setTitle(mFlights.getTitle());
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContentView = super.onCreateView(inflater, container, savedInstanceState);

        // Reset with each new view, since a fresh WebView has no history for onBackPressed to go
        // back through.
        mSessionDepth = 0;

        mWebView = (WebView) mContentView.findViewById(R.id.webview);
        mLoadingIndicator = mContentView.findViewById(R.id.loading_indicator);

        WebSettings webSettings = mWebView.getSettings();

        CookieManager.getInstance().setAcceptCookie(true);

        // The app cache lives under the internal files directory. JavaScript, DOM storage and
        // database storage are switched on for the widget page.
        webSettings.setAppCachePath(StorageManager.getInstance().getInternalFilesDir().getAbsolutePath());
        webSettings.setAppCacheEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDefaultFontSize(getResources().getInteger(R.integer.text_size_default_webview));

        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Callbacks can arrive after onDestroyView has nulled mLoadingIndicator, so they
                // return early once the view is destroyed.
                if (isViewDestroyed())
                    return;

                mPageLoaded = false;
                mLoadingIndicator.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (isViewDestroyed())
                    return;

                mPageLoaded = true;
                mLoadingIndicator.setVisibility(View.GONE);
            }

            // The first navigation stays inside the widget, later ones open externally
            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Requests made before the page has finished, such as redirects during load, are
                // left to the WebView and do not count as a session step.
                if (isViewDestroyed() || !mPageLoaded)
                    return false;

                // Example: the first click after load raises depth from 0 to 1 and stays inside
                // the view. A second click logs a booking click, opens the URL externally and
                // returns true to cancel the in-view load.
                if (mSessionDepth == 0) {
                    mSessionDepth++;
                    return false;
                } else {
                    AnalyticsManager.getInstance().logFlightBookingClicked(DataController.getInstance().getCurrentGuide());
                    startActivity(ActivityHelper.createExternalUrlIntent(url));
                    return true;
                }
            }

            // Applies the same policy as the string overload, taking the URL from the request; the
            // branch is chosen by the running SDK level.
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                if (isViewDestroyed() || !mPageLoaded)
                    return false;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (mSessionDepth == 0) {
                        mSessionDepth++;
                        return false;
                    } else {
                        AnalyticsManager.getInstance().logFlightBookingClicked(DataController.getInstance().getCurrentGuide());
                        startActivity(ActivityHelper.createExternalUrlIntent(request.getUrl().toString()));
                        return true;
                    }
                } else {
                    return super.shouldOverrideUrlLoading(view, request);
                }
            }
        });

        // Loads getWidgetUrl, not the http variant, with headers picked by provider.
        mWebView.loadUrl(mFlightBookingInfo.getWidgetUrl(), getWidgetRequestHeaders(mFlightBookingInfo.getProvider()));

        return mContentView;
    }

    /**
     * Only SKYSCANNER adds a header, sending the device IP address as X-Forwarded-For; other
     * providers get an empty map.
     */
    private static  Map<String, String> getWidgetRequestHeaders(FlightBookingProvider provider) {
        Map<String, String> extraHeaders = new HashMap<>();
        switch (provider) {
            case SKYSCANNER:
                extraHeaders.put("X-Forwarded-For", DeviceInfo.getIpAddress());
                break;
        }
        return extraHeaders;
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsManager.getInstance().logScreenView(StaticScreenView.FLIGHTS, getActivity());
    }

    @Override
    public void onDestroyView() {
        // Releases the view references before the base class tears down the view. The
        // isViewDestroyed checks in the client callbacks keep those callbacks away from these
        // fields afterwards.
        mWebView = null;
        mLoadingIndicator = null;
        super.onDestroyView();
    }

    @Override
    protected int getContentViewResourceId() {
        return R.layout.fragment_flight_booking;
    }

    /**
     * Both values come from the fragment arguments, not from savedInstanceState; a missing value
     * fails fast with IllegalArgumentException.
     */
    private void parseArguments(Bundle savedInstanceState) {
        mFlights = (ServerSideChapter) getArguments().getSerializable(KEY_FLIGHTS_CHAPTER);
        if (mFlights == null)
            throw new IllegalArgumentException("Flights chapter must not be null!");

        mFlightBookingInfo = (FlightBookingInfo) getArguments().getSerializable(KEY_FLIGHT_BOOKING_INFO);
        if (mFlightBookingInfo == null)
            throw new IllegalArgumentException("FlightBookingInfo must not be null!");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(KEY_FLIGHT_BOOKING_INFO, mFlightBookingInfo);
    }

    /**
     * Consumes back while an in-view navigation is recorded: depth 1 becomes 0 and the WebView
     * goes back to the widget. At depth 0 it returns false, so the host handles back.
     */
    @Override
    public boolean onBackPressed() {
        if (mSessionDepth > 0) {
            mSessionDepth--;
            mWebView.goBack();
            return true;
        } else {
            return false;
        }
    }
}
