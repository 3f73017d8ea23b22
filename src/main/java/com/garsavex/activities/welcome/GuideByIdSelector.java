/*
 * Selects the welcome guide from a fixed guide id in the integer resource
 * welcome_guide_fallback_id. The background task looks that id up among the cached server-listed
 * guides in the selector's language. It posts a WelcomeGuideSelectedEvent with the GUIDE_ID
 * strategy.
 */
package com.garsavex.activities.welcome;

import android.os.AsyncTask;

import com.garsavex.R;
import com.garsavex.guide.GuideManager;
import com.garsavex.models.TransientGuide;

import de.greenrobot.event.EventBus;

public class GuideByIdSelector extends WelcomeGuideAsyncTaskSelector {

    @Override
    protected AsyncTask<Void, Void, Void> newSelectionTask() {
        return new TargetGuideSelectionTask();
    }

    private class TargetGuideSelectionTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            final int targetGuideId = getApplicationContext().getResources()
                    .getInteger(R.integer.welcome_guide_fallback_id);

            GuideManager guideManager = GuideManager.getInstance();
            TransientGuide cachedGuide = guideManager.getCachedServerListedGuide(targetGuideId,
                    getLanguage());

            // If that guide is not cached, no event is posted.
            if (cachedGuide != null) {
                EventBus.getDefault().post(
                        new WelcomeGuideSelectedEvent(cachedGuide,
                                WelcomeGuideSelectionStrategy.GUIDE_ID));
            }

            return null;
        }
    }
}
