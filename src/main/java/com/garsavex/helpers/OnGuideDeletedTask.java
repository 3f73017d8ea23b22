/*
 * Finishes deleting a guide around a progress dialog. Before the background step it clears the
 * current guide, the guide's preview restrictions and its preview purchase reminders, then shows
 * the dialog. In the background it polls the guide list every 100 ms until the guide's data model
 * reports it is not downloaded. Afterwards it dismisses the dialog and returns to MainActivity.
 * Activity and dialog are held weakly so the task does not keep them alive, and each step that
 * needs the activity stops once it is gone.
 */
package com.garsavex.helpers;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.garsavex.DataController;
import com.garsavex.R;
import com.garsavex.activities.AbstractFragmentActivity;
import com.garsavex.activities.MainActivity;
import com.garsavex.activities.dialogs.AbstractDialogFragment;
import com.garsavex.activities.dialogs.IDialogManager;
import com.garsavex.guide.GuideDataModel;
import com.garsavex.guide.GuideManager;
import com.garsavex.models.Guide;
import com.garsavex.notification.TwNotificationManager;
import com.garsavex.preview.PreviewRestrictionManager;

import java.lang.ref.WeakReference;

public class OnGuideDeletedTask extends AsyncTask<Void, Void, Void>
{
    private Guide mGuide;

    /**
     * Weak references let a destroyed activity or dialog be collected while the task runs; every
     * use checks get() for null.
     */
    private WeakReference<AbstractFragmentActivity> mActivityWeakReference;
    private WeakReference<AbstractDialogFragment> mDialogWeakReference;
    private Context mApplicationContext;

    public OnGuideDeletedTask(Guide guide, AbstractFragmentActivity activity)
    {
        mGuide = guide;
        mApplicationContext = activity.getApplicationContext();
        mActivityWeakReference = new WeakReference<>(activity);
    }

    @Override
    protected void onPreExecute()
    {
        // reset current guide
        DataController.getInstance().setCurrentGuide(null);

        // clear restrictions
        PreviewRestrictionManager.getInstance().clearDeletedGuideRestrictions(mGuide);

        // cancel notifications
        TwNotificationManager.cancelPreviewPurchaseReminders(mApplicationContext, mGuide, true);

        // The cleanup above runs even when the activity is gone; only the progress dialog is
        // skipped.
        AbstractFragmentActivity activity = mActivityWeakReference.get();

        if (activity == null)
        {
            return;
        }

        IDialogManager dialogManager = activity.getDialogManager();
        AbstractDialogFragment dialogFragment = dialogManager.showProgress(null, activity.getString(R.string.dialog_wait_text), -1, null);
        mDialogWeakReference = new WeakReference<>(dialogFragment);
    }

    @Override
    protected Void doInBackground(Void... params)
    {
        AbstractFragmentActivity activity = mActivityWeakReference.get();
        if (activity == null)
        {
            return null;
        }

        int guideId = mGuide.getGuideId();
        GuideManager guideManager = GuideManager.getInstance();

        // wait for purchase state to change
        while (true)
        {
            try
            {
                // The loop ends only when a model exists and is not downloaded; a null model keeps
                // it polling every 100 ms.
                GuideDataModel dataModel = guideManager.getCurrentGuideList().getGuideDataModel(guideId);

                if (dataModel != null && !dataModel.isDownloaded())
                {
                    break;
                }

                Thread.sleep(100);
            }
            catch (InterruptedException e)
            {
                // An interrupt ends the wait early instead of polling on.
                TwLog.e(getClass(), "Failed to wait for guide purchase state to be fully removed!", e);
                break;
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result)
    {
        // Released before the activity check so they are dropped even when the activity is gone.
        mGuide = null;
        mApplicationContext = null;

        AbstractFragmentActivity activity = mActivityWeakReference.get();
        if (activity == null)
        {
            return;
        }

        IDialogManager dialogManager = activity.getDialogManager();

        AbstractDialogFragment dialogFragment = mDialogWeakReference.get();
        // Dismisses only if this task's dialog is still the current one, so a dialog shown since
        // then is left open.
        if (dialogFragment != null && dialogManager.isCurrentDialog(dialogFragment))
        {
            dialogManager.dismissDialog();
        }

        mDialogWeakReference.clear();

        // return to main activity once guide has been deleted
        Intent intent = new Intent(activity, MainActivity.class);
        // CLEAR_TOP finishes the activities above an existing MainActivity in the task and brings
        // it to the front.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);

        mActivityWeakReference.clear();
    }
}
