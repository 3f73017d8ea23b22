/*
 * Holds everything needed to offer a guide update, fixed at construction, and acts only when
 * tryUpdate is called. tryUpdate runs the supplied outdated check; if the check says yes, it shows
 * a question dialog through the activity's dialog manager. It then returns at once without waiting
 * for the answer. The click listener acts only on the positive button and ignores the others.
 */
package com.garsavex.helpers;

import android.content.DialogInterface;

import com.garsavex.activities.AbstractFragmentActivity;
import com.garsavex.activities.GuideDownloadActivity;
import com.garsavex.activities.dialogs.IDialogManager;
import com.garsavex.models.Guide;

import java.util.concurrent.Callable;

/**
 * Offers the update of a guide whose data is too old for a feature: when the check says the guide
 * is outdated, a question dialog asks the user, and its positive button opens the guide's download
 * screen.
 */
public class GuideUpdateHelper {
    private final Guide mGuide;
    private final AbstractFragmentActivity mActivity;
    /**
     * Called on every tryUpdate, on the caller's thread, so its result is never cached.
     */
    private final Callable<Boolean> mIsOutdated;
    private final String mMessage;
    private final String mPositiveButtonTitle;
    private final String mNegativeButtonTitle;
    private final String mNeutralButtonTitle;
    private final boolean mLaunchUpdate;

    /**
     * @param isOutdated   returns true when the guide needs the update
     * @param launchUpdate whether the download screen starts the update right away
     */
    public GuideUpdateHelper(Guide guide, AbstractFragmentActivity activity, Callable<Boolean> isOutdated,
                             String message, String positiveButtonTitle, String negativeButtonTitle,
                             String neutralButtonTitle, boolean launchUpdate) {
        mGuide = guide;
        mActivity = activity;
        mIsOutdated = isOutdated;
        mMessage = message;
        mPositiveButtonTitle = positiveButtonTitle;
        mNegativeButtonTitle = negativeButtonTitle;
        mNeutralButtonTitle = neutralButtonTitle;
        mLaunchUpdate = launchUpdate;
    }

    /**
     * @return true when the guide is outdated and the update was offered, false when the caller
     * may go on
     */
    public boolean tryUpdate() {
        final boolean outdated;
        try {
            // If the check throws, the error is logged and false is returned; the guide is treated
            // as up to date and the caller continues.
            outdated = mIsOutdated.call();
        } catch (Exception e) {
            TwLog.e(getClass(), "Could not check whether the guide is outdated", e);
            return false;
        }
        // Without an activity no dialog can be shown, so even an outdated guide returns false.
        if (!outdated || mActivity == null) {
            return false;
        }
        final IDialogManager dialogManager = mActivity.getDialogManager();
        dialogManager.show(dialogManager
                .buildQuestion("", mMessage, mPositiveButtonTitle, mNegativeButtonTitle, mNeutralButtonTitle)
                .setOnClickListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Any other button falls through with no action from this listener.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            mActivity.startActivity(GuideDownloadActivity.newIntent(mGuide, mActivity, mLaunchUpdate));
                        }
                    }
                }));
        // True means the dialog was shown. The user's choice arrives later in the click listener,
        // so the caller should stop here rather than wait.
        return true;
    }
}
