/*
 * Runs user-change handling off the main thread. doInBackground passes the stored user id and
 * language to the GuideManager singleton, then passes the id to TripPlannerDataHelper, in that
 * order, and returns null since the task yields no result.
 */
package com.garsavex.account;

import android.content.Context;
import android.os.AsyncTask;

import com.garsavex.activities.tripplanner.TripPlannerDataHelper;
import com.garsavex.guide.GuideManager;
import com.garsavex.models.Language;

public class OnUserChangedTask extends AsyncTask<Void, Void, Void> {
	private long mUserId;
	private Language mLanguage;
	private Context mApplicationContext;

	public OnUserChangedTask(long userId, Language language, Context applicationContext) {
		mUserId = userId;
		mLanguage = language;
	}

	@Override
	protected Void doInBackground(Void... params) {
		GuideManager.getInstance().onUserChanged(mUserId, mLanguage);
		TripPlannerDataHelper.onUserChanged(mUserId);

		return null;
	}
}
