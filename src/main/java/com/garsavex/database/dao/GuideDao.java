/*
 * Builds Guide objects from a raw query over guide languages, each joined to the guide's own
 * location and to its text. The name prefers the guide_name metadata over the location's name.
 * Lookups filter that raw query by location, trip and language. Map entries come from the CORE
 * database helper's LocationMapEntry DAO. GuideUpdatedEvent carries a guide id, language and time
 * and checks whether it belongs to a given guide.
 */
package com.garsavex.database.dao;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseType;
import com.garsavex.models.Guide;
import com.garsavex.models.Language;
import com.garsavex.models.LocationMapEntry;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

public class GuideDao extends BaseRawQueryDao<Guide, Void> {

    public static final String COLUMN_LOCATION_ID = "locationId";
    public static final String COLUMN_PARTNER_ID = "partnerId";
    public static final String COLUMN_LANGUAGE = "language";
    public static final String COLUMN_TRIP_ID = "tripId";

    public GuideDao(ConnectionSource connectionSource, DatabaseTableConfig<Guide> tableConfig) throws SQLException {
        super(connectionSource, tableConfig);
    }

    public GuideDao(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, Guide.class);
    }

    /**
     * Looks up by the guide's location id, trip id and language, not by its guide id.
     */
    public Guide getGuide(final Guide guide) throws SQLException {
        return getGuide(guide.getLocationId(), guide.getTripId(), guide.getLanguage());
    }

    public Guide getGuide(final int locationId, final int tripId, final Language language) throws SQLException{
        // Fails before any query is built if the DAO has not been initialized.
        checkForInitialized();
        QueryBuilder<Guide, Void> queryBuilder = queryBuilder();
        final Where<Guide, Void> where = queryBuilder.where()
                .eq(COLUMN_LOCATION_ID, locationId).and().eq(COLUMN_TRIP_ID, tripId).and().eq(COLUMN_LANGUAGE, language);
        final String query = prepareQuery(where);
        return executeRawSelectQuerySingle(query);
    }

    public List<LocationMapEntry> getGuideMapEntries(final int guideId) throws SQLException {
        return DBHelperFactory.getHelper(DatabaseType.CORE)
                .getLocationMapEntryDao()
                .getDownloaded(guideId);
    }

    @Override
    protected String getRawQuery() {
        // location is joined on locationId = guideId, which is the guide's own location row. The
        // LEFT JOINs keep every guidelanguage row and leave columns null where nothing matches.
        // tripId comes from the guide_name metadata row, so a guide without that metadata in the
        // language has a null tripId.
        return "SELECT DISTINCT \n" +
                "l.locationId as locationId, gl.guideId as guideId, gl.productType as productType, gmd.tripId as tripId, l.parentId as parentId, l.categoryId as categoryId, l.votes as votes,  \n" +
                "l.added_to_trip_count as added_to_trip_count, l.hasImage as hasImage,  l.latitude as latitude, l.longitude as longitude, l.mediaSourceType as mediaSourceType,  \n" +
                "l.mediaSourceAuthor as mediaSourceAuthor, l.ltpLevel as ltpLevel,  l.categorySubId as categorySubId, l.elevation as elevation,\n" +
                "coalesce(gmd.value,ll.name) as name, \n" +
                "ll.language as language FROM guidelanguage gl\n" +
                "LEFT JOIN location l ON l.locationId = gl.guideId AND l.guideId = gl.guideId \n" +
                "LEFT JOIN locationlanguage ll ON ll.locationId = gl.guideId and ll.language=gl.language\n" +
                "LEFT JOIN guidemetadata gmd ON gmd.guideId = gl.guideId AND gmd.language = ll.language and  gmd.key='guide_name'\n";
    }

    @Override
    protected boolean isWrapQueryNeeded() {
        return true;
    }

    /**
     * Holds a guide id, language and update time, all fixed at construction.
     */
    public static final class GuideUpdatedEvent {
        private int mGuideId;
        private Language mLanguage;
        private Date mUpdateTime;

        public GuideUpdatedEvent(int guideId, Language language, Date updateTime) {
            mGuideId = guideId;
            mLanguage = language;
            mUpdateTime = updateTime;
        }

        public GuideUpdatedEvent(Guide guide, Date updateTime) {
            this(guide.getGuideId(), guide.getLanguage(), updateTime);
        }

        public int getGuideId() {
            return mGuideId;
        }

        public Language getLanguage() {
            return mLanguage;
        }

        public Date getUpdateTime() {
            return mUpdateTime;
        }

        /**
         * Returns false for null. Otherwise it needs the same guide id, and the language is
         * compared by reference with ==.
         */
        public boolean isForGuide(Guide guide) {
            return guide != null
                    && guide.getGuideId() == mGuideId
                    && guide.getLanguage() == mLanguage;
        }
    }
}
