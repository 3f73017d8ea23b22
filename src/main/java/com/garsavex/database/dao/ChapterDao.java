/*
 * Looks up chapter rows; its single query finds the wiki chapter for a location in a given
 * language.
 */
package com.garsavex.database.dao;

import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.garsavex.models.Chapter;
import com.garsavex.models.Language;
import com.garsavex.models.Location;

import java.sql.SQLException;

public class ChapterDao extends TwBaseDao<Chapter, Void> {
    public ChapterDao(Class<Chapter> dataClass) throws SQLException {
        super(dataClass);
    }

    public ChapterDao(ConnectionSource connectionSource, Class<Chapter> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public ChapterDao(ConnectionSource connectionSource, DatabaseTableConfig<Chapter> tableConfig) throws SQLException {
        super(connectionSource, tableConfig);
    }

    /**
     * Matches the location's locationId, guideId and tripId, the language and typeId 1, and
     * returns the first matching chapter, or null if none matches.
     */
    public Chapter getWikiChapter(Location location, Language language) throws SQLException {
        // typeId 1 denotes the wiki chapter
        return queryBuilder()
                .where().eq("locationId", location.getLocationId())
                .and().eq("guideId", location.getGuideId())
                .and().eq("tripId", location.getTripId())
                .and().eq("language", language)
                .and().eq("typeId", 1)
                .queryForFirst();
    }
}
