/*
 * Reads a location's localized name or teaser by location, guide, trip and language. The two
 * methods share four SelectArg parameters, which each call sets before running its query. Each
 * query is prepared on first use and kept for later calls.
 */
package com.garsavex.database.dao;

import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.garsavex.models.Language;
import com.garsavex.models.Location;
import com.garsavex.models.Texts;

import java.sql.SQLException;

public class TextsDao extends TwBaseDao<Texts, Void> {

    /**
     * These arguments are bound into both cached prepared queries, so any value set here changes
     * what both queries read.
     */
    private SelectArg mGuideIdArg;
    private SelectArg mTripIdArg;
    private SelectArg mLocationIdArg;
    private SelectArg mLanguageArg;
    private PreparedQuery<Texts> mQueryForName;
    private PreparedQuery<Texts> mQueryForTeaser;

    public TextsDao(ConnectionSource connectionSource, DatabaseTableConfig<Texts> tableConfig)
            throws SQLException {
        super(connectionSource, tableConfig);
        // The SelectArg objects must exist before the first query is prepared, so every
        // constructor creates them.
        mInitArgs();
    }

    public TextsDao(ConnectionSource connectionSource, Class<Texts> dataClass) throws SQLException {
        super(connectionSource, dataClass);
        mInitArgs();
    }

    public TextsDao(Class<Texts> dataClass) throws SQLException {
        super(dataClass);
        mInitArgs();
    }

    private void mInitArgs() {
        mGuideIdArg = new SelectArg();
        mTripIdArg = new SelectArg();
        mLocationIdArg = new SelectArg();
        mLanguageArg = new SelectArg();
    }

    public String getName(final int locationId,
                          final int guideId,
                          final int tripId,
                          final Language language) throws SQLException {
        // All four arguments are set on every call, because the other method may have left
        // different values in these shared objects.
        mLocationIdArg.setValue(locationId);
        mGuideIdArg.setValue(guideId);
        mTripIdArg.setValue(tripId);
        mLanguageArg.setValue(language);

        if (mQueryForName == null) {
            // Only the name column is selected, so the returned Texts has its name field set and
            // its other fields unread.
            mQueryForName = queryBuilder().selectColumns("name").where().eq("locationId", mLocationIdArg).and().
                    eq("language", mLanguageArg).and().
                    eq("guideId", mGuideIdArg).and().
                    eq("tripId", mTripIdArg).prepare();
        }

        Texts text = queryForFirst(mQueryForName);
        // Returns null when no row matches the four values.
        return text != null ? text.getName() : null;
    }

    public String getTeaser(final Location location, final Language language) throws SQLException {
        // The location supplies three of the four keys, and the language supplies the fourth.
        mLocationIdArg.setValue(location.getLocationId());
        mGuideIdArg.setValue(location.getGuideId());
        mTripIdArg.setValue(location.getTripId());
        mLanguageArg.setValue(language);

        if (mQueryForTeaser == null) {
            mQueryForTeaser = queryBuilder().selectColumns("teaser").where().eq("locationId", mLocationIdArg).and().
                    eq("language", mLanguageArg).and().
                    eq("guideId", mGuideIdArg).and().
                    eq("tripId", mTripIdArg).prepare();
        }

        Texts text = queryForFirst(mQueryForTeaser);
        // Returns null when no text row exists. The teaser alone is read, since only that column
        // was selected.
        return text != null ? text.getTeaser() : null;
    }
}
