/*
 * Selects the welcome guide the user last opened. The background task reads the stored guide key
 * and scans the cached server-listed guides in the selector's language. It posts a
 * WelcomeGuideSelectedEvent with the LAST_OPENED strategy for the first guide whose string key
 * matches.
 */
package com.garsavex.activities.welcome;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.garsavex.DataController;
import com.garsavex.guide.GuideManager;
import com.garsavex.models.Guide;
import com.garsavex.models.TransientGuide;

import de.greenrobot.event.EventBus;

import java.util.List;

public class LastOpenedGuideSelector extends WelcomeGuideAsyncTaskSelector {

    @Override
    protected AsyncTask<Void, Void, Void> newSelectionTask() {
        return new LastOpenedGuideSelectionTask();
    }

    private final class LastOpenedGuideSelectionTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            String lastOpenedGuideKey =
                    DataController.getInstance().getUserSharedPreferences().getLastOpenedGuideKey();

            // An empty or missing key means nothing is posted.
            if (TextUtils.isEmpty(lastOpenedGuideKey)) {
                return null;
            }

            GuideManager guideManager = GuideManager.getInstance();
            List<TransientGuide> guides = guideManager.getCachedServerListedGuides(getLanguage());

            for (Guide guide : guides) {
                // Cancelling the task stops the scan before any event is posted.
                if (isCancelled()) {
                    break;
                }

                if (lastOpenedGuideKey.equals(guide.getStringKey())) {
                    EventBus.getDefault()
                            .post(new WelcomeGuideSelectedEvent(guide,
                                    WelcomeGuideSelectionStrategy.LAST_OPENED));
                    break;
                }
            }

            return null;
        }
    }


}
