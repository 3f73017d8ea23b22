/*
 * Looks up media attached to a location, matched by the location's id and guide id. An image
 * filter applies to the first-image, all-images and existence queries, while a plain id-list
 * lookup serves arbitrary media. The image queries are prepared on first use and bind the two
 * shared SelectArg fields, which are set from the Location before each run. getFirstImageMedia and
 * getImageMedia share one prepared query, built by whichever of them runs first.
 */
package com.garsavex.database.dao;

import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.garsavex.models.Location;
import com.garsavex.models.LocationMedia;

import java.sql.SQLException;
import java.util.List;

public class LocationMediaDao extends TwBaseDao<LocationMedia, Void> {

    /**
     * Bound into both prepared queries, so a value set by one method remains until the next call
     * overwrites it.
     */
    private final SelectArg mLocationIdArg = new SelectArg();
    private final SelectArg mGuideIdArg = new SelectArg();

    private PreparedQuery<LocationMedia> mQueryImageMediaForLocation;
    private PreparedQuery<LocationMedia> mQueryHasImageMedia;

    public LocationMediaDao(ConnectionSource connectionSource, DatabaseTableConfig<LocationMedia> tableConfig) throws SQLException {
        super(connectionSource, tableConfig);
    }

    public LocationMediaDao(ConnectionSource connectionSource, Class<LocationMedia> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public LocationMediaDao(Class<LocationMedia> dataClass) throws SQLException {
        super(dataClass);
    }

    /**
     * Images are sorted by seqOrder ascending, so the first row is the lowest sequence. This
     * method is synchronized, like the others that write the shared arguments.
     */
    public synchronized LocationMedia getFirstImageMedia(Location location) throws SQLException {
        mLocationIdArg.setValue(location.getLocationId());
        mGuideIdArg.setValue(location.getGuideId());

        if (mQueryImageMediaForLocation == null) {
            mQueryImageMediaForLocation = queryBuilder()
                    .orderBy("seqOrder", true)
                    .where()
                    .eq("locationId", mLocationIdArg).and()
                    .eq("guideId", mGuideIdArg).and()
                    .eq("mediaTypeId", LocationMedia.MEDIA_TYPE_ID_IMAGE)
                    .prepare();
        }
        return queryForFirst(mQueryImageMediaForLocation);
    }

    /**
     * Returns every image for the location in ascending seqOrder, or an empty list when there are
     * none.
     */
    public synchronized List<LocationMedia> getImageMedia(Location location) throws SQLException {
        mLocationIdArg.setValue(location.getLocationId());
        mGuideIdArg.setValue(location.getGuideId());

        // Uses the same definition as in getFirstImageMedia, so whichever method runs first stores
        // the query that the other reuses.
        if (mQueryImageMediaForLocation == null) {
            mQueryImageMediaForLocation = queryBuilder()
                    .orderBy("seqOrder", true)
                    .where()
                    .eq("locationId", mLocationIdArg).and()
                    .eq("guideId", mGuideIdArg).and()
                    .eq("mediaTypeId", LocationMedia.MEDIA_TYPE_ID_IMAGE)
                    .prepare();
        }
        return query(mQueryImageMediaForLocation);
    }

    /**
     * Not synchronized and uses no shared arguments; a new IN query is built on each call.
     */
    public List<LocationMedia> getMedia(Iterable<Long> mediaIds) throws SQLException {
        return queryBuilder()
                .where()
                .in("mediaId", mediaIds)
                .query();
    }

    /**
     * Selects only mediaTypeId with limit 1, so at most one partial row is loaded to test whether
     * an image exists.
     */
    public synchronized boolean hasImageMedia(Location location) throws SQLException {
        mLocationIdArg.setValue(location.getLocationId());
        mGuideIdArg.setValue(location.getGuideId());

        if (mQueryHasImageMedia == null) {
            mQueryHasImageMedia = queryBuilder().selectColumns("mediaTypeId")
                    .limit(1L)
                    .where()
                    .eq("locationId", mLocationIdArg).and()
                    .eq("guideId", mGuideIdArg).and()
                    .eq("mediaTypeId", LocationMedia.MEDIA_TYPE_ID_IMAGE)
                    .prepare();
        }
        return !query(mQueryHasImageMedia).isEmpty();
    }
}
