/*
 * Keeps process-wide API settings in a lazily created singleton. initialize reads the server
 * hosts, partner ids and a Base64-encoded string from resources, and the getters prefer overrides
 * kept in user shared preferences over those defaults. It also sends device registration and
 * upsell intent requests through NetworkManager, either blocking or asynchronously, and adapts
 * network callbacks to APITaskListener. initialize must run first, since the default URL, partner
 * ids, host list and decoded string stay null until it does.
 */
package com.garsavex.api;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.garsavex.DataController;
import com.garsavex.R;
import com.garsavex.account.IdentityProvider;
import com.garsavex.helpers.Base64;
import com.garsavex.helpers.Base64DecoderException;
import com.garsavex.helpers.StringUtils;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.Language;
import com.garsavex.network.ConnectionListener;
import com.garsavex.network.NetworkManager;
import com.garsavex.network.Request;
import com.garsavex.network.api.ApiRequest;
import com.garsavex.network.api.ApiResponse;
import com.garsavex.network.api.RegisterDeviceRequest;
import com.garsavex.network.api.RegisterDeviceResponse;
import com.garsavex.network.api.SetUpsellIntentRequest;
import com.garsavex.network.api.SetUpsellIntentResponse;
import com.garsavex.network.api.XmlResponse;
import com.garsavex.notification.TwNotificationManager;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;

import kotlin.Pair;

public class ApiManager implements APIManagerInterface {

    private URL mDefaultApiRequestServerUrl;
    private String mDefaultApiPartnerId;
    private String mDefaultApiUpSellPartnerId;
    /**
     * Hosts named in resources as unable to use HTTPS. supportsHttps reads this list, so it throws
     * NullPointerException until initialize runs.
     */
    private List<String> mHttpsIncompatibleApiRequestServerHosts;

    private String mAss;

    /**
     * Initialization-on-demand holder: the JVM creates the instance once, thread-safely, when
     * LazyHolder is first loaded, so no locking is needed here.
     */
    public static ApiManager getInstance() {
        return ApiManager.LazyHolder.INSTANCE;
    }

    public void initialize(final Context context) {

        /* API request server */
        final String[] apiRequestServerHosts = context.getResources().getStringArray(R.array.api_request_server_hosts);
        // Fails fast with a clear message, since element 0 is read below and an empty array would
        // otherwise throw ArrayIndexOutOfBoundsException.
        if (apiRequestServerHosts.length == 0) {
            throw new IllegalStateException("No API request server hosts configured in config_common.xml!");
        }
        // Must be assigned before the next line, where supportsHttps reads this list.
        mHttpsIncompatibleApiRequestServerHosts = Arrays.asList(context.getResources().getStringArray(R.array.https_incompatible_api_request_server_hosts));

        final String protocol = supportsHttps(apiRequestServerHosts[0]) ? "https" : "http";
        mDefaultApiRequestServerUrl = getUrlOrThrow(protocol + "://" + apiRequestServerHosts[0]);

        /* API partner ID */
        mDefaultApiPartnerId = context.getString(R.string.network_api_partner_id);
        mDefaultApiUpSellPartnerId = context.getString(R.string.network_api_upsell_partner_id);

        // finalize ass init
        final String ass = StringUtils.join(context.getResources().getStringArray(R.array.a_s_s), "");

        // A bad value is fatal: the checked decoder exception becomes an unchecked
        // IllegalStateException and mAss stays unset.
        try {
            mAss = new String(Base64.decode(ass), Charset.forName("UTF-8"));
        } catch (Base64DecoderException e) {
            e.printStackTrace();
            throw new IllegalStateException("Could not decode!", e);
        }
    }

    public URL getApiRequestServerUrl() {
        // The override is reread from preferences on each call, so setApiRequestServerUrl takes
        // effect on the next call.
        final String urlOverride = DataController.getInstance().getUserSharedPreferences().getApiRequestServerSpecOverride();
        final String urlSpec;

        // isEmpty counts both null and the empty string as no override. An unparsable override
        // throws IllegalArgumentException from getUrlOrThrow on every call.
        if (!TextUtils.isEmpty(urlOverride)) {
            // Use the override from SharedPreferences if one is set.
            urlSpec = urlOverride;
            return getUrlOrThrow(urlSpec);
        }
        // Otherwise use the default value.
        return mDefaultApiRequestServerUrl;
    }

