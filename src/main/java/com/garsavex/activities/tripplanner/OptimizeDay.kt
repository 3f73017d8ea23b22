/*
 * Suspend extension that syncs trips, asks the server to optimize the fragment's current day, then
 * syncs again and reports the result on the main thread. Control runs from the first sync to
 * OptimizeTripRequest through networkManager, then to storing the optimization time and a second
 * sync. Every outcome posts a main-thread block that returns early when the view is destroyed or
 * the fragment is not added, so dialog and toast calls run only on a live fragment.
 */
package com.garsavex.activities.tripplanner

import android.content.Context
import com.garsavex.account.UserAccountManager
import com.garsavex.helpers.UserSharedPreferences
import com.garsavex.models.Language
import com.garsavex.network.api.OptimizeTripRequest
import com.garsavex.network.api.OptimizeTripResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

internal suspend fun DayOverviewFragment.runOptimizeDay(
    appContext: Context,
    languageCode: Language
) {
    val userId = UserAccountManager.getInstance().getSignedInUserId()
    val isSuccess =
        TripPlannerDataHelper.syncTrips(
            userId,
            false,
            appContext,
            languageCode,
            false,
            guide.guideId
        )
    // If the first sync fails, the optimize request is never sent and only the waiting dialog is
    // dismissed.
    if (!isSuccess) {
        GlobalScope.launch(Dispatchers.Main) {
            if (isViewDestroyed || !isAdded()) {
                return@launch
            }
            dismissWaitingDialog()
        }
        return
    }

    val response: OptimizeTripResponse? =
        networkManager.executeSuspendable(
            OptimizeTripRequest(
                tripDay.separator.placeListToPlaceListItemId,
                UserSharedPreferences
                    .get()
                    .getPreferredTransportType(),
                appContext,
                languageCode
            )
        )

    // Read before the status check so both branches can show the server's message, and null when
    // there is no response.
    val userMessage = response?.getUserMessage()
    // A null response makes this comparison false, so it takes the error branch.
    if (response?.isApiStatusOK() == true) {
        // Stored only after an OK status, keyed by the same day id that was sent in the request.
        UserSharedPreferences
            .get()
            .setLastOptimizedDay(
                tripDay.separator.placeListToPlaceListItemId,
                System.currentTimeMillis()
            )

        val isRefreshSuccess =
            TripPlannerDataHelper.syncTrips(
                userId,
                false,
                appContext,
                languageCode,
                false,
                guide.guideId
            )

        if (!isRefreshSuccess) {
            GlobalScope.launch(Dispatchers.Main) {
                if (isViewDestroyed || !isAdded()) {
                    return@launch
                }
                dismissWaitingDialog()
            }
        } else {
            GlobalScope.launch(Dispatchers.Main) {
                if (isViewDestroyed || !isAdded()) {
                    return@launch
                }
                // A non-empty server message is shown with showInfo instead of just dismissing the
                // dialog.
                if (userMessage.isNullOrEmpty()) {
                    dismissWaitingDialog()
                } else {
                    dialogManager.showInfo(userMessage)
                }
            }
        }
    } else {
        GlobalScope.launch(Dispatchers.Main) {
            if (isViewDestroyed || !isAdded()) {
                return@launch
            }
            // The generic error toast appears only when the server gave no message.
            if (userMessage.isNullOrEmpty()) {
                dismissWaitingDialog()
                showGenericErrorToast()
            } else {
                dialogManager.showInfo(userMessage)
            }
        }
    }
}
