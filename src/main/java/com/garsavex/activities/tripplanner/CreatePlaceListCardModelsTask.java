/*
 * Converts a list of PlaceLists into PlaceListCardModels off the main thread, as a Callable to be
 * run by an executor. call() walks the lists in order. For each one it asks TripPlannerDataHelper
 * for the non-separator child count and the first non-separator child, and turns that child into a
 * TripPlace, loading a Tour when the child is a tour; the unsynced list ids are fetched once along
 * the way. Cards built by TripPlannerDecorationHelper, together with per-id maps, are posted as a
 * PlaceListCardModelsCreatedEvent and then returned. cancel() sets a flag that call() polls
 * between steps; once it is seen, call() returns an empty list and posts nothing.
 */
package com.garsavex.activities.tripplanner;

import android.content.Context;

import com.garsavex.helpers.TwLog;
import com.garsavex.models.Language;
import com.garsavex.models.PlaceList;
import com.garsavex.models.PlaceListToPlaceListItem;
import com.garsavex.models.Tour;

import de.greenrobot.event.EventBus;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * This task is used to convert {@link PlaceList}s to {@link PlaceListCardModel}s in the background.
 * <p />
 * The task can be cancelled with {@link #cancel()}.
 *
 */
public class CreatePlaceListCardModelsTask implements Callable<List<PlaceListCardModel>> {

    private List<PlaceList> mPlaceLists;

    private Language mLanguage;

    private Context mApplicationContext;

    /**
     * Set by cancel() and polled by call() after each database step; it is never reset, so a
     * cancelled instance stays cancelled.
     */
    private boolean isCancelled = false;

    public CreatePlaceListCardModelsTask(final List<PlaceList> placeLists,
                                         final Context context,
                                         final Language language) {
        if (placeLists == null) {
            throw new IllegalArgumentException("placeLists must not be null!");
        }
        if (context == null) {
            throw new IllegalArgumentException("context must not be null!");
        }

        mPlaceLists = placeLists;
        // Stores the application context rather than the given one, so the task keeps no reference
        // to a shorter-lived context such as an Activity.
        mApplicationContext = context.getApplicationContext();
        // Unlike the other arguments, the language is not null-checked; it is only passed on to
        // getTourForItem.
        mLanguage = language;
    }

    @Override
    public List<PlaceListCardModel> call() {
        // Returns an empty List as soon as the task is found to be cancelled.

        int listsCount = mPlaceLists.size();

        List<PlaceListCardModel> cardModels = new ArrayList<>(listsCount);
        Map<UUID, Integer> childCounts = new HashMap<>(listsCount);
        Map<UUID, TripPlace> firstMappings = new HashMap<>(listsCount);

        // Filled on the first loop pass; with an empty input list it is still null after the loop.
        Set<UUID> unsyncedPlaceLists = null;

        for (int index = 0; index < listsCount; index++) {
            PlaceList placeList = mPlaceLists.get(index);
            UUID id = placeList.getPlaceListId();

            // The unsynced ids are looked up once, using the guide and user of the first list
            if (unsyncedPlaceLists == null) {
                try {
                    unsyncedPlaceLists = TripPlannerDataHelper.getUnsyncedPlaceListIds(placeList.getGuideId(), placeList.getUserId());
                } catch (SQLException e) {
                    TwLog.w(getClass(), "Could not check which PlaceLists have unsynced changes!", e);

                    // Failing the unsynced lookup aborts the whole task with an empty list and no
                    // event, whereas the per-list lookups below only skip one list.
                    return Collections.emptyList();
                }
            }

            int childCount;
            try {
                childCount = TripPlannerDataHelper.getNonSeparatorChildCount(placeList);
            } catch (SQLException e) {
                TwLog.w(getClass(), "Could not get child count for PlaceList: " + placeList, e);

                // Just skip this one list
                continue;
            }

            if (isCancelled()) {
                return Collections.emptyList();
            }

            PlaceListToPlaceListItem firstNonSeparatorChild;
            try {
                firstNonSeparatorChild = TripPlannerDataHelper.getFirstNonSeparatorChild(placeList);
            } catch (SQLException e) {
                TwLog.w(getClass(), "Could not get first child for PlaceList: " + placeList, e);

                continue;
            }

            if (isCancelled()) {
                return Collections.emptyList();
            }

            Tour tour;
            // Only tour items get a Tour; a failed tour load is logged and the card is still
            // built, without a tour.
            if (firstNonSeparatorChild != null && firstNonSeparatorChild.getPlaceListItem().isTour()) {
                try {
                    tour = TripPlannerDataHelper.getTourForItem(firstNonSeparatorChild.getPlaceListItem(), mLanguage);
                } catch (SQLException e) {
                    TwLog.e(getClass(), "Could not load tour for item: " + firstNonSeparatorChild);
                    tour = null;
                }
            } else {
                tour = null;
            }

            TripPlace firstLeaf;
            // An unknown item type or a list with no non-separator child gives a null first leaf,
            // which is still stored in firstMappings under the list id.
            if (firstNonSeparatorChild != null && !firstNonSeparatorChild.getPlaceListItem().isUnknownType()) {
                firstLeaf = new TripPlace(firstNonSeparatorChild, null, tour, false);
            } else {
                firstLeaf = null;
            }

            // A skipped list gets no card and no entry in either map, so cardModels, childCounts
            // and firstMappings always cover the same lists.
            childCounts.put(id, childCount);
            firstMappings.put(id, firstLeaf);

            // unsyncedPlaceLists is non-null here, because the first pass either set it or
            // returned.
            PlaceListCardModel each =
                    TripPlannerDecorationHelper.newPlaceListCardModel(placeList,
                            unsyncedPlaceLists.contains(id), firstLeaf, childCount, mApplicationContext);
            cardModels.add(each);
        }

        Set<UUID> syncedPlaceLists;
        // It can only be null when the input list was empty; the event then gets an empty set
        // instead of null.
        if (unsyncedPlaceLists == null) {
            syncedPlaceLists = Collections.emptySet();
        } else {
            syncedPlaceLists = unsyncedPlaceLists;
        }

        if (isCancelled()) {
            return Collections.emptyList();
        }

        PlaceListCardModelsCreatedEvent event = new PlaceListCardModelsCreatedEvent(cardModels, childCounts, firstMappings, syncedPlaceLists);
        EventBus.getDefault().post(event);

        return cardModels;
    }

    public boolean isCancelled() {
        return isCancelled;
    }

    public void cancel() {
        isCancelled = true;
    }
}
