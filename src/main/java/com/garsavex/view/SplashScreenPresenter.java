/*
 * Contract for showing the splash screen in a given root view and language, stating its minimum
 * visible time, and cancelling its pending work.
 */
package com.garsavex.view;

import android.view.View;

import com.garsavex.models.Language;

/**
 * Shows the splash screen while the app starts.
 */
public interface SplashScreenPresenter {

    void showSplashScreen(View splashScreenRootView, Language language);

    /**
     * How long the splash screen stays visible at least.
     */
    long getMinimumSplashScreenDurationMilliseconds();

    /**
     * Stops any pending work of the presenter.
     */
    void removeCallbacks();
}
