/*
 * Broadcast receiver that compares the connection status last recorded by NetworkManager with
 * whether the active network is connected now. When connectivity returns, it starts asynchronous
 * work: extending the user session, syncing guides down for the signed-in user, refreshing client
 * ids, and updating and then sending privacy consents. A lost connection is only logged.
 */
package com.garsavex.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garsavex.AppState;
import com.garsavex.account.UserAccountManager;
import com.garsavex.activities.privacy.PrivacyManager;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.LanguageManager;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.DeviceInfo;
import com.garsavex.models.Language;

public final class NetworkMonitor extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        final NetworkManager networkManager = NetworkManager.getInstance();
        final NetworkManagerInterface.Status previousStatus = networkManager.getStatus();
        final boolean isConnected = networkManager.isActiveNetworkConnected();

        // Only a change from DISCONNECTED to connected, or from CONNECTED to disconnected, does
        // anything; any other pairing is ignored.
        if (previousStatus == NetworkManagerInterface.Status.DISCONNECTED && isConnected) {
            TwLog.i(getClass(), "Network connectivity acquired.");
            final Language appLanguage = LanguageManager.getInstance().getAppLanguage();
            final UserAccountManager userAccountManager = UserAccountManager.getInstance();
            userAccountManager.extendSessionAsync(false, AppState.getInstance().isInForeground(), true, appLanguage);
            GuideManager.getInstance().syncDownAsync(userAccountManager.getSignedInUserId(), false, appLanguage);
            DeviceInfo.getInstance().refreshInvalidClientIdsAsync();
            PrivacyManager privacyManager = PrivacyManager.INSTANCE;
            // The system-managed consent state is updated first, and the send is started after it.
            privacyManager.updateSystemManagedConsentsState();
            privacyManager.sendConsentsToServerAsync();
        }
        else if (previousStatus == NetworkManagerInterface.Status.CONNECTED && !isConnected) {
            TwLog.i(getClass(), "Network connectivity lost.");
        }
    }
}
