package com.garsavex.activities.tripplanner;

import java.util.List;

/** Used to deliver models for use in a linear adapter. */
public class PlaceListLinearEntryModelsCreatedEvent {

    /**
     * The list is stored as given, without a copy.
     */
    private List<PlaceListLinearEntryModel> mModels;

    public PlaceListLinearEntryModelsCreatedEvent(List<PlaceListLinearEntryModel> models) {
        mModels = models;
    }

    public List<PlaceListLinearEntryModel> getModels() {
        return mModels;
    }
}