    /**
     * Saves the URL as a string that getApiRequestServerUrl parses back. A null url throws
     * NullPointerException.
     */
    public void setApiRequestServerUrl(final URL url) {
        DataController.getInstance().getUserSharedPreferences().setApiRequestServerUrlOverride(url.toString());
        TwLog.i(getClass(), "API request server set to: " + url.toString());
    }

    /**
     * Stores the default as an explicit override instead of clearing it, so the getter then takes
     * the override branch and returns an equal URL.
     */
    public void resetApiRequestServerToDefault() {
        setApiRequestServerUrl(getDefaultApiRequestServerUrl());
    }

    /**
     * Note: This may throw an unchecked Exception!
     */
    private static URL getUrlOrThrow(final String url) {
        try {
            return new URL(url);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("Invalid URL!", e);
        }
    }

    public URL getDefaultApiRequestServerUrl() {
        return mDefaultApiRequestServerUrl;
    }

    public boolean supportsHttps(final String host) {
        // List.contains compares exact strings, so a host that differs only in case, or that
        // carries a port, counts as HTTPS-capable.
        return !mHttpsIncompatibleApiRequestServerHosts.contains(host);
    }

    private NetworkManager getNetworkManager() {
        return NetworkManager.getInstance();
    }

    /**
     * API partner id.
     */

    public String getApiPartnerId() {
        // Unlike the server URL, only null falls back to the default here; an empty override
        // string is returned as is. getApiUpSellPartnerId works the same way.
        final String overriddenValue = DataController.getInstance().getUserSharedPreferences().getApiPartnerIdOverride();
        return overriddenValue != null ? overriddenValue : mDefaultApiPartnerId;
    }

    public String getApiUpSellPartnerId() {
        final String overriddenValue = DataController.getInstance().getUserSharedPreferences().getApiUpSellPartnerIdOverride();
        return overriddenValue != null ? overriddenValue : mDefaultApiUpSellPartnerId;
    }

    public void setApiPartnerId(final String partnerId) {
        DataController.getInstance().getUserSharedPreferences().setApiPartnerIdOverride(partnerId);
    }

    public void setApiUpSellPartnerId(final String partnerId) {
        DataController.getInstance().getUserSharedPreferences().setApiUpSellPartnerIdOverride(partnerId);
    }

    public String getDefaultApiPartnerId() {
        return mDefaultApiPartnerId;
    }

    public String getDefaultApiUpSellPartnerId() {
        return mDefaultApiUpSellPartnerId;
    }

    /**
     * API network debugging.
     */

    public synchronized void setApiNetworkDebuggingEnabled(final boolean apiDebugging) {
        DataController.getInstance().getUserSharedPreferences().setApiNetworkDebuggingEnabled(apiDebugging);
    }

    public boolean isApiNetworkDebuggingEnabled() {
        return DataController.getInstance().getUserSharedPreferences().isApiNetworkDebuggingEnabled();
    }

    public String getAss() {
        return mAss;
    }

