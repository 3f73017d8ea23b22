/*
 * Answers questions about guide purchase-state rows: whether a row exists for a guide's id, trip
 * id and language, whether that row also has a node index timestamp, and which rows match a
 * language or a guide id. Each query is prepared once on first use and kept in a field. The three
 * SelectArg fields are shared between these prepared queries, so every method sets the argument
 * values before running its query, and those values stay in place until the next call overwrites
 * them.
 */
package com.garsavex.database.dao;

import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.garsavex.models.Guide;
import com.garsavex.models.GuidePurchaseState;
import com.garsavex.models.Language;

import java.sql.SQLException;
import java.util.List;

public class GuidePurchaseStateDao extends TwBaseDao<GuidePurchaseState, Void> {

    private PreparedQuery<GuidePurchaseState> mQueryIsDownloadedInCurrentLanguage;
    private PreparedQuery<GuidePurchaseState> mQueryGuideHasStreetIndex;
    private PreparedQuery<GuidePurchaseState> mQueryStatesByLanguage;
    private PreparedQuery<GuidePurchaseState> mQueryStatesByGuideId;

    /**
     * The same SelectArg object is bound into several prepared queries, so a value set here
     * affects whichever of them runs next.
     */
    private SelectArg mGuideIdArg = new SelectArg();
    private SelectArg mTripIdArg = new SelectArg();
    private SelectArg mLanguageArg = new SelectArg();

    public GuidePurchaseStateDao(ConnectionSource connectionSource, DatabaseTableConfig<GuidePurchaseState> tableConfig) throws SQLException {
        super(connectionSource, tableConfig);
    }

    public GuidePurchaseStateDao(ConnectionSource connectionSource, Class<GuidePurchaseState> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public GuidePurchaseStateDao(Class<GuidePurchaseState> dataClass) throws SQLException {
        super(dataClass);
    }

    /**
     * Counts rows matching the guide's id, trip id and language; a count above zero means true.
     */
    public boolean isDownloadedInCurrentLanguage(Guide guide) throws SQLException {
        mGuideIdArg.setValue(guide.getGuideId());
        mTripIdArg.setValue(guide.getTripId());
        mLanguageArg.setValue(guide.getLanguage());
        // Built only on the first call; later calls reuse the prepared statement with the argument
        // values set just above.
        if (mQueryIsDownloadedInCurrentLanguage == null) {
            mQueryIsDownloadedInCurrentLanguage = queryBuilder()
                    .setCountOf(true)
                    .limit(1L)
                    .where().eq("guideId", mGuideIdArg).and()
                    .eq("tripId", mTripIdArg).and()
                    .eq("language", mLanguageArg)
                    .prepare();
        }
        return countOf(mQueryIsDownloadedInCurrentLanguage) != 0;
    }

    /**
     * Returns every state row in the given language; the query is prepared once and then reused.
     */
    public List<GuidePurchaseState> getStates(Language language) throws SQLException {
        mLanguageArg.setValue(language);

        if (mQueryStatesByLanguage == null) {
            mQueryStatesByLanguage = queryBuilder()
                    .where().eq("language", mLanguageArg)
                    .prepare();
        }
        return query(mQueryStatesByLanguage);
    }

    public List<GuidePurchaseState> getStates(int guideId) throws SQLException {
        mGuideIdArg.setValue(guideId);

        if (mQueryStatesByGuideId == null) {
            mQueryStatesByGuideId = queryBuilder()
                    .where().eq("guideId", mGuideIdArg)
                    .prepare();
        }

        return query(mQueryStatesByGuideId);
    }

    /**
     * Uses the same match as isDownloadedInCurrentLanguage and also requires timestampNodeIndex to
     * be non-null, so a stored guide without that timestamp returns false.
     */
    public boolean hasStreetIndex(Guide guide) throws SQLException {
        mGuideIdArg.setValue(guide.getGuideId());
        mTripIdArg.setValue(guide.getTripId());
        mLanguageArg.setValue(guide.getLanguage());

        if (mQueryGuideHasStreetIndex == null) {
            mQueryGuideHasStreetIndex = queryBuilder()
                    .limit(1L)
                    .setCountOf(true)
                    .where()
                    .eq("guideId", mGuideIdArg).and()
                    .eq("tripId", mTripIdArg).and()
                    .eq("language", mLanguageArg).and()
                    .isNotNull("timestampNodeIndex")
                    .prepare();
        }

        return countOf(mQueryGuideHasStreetIndex) != 0L;
    }
}
