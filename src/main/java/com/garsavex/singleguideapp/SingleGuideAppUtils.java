/*
 * Static helpers for the single-guide app mode. Resource flags say whether the mode is on, whether
 * the first guide update is mandatory, and which guide id is the single guide. The guide itself is
 * looked up in GuideManager's current guide list. The dialog, last-update and guide lookup helpers
 * first call checkIfNotSingleGuideAppAndThrow, so they fail with IllegalStateException when the
 * mode is off. A non-cancelable progress dialog is shown and later found again under one fragment
 * tag. Per-language completion of the mandatory first update lives in user shared preferences, and
 * a process-wide flag records whether a background guide update is running.
 */
package com.garsavex.singleguideapp;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import com.garsavex.DataController;
import com.garsavex.R;
import com.garsavex.activities.dialogs.AlertDialogFragment;
import com.garsavex.activities.dialogs.IDialogManager;
import com.garsavex.guide.GuideDataModel;
import com.garsavex.guide.GuideManager;
import com.garsavex.models.Language;

import java.util.Date;

public final class SingleGuideAppUtils {
    /**
     * Fragment tag shared by showUpdateWaitingDialog and dismissUpdateWaitingDialog; the dismiss
     * call only finds the dialog because both use this same value.
     */
    private static final String TAG_MANDATORY_MINI_APP_UPDATE_WAITING_DIALOG = "TAG_MANDATORY_MINI_APP_UPDATE_WAITING_DIALOG";
    /**
     * Volatile so that a value written on the background update thread is seen by
     * isUpdateInProgress on any other thread without locking.
     */
    private static volatile boolean sUpdateInProgress;

    /**
     * Short-circuits on isSingleGuideApp, so the mandatory-update flag is only read when the app
     * is in single-guide mode; otherwise the result is false.
     */
    public static boolean isFirstUpdateMandatory(Context context) {
        return isSingleGuideApp(context)
                && context.getResources().getBoolean(R.bool.is_single_guide_app_first_guide_update_mandatory);
    }

    public static boolean isSingleGuideApp(Context context) {
        return context.getResources().getBoolean(R.bool.is_single_guide_app);
    }

    public static int getAutomaticUpdatePeriodDays(Context context) {
        return context.getResources().getInteger(
                R.integer.single_guide_app_automatic_guide_update_period_days);
    }

    /**
     * Returns false outside single-guide mode instead of throwing. Inside it, a missing guide is
     * treated as a broken state and throws rather than returning false.
     */
    public static boolean isNonValueSingleGuideApp(Context context) {
        if (!isSingleGuideApp(context)) {
            return false;
        }

        GuideDataModel singleGuide = getSingleGuide(context);
        if (singleGuide == null) {
            throw new IllegalStateException("Could not find single guide!");
        }

        return !singleGuide.isValue();
    }

    /**
     * Guard used before any operation that only makes sense in single-guide mode.
     */
    private static void checkIfNotSingleGuideAppAndThrow(Context context) {
        if (!isSingleGuideApp(context)) {
            throw new IllegalStateException("This is not a single-guide app!");
        }
    }

    public static void showUpdateWaitingDialog(IDialogManager dialogManager, Context context) {
        checkIfNotSingleGuideAppAndThrow(context);

        // Builds a progress dialog whose texts come from resources and passes it to the dialog
        // manager.
        AlertDialogFragment dialogFragment = dialogManager.buildProgress(
                context.getString(R.string.dialog_wait_title),
                context.getString(R.string.update_guide_progress_detail), -1, null);
        // Non-cancelable, so the user cannot back out of the wait; it stays up until
        // dismissUpdateWaitingDialog removes it.
        dialogFragment.setCancelable(false);

        dialogManager.show(dialogFragment, TAG_MANDATORY_MINI_APP_UPDATE_WAITING_DIALOG);
    }

    /**
     * Returns true only when a dialog with the shared tag was found and dismissed, and false when
     * none was showing.
     */
    public static boolean dismissUpdateWaitingDialog(FragmentActivity activity) {
        checkIfNotSingleGuideAppAndThrow(activity);
        AlertDialogFragment dialogFragment = (AlertDialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(TAG_MANDATORY_MINI_APP_UPDATE_WAITING_DIALOG);
        if (dialogFragment == null) {
            return false;
        }
        // dismissAllowingStateLoss lets this run even after the activity has saved its state,
        // where a plain dismiss would throw.
        dialogFragment.dismissAllowingStateLoss();
        return true;
    }

    /**
     * Throws both when the mode is off and when the single guide is absent from the current list,
     * so callers never get a result for a missing guide.
     */
    public static Date getGuideLastUpdated(Context context) {
        checkIfNotSingleGuideAppAndThrow(context);
        GuideDataModel singleGuide = getSingleGuide(context);
        if (singleGuide == null) {
            throw new IllegalStateException("Could not find single guide!");
        }

        return singleGuide.getLastDownloadedGuide();
    }

    /**
     * Kept per language, so completing the mandatory update in one language does not mark it done
     * for another.
     */
    public static boolean isMandatoryFirstGuideUpdateCompleted(Language language) {
        return DataController.getInstance().getUserSharedPreferences()
                .isSingleGuideAppMandatoryFirstGuideUpdateCompleted(language);
    }

    public static void setMandatoryFirstGuideUpdateCompleted(Language language,
                                                             boolean firstGuideUpdateCompleted) {
        DataController.getInstance().getUserSharedPreferences()
                .setSingleGuideAppMandatoryFirstGuideUpdateCompleted(language,
                        firstGuideUpdateCompleted);
    }

    /**
     * The guide id is fixed in resources; getSingleGuide resolves it against the current guide
     * list.
     */
    public static int getSingleGuideId(Context context) {
        return context.getResources().getInteger(R.integer.single_guide_app_guide_id);
    }

    public static GuideDataModel getSingleGuide(Context context) {
        checkIfNotSingleGuideAppAndThrow(context);
        // The lookup can give null when the id is not in the list; callers in this class turn that
        // into an IllegalStateException.
        return GuideManager.getInstance().getCurrentGuideList().getGuideDataModel(
                getSingleGuideId(context));
    }

    /**
     * Synchronized writes paired with an unsynchronized volatile read in isUpdateInProgress; the
     * last value written wins.
     */
    public static synchronized void setBackgroundGuideUpdateInProgress(boolean updateInProgress) {
        sUpdateInProgress = updateInProgress;
    }

    public static boolean isUpdateInProgress() {
        return sUpdateInProgress;
    }
}
