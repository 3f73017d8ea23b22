/*
 * Carries one loaded PoiDetail in a public final field to the event's receivers.
 */
package com.garsavex.activities.placedetail.poi;

public class PoiDetailLoadedEvent {

    public final PoiDetail poiDetail;

    public PoiDetailLoadedEvent(final PoiDetail poiDetail) {
        this.poiDetail = poiDetail;
    }

}
