/*
 * Fetches the details of one fixed location over the network and hands them to a listener. The
 * constructor captures the request parameters; startFetch builds a LocationDetailsRequest for the
 * given language, submits it asynchronously and keeps the returned Future. The response callback
 * passes the details on only while a listener is still attached. cancelLoading cancels that future
 * and detaches the listener so a late response is dropped, and isRequestRunning reads the same
 * future.
 */
package com.garsavex.helpers;

import android.content.Context;

import androidx.annotation.NonNull;

import com.garsavex.models.Language;
import com.garsavex.models.LocationDetails;
import com.garsavex.network.ConnectionListener;
import com.garsavex.network.NetworkManager;
import com.garsavex.network.Request;
import com.garsavex.network.api.LocationDetailsRequest;
import com.garsavex.network.api.LocationDetailsResponse;

import java.util.Set;
import java.util.concurrent.Future;

public class LocationDetailsLoadingHelper
{
    public static final String PLACEHOLDER_URL_TOUR_SOURCE = "TWTOURSOURCE";

    public interface OnLocationDetailsLoadedListener
    {
        void onLoaded(@NonNull LocationDetails locationDetails, @NonNull Context context);
    }

    private Context mContext;
    private int mLocationId;
    private String mTag;
    private final String chapterCommonName;
    private NetworkManager mNetworkManager;
    private Set<LocationDetailsRequest.Flag> mFlags;
    private OnLocationDetailsLoadedListener mListener;
    private Future<?> mRequestFuture;

    public LocationDetailsLoadingHelper(Context context, NetworkManager networkManager, int locationId, String tag, String chapterCommonName, Set<LocationDetailsRequest.Flag> flags)
    {
        // Only the application context is kept, so the helper holds no Activity; this same context
        // goes into the request and to the listener.
        mContext = context.getApplicationContext();
        mNetworkManager = networkManager;
        mLocationId = locationId;
        mTag = tag;
        this.chapterCommonName = chapterCommonName;
        mFlags = flags;
    }

    public void startFetch(OnLocationDetailsLoadedListener listener, Language language)
    {
        // With no active connection the method returns before storing the listener or sending a
        // request, so the listener is never called.
        if (!mNetworkManager.isActiveNetworkConnected())
        {
            return;
        }

        mListener = listener;

        LocationDetailsRequest request = new LocationDetailsRequest(mContext, language, mLocationId, mTag, chapterCommonName, mFlags);

        // The future is kept so cancelLoading and isRequestRunning can act on this request; a
        // second startFetch overwrites it without cancelling the first.
        mRequestFuture = mNetworkManager.executeAsyncWithFuture(request, new ConnectionListener<LocationDetailsResponse>()
        {
            @Override
            public void onStart(Request<LocationDetailsResponse> request)
            {
            }

            @Override
            public void onFinish(Request<LocationDetailsResponse> request, LocationDetailsResponse response)
            {
                TwLog.d(LocationDetailsLoadingHelper.class, "Location details fetched.");

                // mListener is read when the response arrives, so a cancelLoading after the
                // request started suppresses delivery; a null response is dropped without notice.
                if (mListener != null && response != null)
                {
                    mListener.onLoaded(response.getLocationDetails(), mContext);
                }
            }

            @Override
            public void onError(Request<LocationDetailsResponse> request, Exception e)
            {
            }

            @Override
            public void onCancel(Request<LocationDetailsResponse> request)
            {
            }
        });
    }

    public void cancelLoading()
    {
        // Only a future that is neither cancelled nor done is cancelled, with interruption
        // allowed; both fields are cleared in every case.
        if (isRequestRunning())
        {
            mRequestFuture.cancel(true);
        }

        mRequestFuture = null;
        mListener = null;
    }

    public boolean isRequestRunning()
    {
        // False before any fetch, after cancelLoading, and once the future has completed or been
        // cancelled.
        return mRequestFuture != null && !mRequestFuture.isCancelled() && !mRequestFuture.isDone();
    }
}
