/*
 * Loads default place filter options in the background, along with the guide's saved options
 * unless defaultOnly is set. It posts them as one EventBus event tagged with the caller's id, so
 * the receiver can recognise its own result.
 */
package com.garsavex.activities.fragments;

import android.os.AsyncTask;

import com.garsavex.helpers.filtering.PlaceFilterActivity;
import com.garsavex.helpers.filtering.PlaceFilterConfig;
import com.garsavex.models.Language;

import de.greenrobot.event.EventBus;

public class LoadPlaceFilterOptionsTask extends AsyncTask<Void, Void, Void> {

    private final int callerId;
    private final PlaceFilterConfig config;
    private final Language language;
    private final boolean defaultOnly;

    public LoadPlaceFilterOptionsTask(final Object caller, final Language language,
            final PlaceFilterConfig config) {
        // The three-argument form also loads the saved options.
        this(caller, language, config, false);
    }

    public LoadPlaceFilterOptionsTask(final Object caller, final Language language,
            final PlaceFilterConfig config, final boolean defaultOnly) {
        // Only an id derived from the caller is kept, and the event carries that id.
        this.callerId = PlaceFilterOptionsLoadedEvent.getCallerId(caller);
        this.config = config;
        this.language = language;
        this.defaultOnly = defaultOnly;
    }

    @Override
    protected Void doInBackground(final Void... voids) {
        // The post happens on the background thread. Subscribers declaring onEventMainThread
        // receive it on the main thread.
        EventBus.getDefault().post(
                new PlaceFilterOptionsLoadedEvent(
                        callerId,
                        defaultOnly ? null : PlaceFilterActivity.loadSavedOptions(config.guideId),
                        PlaceFilterActivity.loadDefaultOptions(config, language)));
        return null;
    }
}