    @Override
    public void registerDeviceAsync(final String invalidUaHash, final Context context, final Language language) {
        // Uses AsyncTask's shared thread pool instead of the default serial executor, so the task
        // need not wait behind other serial tasks. The response is dropped, because
        // RegisterDeviceTask ignores it.
        RegisterDeviceTask task = new RegisterDeviceTask(invalidUaHash, context, language);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Registers the device for push notifications and at the API.
     * @param invalidUaHash the hash of the user account
     * @return the API response, or null if the request failed
     */
    public RegisterDeviceResponse registerDevice(final String invalidUaHash, final Context context, final Language language) {
        // Push registration is called first, with the application Context, and must return before
        // the request is built from its key and app version code.
        final Pair<String, Integer> gcmKeyAndAppVersionCode = TwNotificationManager.registerForPushNotifications(context.getApplicationContext());
        // execute returns the response directly, so the calling thread waits for the request.
        // registerDeviceAsync runs this method on a background thread instead.
        final RegisterDeviceResponse response = getNetworkManager().execute(new RegisterDeviceRequest(gcmKeyAndAppVersionCode.getFirst(), gcmKeyAndAppVersionCode.getSecond(), invalidUaHash, context, language));
        // A null response and a non-OK API status are both logged as failure, but the response,
        // possibly null, is returned either way for the caller to inspect.
        if (response == null || !response.isApiStatusOK()) {
            TwLog.e(getClass(), "Failed to registered the device: " + response);
        } else {
            TwLog.i(getClass(), "Successfully registered the device.");

        }
        return response;
    }




    public int setUpsellIntentAsync(final Context context, final Language language, final int currentIntentId, final IdentityProvider identityProvider, final SetUpsellIntentRequest.UpsellIntentType upsellIntentType) {
        final SetUpsellIntentRequest request = new SetUpsellIntentRequest(context, language, currentIntentId, identityProvider, upsellIntentType);
        // executeAsync gets null as its second argument, so nothing here handles the result. The
        // int it returns is passed straight to the caller.
        return getNetworkManager().executeAsync(request, null);
    }

    public SetUpsellIntentResponse setUpsellIntent(final Context context, final Language language, final int currentIntentId, final IdentityProvider identityProvider, final SetUpsellIntentRequest.UpsellIntentType upsellIntentType) {
        return getNetworkManager().execute(new SetUpsellIntentRequest(context, language, currentIntentId, identityProvider, upsellIntentType));
    }
  

    private static final class LazyHolder {

        private static final ApiManager INSTANCE = new ApiManager();
    }

    /**
     * Adapts ConnectionListener callbacks to an APITaskListener, turning each Request into its
     * connection id. It does nothing when no listener was given.
     */
    private abstract class AbstractConnectionListener<T extends ApiResponse> implements ConnectionListener<T> {

        protected APITaskListener<T> mListener = null;
        protected Context mContext = null;
        protected Language mLanguage = null;
        protected RedoRunnable mRedoer = null;

        private AbstractConnectionListener(APITaskListener<T> mListener, RedoRunnable redoer) {
            this.mRedoer = redoer;
            this.mListener = mListener;
        }

        @Override
        public void onStart(Request<T> request) {
            TwLog.e(getClass(), "DDEBUG: API Abstract Connection Listener - ON START");
            if (mListener != null) {
                mListener.onStart(request.getConnectionId());
            }
        }

        @Override
        public void onCancel(Request<T> request) {
            TwLog.e(getClass(), "DDEBUG: API Abstract Connection Listener - ON CANCEL");
            if (mListener != null) {
                mListener.onCancel(request.getConnectionId());
            }
        }

        @Override
        public void onError(Request<T> request, Exception e) {
            TwLog.e(getClass(), "DDEBUG: API Abstract Connection Listener - ON ERROR");
            if (mListener != null) {
                // Every transport failure reaches the listener as NETWORK with no response object,
                // together with the stored RedoRunnable.
                mListener.onError(APITaskListener.ErrorCause.NETWORK, request.getConnectionId(), null, e, mRedoer);
            }
        }

        @Override
        public void onFinish(Request<T> request, T response) {
            TwLog.e(getClass(), "DDEBUG: API Abstract Connection Listener - ON FINISH");
            if (mListener != null) {
                mListener.onDone(request.getConnectionId(), response);
            }
        }

        /**
         * Hands the XML response and its exception to the listener as a NETWORK error, then
         * returns false without resending the request.
         */
        protected boolean retryIfExpired(final ApiRequest<T> request, final XmlResponse response) {
            TwLog.e(getClass(), "DDEBUG: API Abstract Connection Listener - RETRY");
            // Raw type: the XML response is handed to the listener as its response.
            final APITaskListener listener = mListener;
            if (listener != null) {
                listener.onError(APITaskListener.ErrorCause.NETWORK, request.getConnectionId(), response, response.getException(), mRedoer);
            }
            return false;
        }

    }

}
