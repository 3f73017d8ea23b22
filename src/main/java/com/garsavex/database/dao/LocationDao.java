/*
 * Reads and updates Location rows, which are identified by location id, guide id and trip id
 * together rather than by a single id column. Lookups use prepared queries created on first call
 * and bound to shared SelectArg fields, so each lookup sets the argument values before executing.
 * Updates go through a CompoundKeyTableUpdater that is created on the first update and reused
 * afterwards.
 */
package com.garsavex.database.dao;

import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.garsavex.database.util.CompoundKeyTableUpdater;
import com.garsavex.models.Location;
import com.garsavex.models.LocationTypeLabel;

import java.sql.SQLException;

public class LocationDao extends TwBaseDao<Location, Void> {
    private final SelectArg mLocationIdArg = new SelectArg();
    private final SelectArg mGuideIdArg = new SelectArg();
    private final SelectArg mTripIdArg = new SelectArg();

    private PreparedQuery<Location> mQueryLocationByLocationIdAndGuideId;
    private PreparedQuery<Location> mQueryLocationTypeByLocationId;

    private CompoundKeyTableUpdater<Location> mUpdater;

    public LocationDao(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, Location.class);
    }

    public LocationDao(ConnectionSource connectionSource, DatabaseTableConfig<Location> tableConfig) throws SQLException {
        super(connectionSource, tableConfig);
    }

    /**
     * Returns the first row matching all three keys, or null when none exists.
     */
    public Location findLocation(int locationId, int guideId, int tripId) throws SQLException {
        mLocationIdArg.setValue(locationId);
        mGuideIdArg.setValue(guideId);
        mTripIdArg.setValue(tripId);

        if (mQueryLocationByLocationIdAndGuideId == null) {
            mQueryLocationByLocationIdAndGuideId = queryBuilder()
                    .where().eq("locationId", mLocationIdArg).and()
                    .eq("guideId", mGuideIdArg).and()
                    .eq("tripId", mTripIdArg)
                    .prepare();
        }

        return queryForFirst(mQueryLocationByLocationIdAndGuideId);
    }

    /**
     * Overrides the base update so the row is matched by its compound key; the updater is created
     * once, and its return value is passed back unchanged.
     */
    @Override
    public int update(Location data) throws SQLException {
        if (mUpdater == null)
            mUpdater = new CompoundKeyTableUpdater<>(this);

        return mUpdater.update(data);
    }

    /**
     * Only categorySubId is selected, so the returned Location is partial and only its type label
     * is read. The match is on locationId alone, so when the same id occurs in several guides, the
     * first row returned is used. Returns null when no row exists.
     */
    public LocationTypeLabel getLocationType(int locationId) throws SQLException {
        mLocationIdArg.setValue(locationId);

        if (mQueryLocationTypeByLocationId == null) {
            mQueryLocationTypeByLocationId = queryBuilder()
                    .selectColumns("categorySubId")
                    .where()
                    .eq("locationId", mLocationIdArg)
                    .prepare();
        }

        Location location = queryForFirst(mQueryLocationTypeByLocationId);
        return location != null ? location.getLocationTypeLabel() : null;
    }
}
