/*
 * Builds one PlaceListLinearEntryModel per PlaceList, holding the list's name, its color and
 * whether a given PlaceListItem or POI is already in that list, and posts them as a
 * PlaceListLinearEntryModelsCreatedEvent. Each public constructor requires exactly one of the item
 * or the POI, so the two are never both set. doInBackground opens the mapping DAO once, runs one
 * membership query per list and checks for cancellation before and after each list. clean() clears
 * the fields on each exit from doInBackground.
 */
package com.garsavex.activities.tripplanner;

import android.os.AsyncTask;

import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseType;
import com.garsavex.database.dao.PlaceListToPlaceListItemDao;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.PlaceList;
import com.garsavex.models.PlaceListItem;
import com.garsavex.models.ServerSideChapter;

import de.greenrobot.event.EventBus;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * This task creates a List of {@link PlaceListLinearEntryModel}s, containing all PlaceLists
 * given in the Constructor. If {@link #mPlaceListItem} or {@link #mPoi} is not <b>null</b>,
 * then it will also check if the given item or POI is already contained in the given
 * {@link PlaceList}.
 * <p/>
 */
public class CreatePlaceListLinearEntryModelsTask extends AsyncTask<Void, Void, Void> {

    private List<PlaceList> mPlaceLists;

    private PlaceListItem mPlaceListItem;

    private ServerSideChapter mPoi;

    /**
     * Private and shared by both public constructors, so every task carries an item or a POI to
     * check.
     */
    private CreatePlaceListLinearEntryModelsTask(final List<PlaceList> placeLists) {
        if (placeLists == null) {
            throw new IllegalArgumentException("PlaceLists must not be null!");
        }
        mPlaceLists = placeLists;
    }

    public CreatePlaceListLinearEntryModelsTask(final List<PlaceList> placeLists,
                                                final PlaceListItem placeListItem) {
        this(placeLists);

        if (placeListItem == null) {
            throw new IllegalArgumentException("placeListItem must not be null!");
        }
        mPlaceListItem = placeListItem;
    }

    public CreatePlaceListLinearEntryModelsTask(final List<PlaceList> placeLists,
                                                final ServerSideChapter POI) {
        this(placeLists);

        if (POI == null) {
            throw new IllegalArgumentException("poi must not be null!");
        }
        mPoi = POI;
    }

    @Override
    protected Void doInBackground(Void... params) {
        int placeListsCount = mPlaceLists.size();
        List<PlaceListLinearEntryModel> models = new ArrayList<>(placeListsCount);

        // Stays null if the DAO cannot be opened; every entry is then reported as not containing
        // the item, rather than the task failing.
        PlaceListToPlaceListItemDao mappingDao = null;
        if (mPlaceListItem != null || mPoi != null) {
            try {
                mappingDao = DBHelperFactory.getHelper(DatabaseType.CORE).getPlaceListToPlaceListItemDao();
            } catch (SQLException e) {
                TwLog.w(getClass(), "Could not access PlaceListToPlaceListItemDao!");
            }
        }

        if (isCancelled()) {
            clean();
            return null;
        }

        for (int index = 0; index < placeListsCount; index++) {
            PlaceList placeList = mPlaceLists.get(index);

            boolean contains = false;
            if (mappingDao != null) {
                try {
                    // The item is checked first; since the constructors set only one of
                    // mPlaceListItem and mPoi, at most one query runs per list.
                    if (mPlaceListItem != null && mappingDao.isItemInList(mPlaceListItem, placeList)) {
                        contains = true;
                    } else if (mPoi != null && mappingDao.isPoiInList(mPoi, placeList)) {
                        contains = true;
                    }
                } catch (SQLException e) {
                    // A failed query leaves contains false for this list and moves on to the next.
                    TwLog.w(getClass(), "Could not check if item " + (mPoi == null ? mPlaceListItem : mPoi) + " is in list: " + placeList);
                }
            }

            if (isCancelled()) {
                clean();
                return null;
            }

            // Models keep the order of mPlaceLists, one per list, including lists whose query
            // failed.
            models.add(new PlaceListLinearEntryModel(placeList.getName(), placeList.getColor(), contains));
        }

        if (isCancelled()) {
            clean();
            return null;
        }

        PlaceListLinearEntryModelsCreatedEvent event = new PlaceListLinearEntryModelsCreatedEvent(models);
        EventBus.getDefault().post(event);

        clean();
        return null;
    }

    /**
     * Drops the references to the lists and to the item or POI so the finished task holds none of
     * them; called on every return path of doInBackground.
     */
    private void clean() {
        mPlaceListItem = null;
        mPlaceLists = null;
        mPoi = null;
    }

}
