/*
 * On each forced load, reads the comma-separated location type IDs stored in the parent chapter's
 * VIRTUAL_CHAPTER_LOCATION_TYPE_IDS fact. It keeps only those that match location types found
 * under the current path, and installs the result as the whitelist, default and active filter
 * options, with default sorting. Loads that are not forced keep whatever filters are already set.
 * The map intent inherited from PoiGridFragment is passed on without its "location_ids" extra. The
 * grandparent chapter is read from the fragment arguments in parseArguments.
 */
package com.garsavex.activities.fragments;

import android.content.Intent;
import android.os.Bundle;

import com.garsavex.activities.VirtualChapterGridActivity;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseType;
import com.garsavex.helpers.CollectionUtils;
import com.garsavex.helpers.Mapper;
import com.garsavex.helpers.StringUtils;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.filtering.LocationTypeFilterOption;
import com.garsavex.helpers.filtering.PlaceFilterConfig;
import com.garsavex.helpers.filtering.PlaceFilterOptions;
import com.garsavex.helpers.filtering.PlaceFilterSection;
import com.garsavex.helpers.filtering.PlaceSortOption;
import com.garsavex.models.FactType;
import com.garsavex.models.LocationType;
import com.garsavex.models.ServerSideChapter;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * Grid of places for a virtual chapter, filtered by the location type IDs stored in the chapter's facts.
 * The argument {@link VirtualChapterGridFragment#KEY_GRANDPARENT_CHAPTER} holds a serialized chapter object.
 */
public class VirtualChapterGridFragment extends PoiGridFragment {

    public static final String KEY_GRANDPARENT_CHAPTER = "KEY_GRANDPARENT_CHAPTER";
    private ServerSideChapter grandparentChapter;

    @Override
    protected void parseArguments(Bundle savedInstanceState) {
        super.parseArguments(savedInstanceState);
        // Requires arguments to be set; the value is cast to ServerSideChapter.
        grandparentChapter = (ServerSideChapter) getArguments().getSerializable(KEY_GRANDPARENT_CHAPTER);
    }

    @Override
    protected PlaceFilterConfig newPlaceFilterConfig() {
        // Not persisted, covers the path and its descendants, and offers only location types and
        // sorting.
        return new PlaceFilterConfig.Builder()
                .setPersistChanges(false)
                .setGuideId(getGuide().getGuideId())
                .setPath(getSscPath())
                .setDescendPath(true)
                .setRequestedSections(PlaceFilterSection.LOCATION_TYPES, PlaceFilterSection.SORTING)
                .build();
    }

    @Override
    protected boolean showIntroduction() {
        return false;
    }

    @Override
    protected boolean includeInPath() {
        return false;
    }

    @Override
    protected void onLoadingStarted(boolean forceRefresh) {
        super.onLoadingStarted(forceRefresh);
        // Filters are rebuilt only on a forced refresh.
        if (!forceRefresh) return;
        final ServerSideChapter virtualChapter = getParentChapter();
        final String locationTypeIdsString = virtualChapter.getFactValue(FactType.VIRTUAL_CHAPTER_LOCATION_TYPE_IDS);
        // An empty fact value leaves all filter options as they were and only logs.
        if (locationTypeIdsString.isEmpty()) {
            TwLog.e(getClass(), "Could not find " + FactType.VIRTUAL_CHAPTER_LOCATION_TYPE_IDS + " for chapter " + virtualChapter.getTitle());
            return;
        }
        List<LocationType> locationTypes;
        try {
            locationTypes = DBHelperFactory.getHelper(getGuide().getGuideId(), DatabaseType.GUIDES).getLocationTypeDao().getTypesInPathForFiltering(getSscPath(), true, virtualChapter.getGuideId(), virtualChapter.getLanguage());
        } catch (SQLException e) {
            TwLog.e(getClass(), "Failed to load location type IDs in path for filtering!", e);
            return;
        }
        // Splits on commas and parses each part. Values that cannot be parsed become null and are
        // dropped, and duplicates collapse; for example, "3,7,x,3" gives {3, 7}.
        final Set<Integer> locationTypeIdsToEnable = CollectionUtils.mapUniqueNotNull(Arrays.asList(StringUtils.split(locationTypeIdsString, ',')), new Mapper<String, Integer>() {
            @Override
            public Integer apply(String idString) {
                try {
                    return Integer.valueOf(idString);
                } catch (NumberFormatException e) {
                    TwLog.e(VirtualChapterGridActivity.class, "Could not cast location type ID string to integer: " + idString, e);
                    return null;
                }
            }
        });
        // Builds one option for each location type in the path whose ID is in the set. Example: if
        // the path has types 3, 5 and 7 and the fact reads "3,7", options for 3 and 7 result. An
        // ID in the fact that has no type in the path produces nothing.
        final PlaceFilterOptions fixedVirtualChapterPlaceOptions = new PlaceFilterOptions.Builder()
                .setPlaceSortOption(PlaceSortOption.DEFAULT)
                .setLocationTypeFilterOptions(CollectionUtils.mapUniqueNotNull(locationTypes, new Mapper<LocationType, LocationTypeFilterOption>() {
                    @Override
                    public LocationTypeFilterOption apply(LocationType locationType) {
                        try {
                            return locationTypeIdsToEnable.contains(Integer.valueOf(locationType.getLocationTypeId())) ? new LocationTypeFilterOption(locationType.getLocationTypeId()) : null;
                        } catch (NumberFormatException e) {
                            TwLog.e(VirtualChapterGridActivity.class, "Could not cast location type ID string to integer: " + locationType, e);
                            return null;
                        }
                    }
                }))
                .build();
        // The same options object serves as whitelist, defaults and active filter. The
        // default-loading flag is cleared because the defaults are now set.
        setPlaceFilterOptionsWhitelist(fixedVirtualChapterPlaceOptions);
        setDefaultFilterOptions(fixedVirtualChapterPlaceOptions);
        setDefaultFilterOptionsLoadingInProgress(false);
        setPlaceFilterOptions(fixedVirtualChapterPlaceOptions);
    }

    /**
     * Map intent without the location IDs extra
     */
    @Override
    public Intent newMapIntent() {
        Intent mapIntent = super.newMapIntent();
        // Drops the "location_ids" extra that PoiGridFragment put on the intent.
        mapIntent.removeExtra("location_ids");
        return mapIntent;
    }

    /////////////
    /// QUERY ///
    /////////////

    @Override
    protected boolean filterWithDefaultOptions() {
        return true;
    }

}
