/*
 * Asks the server to undo the optimization of the current trip day. On failure it refreshes the
 * list and reports an error. On success it resets the stored last-optimized time for the day and
 * syncs trips. UI work is posted to the main thread and runs only while the fragment is added and
 * its view exists. A message supplied by the server is shown instead of the generic toast or a
 * silent dismissal.
 */
package com.garsavex.activities.tripplanner

import android.content.Context

import com.garsavex.account.UserAccountManager
import com.garsavex.helpers.UserSharedPreferences
import com.garsavex.models.Language
import com.garsavex.network.api.UndoTripOptimizationRequest

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

suspend fun DayOverviewFragment.runUndoDayOptimization(applicationContext: Context, language: Language) {
    val userId = UserAccountManager.getInstance().signedInUserId
    var userMessage: String? = null
    val request = UndoTripOptimizationRequest(
        tripDay.separator.placeListToPlaceListItemId,
        applicationContext,
        language
    )
    val rsp = networkManager.executeSuspendable(request)

    if (rsp != null) {
        userMessage = rsp.userMessage
    }
    // Failure covers both a null response and a non-OK status. A message returned with a failed
    // status is still shown.
    if (rsp == null || !rsp.isApiStatusOK) {
        GlobalScope.launch(Dispatchers.Main) {
            if (!isViewDestroyed && isAdded) {
                refreshList()
                if (userMessage.isNullOrEmpty()) {
                    dismissWaitingDialog()
                    showGenericErrorToast()
                } else {
                    dialogManager.showInfo(userMessage)
                }
            }
        }
    } else {
        // Stored before the sync, so the day no longer counts as optimized even if the sync fails.
        UserSharedPreferences.get().setLastOptimizedDay(tripDay.separator.placeListToPlaceListItemId, 0L)
        val success = TripPlannerDataHelper.syncTrips(
            userId,
            false,
            applicationContext,
            language,
            false,
            guide.guideId
        )
        // When the sync fails, the waiting dialog is dismissed and no server message is shown.
        if (!success) {
            GlobalScope.launch(Dispatchers.Main) {
                if (!isViewDestroyed && isAdded) {
                    dismissWaitingDialog()
                }
            }
        } else {
            GlobalScope.launch(Dispatchers.Main) {
                if (!isViewDestroyed && isAdded) {
                    if (userMessage.isNullOrEmpty()) {
                        dismissWaitingDialog()
                    } else {
                        dialogManager.showInfo(userMessage)
                    }
                }
            }
        }
    }
}
