/*
 * Loads the ordered item mappings of one PlaceList and turns each non-separator item into a
 * PlaceListItemCardModel. It then posts the mappings, the POIs found per item id, the card models
 * and a fallback chapter as a PlaceListItemsLoadedEvent. The task's parameters are positional: a
 * PlaceList, a Guide and a Context, in that order. The list and its mappings come from the core
 * database, while chapters come from the guide's own database. Cancellation is checked between
 * steps and on each item; a cancelled run, or a failure loading the mappings or opening the
 * chapter DAO, posts no event.
 */
package com.garsavex.activities.tripplanner;

import android.content.Context;
import android.os.AsyncTask;

import com.garsavex.R;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseHelper;
import com.garsavex.database.DatabaseType;
import com.garsavex.database.dao.ServerSideChapterDao;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.Guide;
import com.garsavex.models.PlaceList;
import com.garsavex.models.PlaceListItem;
import com.garsavex.models.PlaceListItemDataType;
import com.garsavex.models.PlaceListToPlaceListItem;
import com.garsavex.models.ServerSideChapter;
import com.garsavex.preview.PreviewRestrictionManager;
import com.garsavex.preview.RestrictedPoiDisplayMode;

import de.greenrobot.event.EventBus;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.UUID;

/**
 * This task is used to load {@link PlaceListItem}s of the given {@link PlaceList}.
 * In addition, it prepares {@link PlaceListItemCardModel}s for addition to the adapter.
 *
 */
public class LoadPlaceListItemsTask extends AsyncTask<Object, Void, Void> {

	@Override
	protected Void doInBackground(Object... params) {
		// Any other count, order or type of parameters is logged, and the task ends without an
		// event.
		if (params == null || params.length != 3 || !(params[0] instanceof PlaceList)
				|| !(params[1] instanceof Guide) || !(params[2] instanceof Context)) {
			TwLog.w(getClass(), "Invalid parameters! Expected PlaceList, Guide, Context, got: " + Arrays.toString(params));
			return null;
		}

		final PlaceList placeList = (PlaceList) params[0];
		final Guide guide = (Guide) params[1];
        final Context context = (Context) params[2];

        DatabaseHelper helper = DBHelperFactory.getHelper(DatabaseType.CORE);

		List<PlaceListToPlaceListItem> mappings;
		try {
            // The list is refreshed from the database first, so the color used in the card models
            // matches what is stored.
            helper.getPlaceListDao().refresh(placeList);
            mappings = helper.getPlaceListToPlaceListItemDao().getPlaceListItemMappingsOrdered(placeList);
		} catch (SQLException e) {
			TwLog.w(getClass(), "Could not load PlaceListItems for PlaceList: " + placeList, e);
			return null;
		}

		if (isCancelled()) {
			return null;
		}

		int size = mappings.size();
		List<PlaceListItemCardModel> cardModels = new ArrayList<>(size);
		// Keyed by PlaceListItem id; only GARSAVEX_LOCATION items whose POI was found get an
		// entry.
		Map<UUID, ServerSideChapter> POIs = new HashMap<>(size);

        ServerSideChapterDao poiDao;
        try {
            poiDao = DBHelperFactory.getHelper(guide.getGuideId(), DatabaseType.GUIDES).getServerSideChapterDao();
        } catch (SQLException e) {
            TwLog.w(getClass(), "Could not access ServerSideChapter records!", e);
            return null;
        }

        if (isCancelled()) {
			return null;
		}

        // Stays null when the lookup fails; the failure is logged but does not stop the task.
        ServerSideChapter fallbackPoi = null;
        try {
            // The chapter id passed depends only on whether the guide is a city guide.
            fallbackPoi = poiDao.findServerSideChapter(guide.getGuideId(), guide.getTripId(), guide.getLanguage(),
                    guide.isCity() ? 1000000004 : 1000000114);
        } catch (SQLException e) {
            TwLog.w(getClass(), "Could not find fallback chapter!", e);
        }

        final PreviewRestrictionManager mgr = PreviewRestrictionManager.getInstance();
        final boolean restrictedGuide = mgr.isGuideRestricted();
        // Both flags are read once before the loop and apply to every item.
        final boolean lockEnabled = mgr.getRestrictedPoiDisplayMode() == RestrictedPoiDisplayMode.LOCKED;

        // A ListIterator lets separator mappings be removed from mappings during iteration, so
        // mappings and cardModels line up index for index in the posted event.
        for (ListIterator<PlaceListToPlaceListItem> iterator = mappings.listIterator(); iterator.hasNext();) {
			if (isCancelled()) {
				return null;
			}

            final PlaceListToPlaceListItem mapping = iterator.next();
			final PlaceListItem placeListItem = mapping.getPlaceListItem();

			final String subtitle;
            final boolean missing;
            final boolean showLock;
            switch (placeListItem.getType()) {
                case GARSAVEX_LOCATION:
                    ServerSideChapter poi;

                    try {
                        // A missing POI or a query error marks the card as missing instead of
                        // dropping it.
                        poi = TripPlannerDataHelper.getPoiForItem(placeListItem, guide.getGuideId(), guide.getLanguage());
                    } catch (SQLException e) {
                        TwLog.w(getClass(), "Could not find POI for PlaceListItem: " + mapping);
                        poi = null;
                    }

                    if (poi != null) {
                        POIs.put(placeListItem.getPlaceListItemId(), poi);

                        missing = false;

                        // For example, with display mode LOCKED and a restricted guide, a
                        // restrictable POI shows a lock; if either flag is off, no POI shows one.
                        showLock = lockEnabled && restrictedGuide && poi.isPreviewRestrictable();

                        subtitle = poi.getCategorySubName();
                    } else {
                        missing = true;
                        showLock = false;
                        subtitle = null;
                    }
                    break;
                case PIN:
                    subtitle = context.getString(R.string.common_pin);
                    missing = false;
                    showLock = false;
                    break;
                case SEPARATOR:
                    // Silently ignore separators, there is no corresponding PlaceListItemCardModel for those.
                    iterator.remove();
                    continue;
				default:
                    missing = false;
					subtitle = null;
                    showLock = false;
                    break;
			}

            // The card is keyed by the mapping id, and its hero image path comes from a TripPlace
            // built from the mapping with no POI or tour.
            cardModels.add(new PlaceListItemCardModel(mapping.getPlaceListToPlaceListItemId(),
                    false, placeListItem.getStringData(PlaceListItemDataType.NAME), subtitle,
                    placeList.getColor(), TripPlannerDecorationHelper.getHeroImagePath(new TripPlace(mapping, null, null, false),
                    guide.getGuideId(), context), TripPlannerDecorationHelper.getHeroImageResId(placeListItem),
                    TripPlannerDecorationHelper.getMapShapeResId(placeListItem), TripPlannerDecorationHelper.getMapIconResId(placeListItem),
                    missing, showLock));
		}

		if (isCancelled()) {
			return null;
		}

		PlaceListItemsLoadedEvent event = new PlaceListItemsLoadedEvent(placeList, mappings, POIs, cardModels, fallbackPoi);
		EventBus.getDefault().post(event);

		return null;
	}

}
