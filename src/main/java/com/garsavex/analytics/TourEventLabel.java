/*
 * Labels passed to logTourBookingClicked. Each constant carries a fixed camel-case label that
 * toString returns, for example TripDayTour for TRIP_DAY_TOUR.
 */
package com.garsavex.analytics;

import com.garsavex.helpers.CollectionUtils;
import com.garsavex.helpers.Mapper;
import com.garsavex.helpers.StringUtils;

public enum TourEventLabel {
    POI_DETAIL_GUIDED_TOURS("POIDetail_GuidedTours"),
    POI_DETAIL("POIDetail"),
    POI_DETAIL_INLINE("POIDetailInline"),
    GUIDED_TOURS("GuidedTours"),
    RELATED_TOURS("RelatedTours"),
    SSC_BEST_TOUR("SSCBestTour"),
    SEARCH_GUIDED_TOUR("SearchGuidedTour"),
    TRIP_DAY_TOUR("TripDayTour"),
    CURATED_TRIP_TOUR("CuratedTripTour"),
    TRIP_PLANNER_ITEM_TOUR("TripPlannerItemTour"), ;

    private String readableName;

    TourEventLabel() {
        this("");
        readableName = StringUtils.join(CollectionUtils.map(name().split("_"), new Mapper<String, String>() {
            @Override
            public String apply(String input) {
                return StringUtils.capitalize(input.toLowerCase());
            }
        }), "");
    }

    TourEventLabel(final String readableName) {
        this.readableName = readableName;
    }

    /**
     * Returns the stored label, so string concatenation or String.valueOf gives SSCBestTour rather
     * than SSC_BEST_TOUR, while name() still gives the constant name.
     */
    @Override
    public String toString() {
        return this.readableName;
    }
}
