/*
 * An immutable value holding a user's place filter choices: three sets of filter options, plus one
 * sort option and one distance option. Callers create instances only through the nested Builder. A
 * new Builder starts from empty sets and the DEFAULT sort and distance options. A Builder made
 * from an existing instance copies all five fields, so a caller can change one choice and build a
 * new value. Two instances with the same choices are equal and hash alike, so they can be compared
 * to detect whether the filter changed.
 */
package com.garsavex.helpers.filtering;

import androidx.annotation.NonNull;

import java.io.Serializable;
import java.util.Collections;
import java.util.Set;

public class PlaceFilterOptions implements Serializable {
    @NonNull
    public final Set<LocationTypeFilterOption> locationTypeFilterOptions;
    @NonNull
    public final Set<FacilityTypeFilterOption> facilityTypeFilterOptions;
    @NonNull
    public final Set<TripFilterOption> tripFilterOptions;
    @NonNull
    public final PlaceSortOption placeSortOption;
    @NonNull
    public final DistanceFilterOption distanceFilterOption;

    /**
     * Private, so every instance comes from Builder.build(), which passes the Builder's defaults
     * for any field the caller did not set.
     */
    private PlaceFilterOptions(@NonNull Set<LocationTypeFilterOption> locationTypeFilterOptions,
                               @NonNull Set<FacilityTypeFilterOption> facilityTypeFilterOptions,
                               @NonNull Set<TripFilterOption> tripFilterOptions,
                               @NonNull PlaceSortOption placeSortOption,
                               @NonNull DistanceFilterOption distanceFilterOption) {
        // Collections.unmodifiableSet returns a read-only view, not a copy. Later changes to the
        // set handed to the Builder show through this field.
        this.locationTypeFilterOptions = Collections.unmodifiableSet(locationTypeFilterOptions);
        this.facilityTypeFilterOptions = Collections.unmodifiableSet(facilityTypeFilterOptions);
        this.tripFilterOptions = Collections.unmodifiableSet(tripFilterOptions);
        this.placeSortOption = placeSortOption;
        this.distanceFilterOption = distanceFilterOption;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final PlaceFilterOptions that = (PlaceFilterOptions) o;

        // Set.equals compares contents, not implementation. An empty HashSet therefore equals the
        // Builder's default Collections.emptySet().
        if (!locationTypeFilterOptions.equals(that.locationTypeFilterOptions))
            return false;
        if (!facilityTypeFilterOptions.equals(that.facilityTypeFilterOptions))
            return false;
        if (!tripFilterOptions.equals(that.tripFilterOptions)) return false;
        // Delegates to PlaceSortOption.equals, which compares both the criterion and the
        // direction.
        if (placeSortOption != null ? !placeSortOption.equals(that.placeSortOption) : that.placeSortOption != null)
            return false;
        return distanceFilterOption != null ? distanceFilterOption.equals(that.distanceFilterOption) : that.distanceFilterOption == null;
    }

    @Override
    public int hashCode() {
        // Set.hashCode sums its element hashes, so element order does not affect the result. This
        // keeps it consistent with the content-based equals above.
        int result = locationTypeFilterOptions.hashCode();
        result = 31 * result + facilityTypeFilterOptions.hashCode();
        result = 31 * result + tripFilterOptions.hashCode();
        result = 31 * result + (placeSortOption != null ? placeSortOption.hashCode() : 0);
        result = 31 * result + (distanceFilterOption != null ? distanceFilterOption.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "PlaceFilterOptions{" +
                "locationTypeFilterOptions=" + locationTypeFilterOptions +
                ", facilityTypeFilterOptions=" + facilityTypeFilterOptions +
                ", tripFilterOptions=" + tripFilterOptions +
                ", placeSortOption=" + placeSortOption +
                ", distanceFilterOption=" + distanceFilterOption +
                '}';
    }

    /**
     * Each setter replaces a field and returns this for chaining. build() can be called
     * repeatedly, and each call gives a new instance from the current fields.
     */
    public static class Builder {
        @NonNull
        private Set<LocationTypeFilterOption> locationTypeFilterOptions = Collections.emptySet();
        @NonNull
        private Set<FacilityTypeFilterOption> facilityTypeFilterOptions = Collections.emptySet();
        @NonNull
        private Set<TripFilterOption> tripFilterOptions = Collections.emptySet();
        @NonNull
        private PlaceSortOption placeSortOption = PlaceSortOption.DEFAULT;
        @NonNull
        private DistanceFilterOption distanceFilterOption = DistanceFilterOption.DEFAULT;

        public Builder() {

        }

        /**
         * Copies the instance's read-only views by reference. build() wraps them again, which
         * keeps them read-only.
         */
        public Builder(PlaceFilterOptions filterOptions) {
            locationTypeFilterOptions = filterOptions.locationTypeFilterOptions;
            facilityTypeFilterOptions = filterOptions.facilityTypeFilterOptions;
            tripFilterOptions = filterOptions.tripFilterOptions;
            placeSortOption = filterOptions.placeSortOption;
            distanceFilterOption = filterOptions.distanceFilterOption;
        }

        /**
         * The argument is stored as given, with no copy. Later changes to the set show in any
         * instance built from this Builder.
         */
        @NonNull
        public Builder setLocationTypeFilterOptions(@NonNull final Set<LocationTypeFilterOption> locationTypeFilterOptions) {
            this.locationTypeFilterOptions = locationTypeFilterOptions;
            return this;
        }

        @NonNull
        public Builder setFacilityTypeFilterOptions(@NonNull final Set<FacilityTypeFilterOption> facilityTypeFilterOptions) {
            this.facilityTypeFilterOptions = facilityTypeFilterOptions;
            return this;
        }

        @NonNull
        public Builder setTripFilterOptions(@NonNull final Set<TripFilterOption> tripFilterOptions) {
            this.tripFilterOptions = tripFilterOptions;
            return this;
        }

        @NonNull
        public Builder setPlaceSortOption(@NonNull final PlaceSortOption placeSortOption) {
            this.placeSortOption = placeSortOption;
            return this;
        }

        @NonNull
        public Builder setDistanceFilterOption(@NonNull final DistanceFilterOption distanceFilterOption) {
            this.distanceFilterOption = distanceFilterOption;
            return this;
        }

        @NonNull
        public PlaceFilterOptions build() {
            return new PlaceFilterOptions(locationTypeFilterOptions, facilityTypeFilterOptions, tripFilterOptions, placeSortOption, distanceFilterOption);
        }
    }
}
