/*
 * Immutable, serializable settings for a place filter screen: which sections to show, a guide id,
 * a preselected path and two behavior flags. Instances come only from the nested Builder, which
 * starts either from defaults or from a copy of an existing config so single fields can be
 * changed.
 */
package com.garsavex.helpers.filtering;

import androidx.annotation.NonNull;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class PlaceFilterConfig implements Serializable
{
    /**
     * a set of filter sections that have been chosen by the requester
     */
    @NonNull
    public final Set<PlaceFilterSection> requestedSections;

    /**
     * guide ID
     */
    public final int guideId;

    /**
     * first preselected Path id.
     */
    public final String path;

    /**
     * if true, path selection flow controller would descend down tree until leaf
     */
    public final boolean descendPath;

    /**
     * should the changes be persisted or not
     */
    public final boolean persistChanges;


    private PlaceFilterConfig(@NonNull Set<PlaceFilterSection> requestedSections, int guideId, String path, boolean descendPath, boolean persistChanges)
    {
        // Wrapped rather than copied; the builder never changes a set after handing it over, it
        // only replaces it, so the read-only view stays fixed.
        this.requestedSections = Collections.unmodifiableSet(requestedSections);
        this.guideId = guideId;
        this.path = path;
        this.descendPath = descendPath;
        this.persistChanges = persistChanges;
    }


    public static class Builder
    {
        /**
         * Empty by default, so a config built without sections requests none.
         */
        @NonNull
        private Set<PlaceFilterSection> mRequestedSections = Collections.emptySet();

        /**
         * Fields left unset keep Java defaults: guide id 0, a null path and false flags.
         */
        private int guideId;
        private String path;
        private boolean descendPath;
        private boolean persistChanges;


        public Builder()
        {
        }


        public Builder(PlaceFilterConfig config)
        {
            // Reuses the config's read-only set; build wraps it again.
            mRequestedSections = config.requestedSections;
            guideId = config.guideId;
            path = config.path;
            descendPath = config.descendPath;
            persistChanges = config.persistChanges;
        }


        public Builder setRequestedSections(PlaceFilterSection... sections)
        {
            // Keeps first-seen order and drops duplicates: DISTANCE, DISTANCE gives one entry, and
            // no arguments give an empty set.
            mRequestedSections = new LinkedHashSet<>(Arrays.asList(sections));
            return this;
        }


        public Builder setGuideId(int guideId)
        {
            this.guideId = guideId;
            return this;
        }


        public Builder setPath(String path)
        {
            this.path = path;
            return this;
        }


        public Builder setDescendPath(boolean descendPath)
        {
            this.descendPath = descendPath;
            return this;
        }


        public Builder setPersistChanges(boolean persistChanges)
        {
            this.persistChanges = persistChanges;
            return this;
        }


        public PlaceFilterConfig build()
        {
            return new PlaceFilterConfig(mRequestedSections, guideId, path, descendPath, persistChanges);
        }
    }
}
