/*
 * On a background thread, re-reads the developer-options flag from user preferences and applies
 * it: logging is switched to match, the network request handler is reset and API network debugging
 * is set to the flag. Disabling also resets the API request server to its default. The EventBus
 * event is posted last, so subscribers see every change already applied.
 */
package com.garsavex.helpers;

import android.os.AsyncTask;

import com.garsavex.DataController;
import com.garsavex.api.ApiManager;
import com.garsavex.network.NetworkManager;

import de.greenrobot.event.EventBus;

public final class OnDeveloperOptionsStateChangedTask extends AsyncTask<Void, Void, Void>
{

    @Override
    protected Void doInBackground(Void... params)
    {
        boolean areDeveloperOptionsEnabled = DataController.getInstance().getUserSharedPreferences().areDeveloperOptionsEnabled();

        TwLog.setLoggingEnabled(areDeveloperOptionsEnabled);

        NetworkManager.getInstance().resetRequestHandler();

        ApiManager apiManager = ApiManager.getInstance();
        if (areDeveloperOptionsEnabled)
        {
            apiManager.setApiNetworkDebuggingEnabled(true);
        }
        else
        {
            apiManager.setApiNetworkDebuggingEnabled(false);
            // The server reset happens only on disabling; enabling keeps whatever server is set.
            apiManager.resetApiRequestServerToDefault();
        }

        EventBus.getDefault().post(new DeveloperOptionsStateChangedEvent(areDeveloperOptionsEnabled));

        return null;
    }

    public static class DeveloperOptionsStateChangedEvent
    {
        public final boolean enabled;

        public DeveloperOptionsStateChangedEvent(boolean enabled)
        {
            this.enabled = enabled;
        }
    }

}
