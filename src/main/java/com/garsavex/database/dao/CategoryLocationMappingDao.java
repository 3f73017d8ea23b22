/*
 * Checks whether a category-location mapping row exists for a given location, guide, trip and
 * language. The four SelectArg fields are bound into a single prepared query that is built on the
 * first call and then cached. Each call writes its values into those args before running the
 * query, so the cached statement always runs with the latest call's values.
 */
package com.garsavex.database.dao;

import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.garsavex.models.CategoryLocationMapping;
import com.garsavex.models.Language;

import java.sql.SQLException;

public class CategoryLocationMappingDao extends TwBaseDao<CategoryLocationMapping, Void> {
    /**
     * Null until the first existence check; once built it is reused, and it reads its values from
     * the four args below each time it runs.
     */
    private PreparedQuery<CategoryLocationMapping> mQueryMappingExistsForLocationIdGuideIdTripIdAndLanguage;
    private SelectArg mLocationIdArg = new SelectArg(),
            mGuideIdArg = new SelectArg(),
            mTripIdArg = new SelectArg(),
            mLanguageArg = new SelectArg();
    
    public CategoryLocationMappingDao(ConnectionSource connectionSource, DatabaseTableConfig<CategoryLocationMapping> tableConfig) throws SQLException {
        super(connectionSource, tableConfig);
    }

    public CategoryLocationMappingDao(ConnectionSource connectionSource, Class<CategoryLocationMapping> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public CategoryLocationMappingDao(Class<CategoryLocationMapping> mappingClass) throws SQLException {
        super(mappingClass);
    }

    /**
     * The location id is compared against the childViewId column. Only guideId is selected and at
     * most one row is fetched, because only the presence of a match matters; the method returns
     * true when any row matches all four values.
     */
    public boolean locationMappingExists(int locationId, int guideId, int tripId, Language language) throws SQLException {
        // The values are set before the statement is prepared or run, and they are read only at
        // execution, so the first call and every later call see the same arguments.
        mLocationIdArg.setValue(locationId);
        mGuideIdArg.setValue(guideId);
        mTripIdArg.setValue(tripId);
        mLanguageArg.setValue(language);

        if (mQueryMappingExistsForLocationIdGuideIdTripIdAndLanguage == null) {
            mQueryMappingExistsForLocationIdGuideIdTripIdAndLanguage = queryBuilder()
                    .limit(1l)
                    .selectColumns("guideId")
                    .where()
                    .eq("childViewId", mLocationIdArg)
                    .and()
                    .eq("guideId", mGuideIdArg)
                    .and()
                    .eq("tripId", mTripIdArg)
                    .and()
                    .eq("language", mLanguageArg)
                    .prepare();
        }

        return !query(mQueryMappingExistsForLocationIdGuideIdTripIdAndLanguage).isEmpty();
    }
}
