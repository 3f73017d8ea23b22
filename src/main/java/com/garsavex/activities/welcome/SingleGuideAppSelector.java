/*
 * Selects the guide of a single-guide app, taken from SingleGuideAppUtils, and posts it as a
 * WelcomeGuideSelectedEvent with the SINGLE_GUIDE_APP strategy.
 */
package com.garsavex.activities.welcome;

import android.os.AsyncTask;

import com.garsavex.guide.GuideDataModel;
import com.garsavex.singleguideapp.SingleGuideAppUtils;

import de.greenrobot.event.EventBus;

public class SingleGuideAppSelector extends WelcomeGuideAsyncTaskSelector {
    @Override
    protected AsyncTask<Void, Void, Void> newSelectionTask() {
        return new SingleGuideAppGuideSelectionTask();
    }

    private final class SingleGuideAppGuideSelectionTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            GuideDataModel guide = SingleGuideAppUtils.getSingleGuide(
                    getApplicationContext());
            // If no single guide is available, nothing is posted.
            if (guide != null) {
                EventBus.getDefault().post(
                        new WelcomeGuideSelectedEvent(guide.getTransientGuide(),
                                WelcomeGuideSelectionStrategy.SINGLE_GUIDE_APP));
            }

            return null;
        }
    }
}
