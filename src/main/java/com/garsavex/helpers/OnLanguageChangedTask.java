/*
 * Runs the follow-up work for a language change off the main thread: with the signed-in user's id
 * it refreshes the guide list and then the package list for the new language, re-initializes
 * ElneViaSdkManager with the application context and language, and finally re-initializes the app
 * state.
 */
package com.garsavex.helpers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;

import com.garsavex.AppState;
import com.garsavex.account.UserAccountManager;
import com.garsavex.guide.GuideManager;
import com.garsavex.location.ElneViaSdkManager;
import com.garsavex.models.Language;

public class OnLanguageChangedTask extends AsyncTask<Void, Void, Void> {

    private Language mLanguage;

    @SuppressLint("StaticFieldLeak")
    private Context mApplicationContext;

    OnLanguageChangedTask(Language language, Context applicationContext) {
        mLanguage = language;
        mApplicationContext = applicationContext;
    }

    @Override
    protected Void doInBackground(Void... params) {
        final long userId = UserAccountManager.getInstance().getSignedInUserId();
        final GuideManager guideManager = GuideManager.getInstance();
        guideManager.updateGuideList(userId, mLanguage);
        guideManager.updatePackageList(userId, mLanguage);
        ElneViaSdkManager.getInstance().initialize(mApplicationContext, mLanguage);
        AppState.getInstance().initialize();
        // Drops both references once the work is done, so the finished task no longer holds the
        // language or the context.
        mLanguage = null;
        mApplicationContext = null;
        return null;
    }
}
