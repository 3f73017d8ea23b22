/*
 * Selection runs in the background; the Future, typed Void, only marks completion.
 */
package com.garsavex.activities.welcome;

import android.content.Context;

import com.garsavex.models.Language;

import java.util.concurrent.Future;

/**
 * Picks the guide that the welcome screen shows; the choice is posted as a
 * {@link WelcomeGuideSelectedEvent}.
 */
public interface WelcomeGuideSelector {

    Future<Void> selectGuideAsync(Context context, Language language);
}
