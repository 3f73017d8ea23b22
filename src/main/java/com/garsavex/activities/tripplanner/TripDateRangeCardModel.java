/*
 * Date range card for a place list. The end date is derived from the start date and the day count.
 * Equality depends only on the place list id, so a changed range still counts as the same item.
 */
package com.garsavex.activities.tripplanner;

import java.util.Date;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class TripDateRangeCardModel implements PlaceListItemGridCardModel {

    public final Date startDate;
    public final Date endDate;

    private final UUID placeListId;

    public TripDateRangeCardModel(UUID placeListId, Date startDate, int numberOfDays) {
        this.startDate = startDate;
        this.placeListId = placeListId;

        long millis = startDate.getTime();
        // The start day counts as day one. For example, numberOfDays 3 gives start plus 2 days
        // (172,800,000 ms), and numberOfDays 1 makes the end equal the start. A null start date
        // throws here.
        this.endDate = new Date(millis + TimeUnit.MILLISECONDS.convert(numberOfDays - 1, TimeUnit.DAYS));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TripDateRangeCardModel that = (TripDateRangeCardModel) o;

        return placeListId.equals(that.placeListId);
    }

    @Override
    public int hashCode() {
        return placeListId.hashCode();
    }
}
