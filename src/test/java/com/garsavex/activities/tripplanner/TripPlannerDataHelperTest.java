/*
 * Tests trip storage through TripPlannerDataHelper and the CORE database's DAOs, running under
 * Robolectric. Each test creates trips through createTrip and then changes them by adding a day,
 * deleting a trip, moving a created date back or mapping a pin to a day. It reads the result back
 * through the helper or the DAOs. After every test, tearDown drops the database helpers, and the
 * trip counts asserted here depend on no trips surviving from an earlier test.
 */
package com.garsavex.activities.tripplanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseType;
import com.garsavex.helpers.LanguageManager;
import com.garsavex.models.PlaceList;
import com.garsavex.models.PlaceListItem;
import com.garsavex.models.PlaceListItemType;
import com.garsavex.models.PlaceListToPlaceListItem;
import com.garsavex.models.PlaceListType;

import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TripPlannerDataHelperTest {
    /**
     * getAllPlaceLists and getLatest are queried with this guide id and USER_ID, so only trips
     * created with this pair are counted.
     */
    private static final int GUIDE_ID = 42;
    private static final long USER_ID = 7L;

    @After
    public void tearDown() {
        DBHelperFactory.removeHelpers();
    }

    /**
     * Each trip is a STANDARD_LIST with the given name and the app's current language, under
     * GUIDE_ID and USER_ID; the fixed int, null and false are passed unchanged for every trip.
     */
    private static PlaceList createTrip(String name) throws Exception {
        return TripPlannerDataHelper.createPlaceList(PlaceListType.STANDARD_LIST, name, 0xFF326EE8, GUIDE_ID, USER_ID,
                LanguageManager.getInstance().getAppLanguage(), null, false);
    }

    @Test
    public void aNewTripIsStoredWithItsFirstDayAndReadBack() throws Exception {
        PlaceList trip = createTrip("Rome in spring");

        List<PlaceList> trips = TripPlannerDataHelper.getAllPlaceLists(GUIDE_ID, USER_ID);
        assertEquals(1, trips.size());
        assertEquals(trip.getPlaceListId(), trips.get(0).getPlaceListId());
        assertEquals("Rome in spring", trips.get(0).getName());
        // A trip that has just been created already counts one day, with no call to
        // addDayToPlaceList.
        assertEquals(1, TripPlannerDataHelper.getPlaceListDayCount(trip));
    }

    @Test
    public void anAddedDayCountsAndADeletedTripIsNoLongerListed() throws Exception {
        PlaceList kept = createTrip("Kept");
        PlaceList dropped = createTrip("Dropped");

        // One added day takes the count from 1 to 2, and the call reports true on success.
        assertTrue(TripPlannerDataHelper.addDayToPlaceList(kept));
        assertEquals(2, TripPlannerDataHelper.getPlaceListDayCount(kept));

        // The deleted trip drops out of getAllPlaceLists, so two created trips list as one.
        assertTrue(TripPlannerDataHelper.setDeleted(dropped));
        List<PlaceList> trips = TripPlannerDataHelper.getAllPlaceLists(GUIDE_ID, USER_ID);
        assertEquals(1, trips.size());
        assertEquals("Kept", trips.get(0).getName());
    }

    @Test
    public void theLatestTripIsTheNewestOne() throws Exception {
        // The launcher's trip shortcut opens this trip when none was opened last.
        PlaceList older = createTrip("Older");
        // Subtracting 86400000 ms (24 × 60 × 60 × 1000) moves the created date back one day; the
        // update that follows writes this date to the row that getLatest queries.
        older.setCreatedDate(new Date(System.currentTimeMillis() - 86400000L));
        DBHelperFactory.getHelper(DatabaseType.CORE).getPlaceListDao().update(older);
        // This trip is created only after the older row has been updated, so it carries the
        // current time and should be the newest.
        PlaceList newer = createTrip("Newer");

        PlaceList latest = DBHelperFactory.getHelper(DatabaseType.CORE).getPlaceListDao().getLatest(GUIDE_ID, USER_ID);
        assertEquals(newer.getPlaceListId(), latest.getPlaceListId());
    }

    @Test
    public void aPlaceAddedToTheLastDayDirectlyFollowsIt() throws Exception {
        PlaceList trip = createTrip("Two days");
        assertTrue(TripPlannerDataHelper.addDayToPlaceList(trip));
        // Index 1 is the day added just above, because index 0 is the day the trip was created
        // with.
        PlaceListToPlaceListItem lastDay = TripPlannerDataHelper.getPlaceListDays(trip).get(1);
        PlaceListItem pin = new PlaceListItem();
        pin.setType(PlaceListItemType.PIN);
        // The pin is stored through its own DAO before addItemToDay maps it to a day.
        DBHelperFactory.getHelper(DatabaseType.CORE).getPlaceListItemDao().create(pin);

        // As the trip panel of a place page adds it to the tapped day.
        assertTrue(TripPlannerDataHelper.addItemToDay(trip, lastDay, pin));
        // The trip's last mapping must sit one position after the tapped day; for example, a day
        // at sequence 3 puts the pin at 4.
        assertEquals(lastDay.getSequence() + 1, DBHelperFactory.getHelper(DatabaseType.CORE)
                .getPlaceListToPlaceListItemDao().getLastMapping(trip.getPlaceListId()).getSequence());
    }
}
