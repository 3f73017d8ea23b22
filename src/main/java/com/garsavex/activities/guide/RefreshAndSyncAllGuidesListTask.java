/*
 * A runnable that refreshes the server-listed guides for the user and language, then syncs the
 * user's guides down, in that order on the thread that runs it. Once both calls return normally,
 * it posts RefreshAndSyncAllGuidesFinishedEvent on the default EventBus.
 */
package com.garsavex.activities.guide;

import com.garsavex.guide.GuideManager;
import com.garsavex.models.Language;

import de.greenrobot.event.EventBus;

public class RefreshAndSyncAllGuidesListTask implements Runnable {
	private long mUserId;
	private Language mLanguage;

	RefreshAndSyncAllGuidesListTask(long userId, Language language) {
		this.mUserId = userId;
		this.mLanguage = language;
	}

	@Override
	public void run() {
		final GuideManager guideManager = GuideManager.getInstance();
		guideManager.refreshServerListedGuides(mUserId, mLanguage);
		guideManager.syncDown(mUserId, true, mLanguage);
		mLanguage = null;
		EventBus.getDefault().post(new RefreshAndSyncAllGuidesFinishedEvent());
	}
}
