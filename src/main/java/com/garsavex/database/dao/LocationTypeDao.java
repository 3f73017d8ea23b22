/*
 * Loads localized location types, mainly for filtering. One method builds raw SQL that collects
 * the distinct category sub-ids of locations under a given path in a guide, then returns the
 * matching types in one language while excluding blacklisted type groups. The blacklist of type
 * group ids is read from app resources when the DAO is created. The remaining methods look up
 * types by a single id or a list of ids in a language through the query builder.
 */
package com.garsavex.database.dao;

import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.garsavex.AppState;
import com.garsavex.R;
import com.garsavex.helpers.CollectionUtils;
import com.garsavex.helpers.StringUtils;
import com.garsavex.models.Language;
import com.garsavex.models.LocationType;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class LocationTypeDao extends TwBaseDao<LocationType, Void> {

    /**
     * Holds the list of location type groups that are not to be returned in location type filtering queries.
     */
    private final List<Integer> locationTypeGroupFilterBlacklist = CollectionUtils.intArrayToList(AppState.getInstance()
            .getResources().getIntArray(R.array.location_type_group_filtering_blacklist));

    public LocationTypeDao(ConnectionSource connectionSource, DatabaseTableConfig<LocationType> tableConfig) throws SQLException {
        super(connectionSource, tableConfig);
    }

    public LocationTypeDao(ConnectionSource connectionSource, Class<LocationType> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public LocationTypeDao(Class<LocationType> dataClass) throws SQLException {
        super(dataClass);
    }

    /**
     * Delegates with no type group restriction.
     */
    public List<LocationType> getTypesInPathForFiltering(String path, boolean prefixMatch, int guideId, Language language) throws SQLException {
        return getTypesInPathForFiltering(path, prefixMatch, null, guideId, language);
    }

    //@formatter:off
    public List<LocationType> getTypesInPathForFiltering(String path, boolean prefixMatch, Integer locationTypeGroupId, int guideId, Language language) throws SQLException {
        // Numeric values are appended directly into the SQL text, while path strings go into the
        // arguments list, bound in order to the ? placeholders.
        final StringBuilder query = new StringBuilder();
        final List<String> arguments = new ArrayList<>();
        query.append("SELECT * FROM LocationType\n");
        query.append("WHERE locationTypeId IN (\n");
        query.append("SELECT DISTINCT l.categorySubId\n");
        // A path equal to the guide root, such as "/12/" for guide 12, selects every location of
        // the guide without using LocationPath.
        if (path.equals("/" + guideId + "/")) {
            query.append("FROM Location l\n");
            query.append("WHERE l.guideId = ").append(guideId).append("\n");
        } else if (prefixMatch) {
            query.append("FROM Location l\n");
            query.append("JOIN LocationPath lp\n");
            query.append("ON lp.locationId = l.locationId\n");
            query.append("WHERE l.guideId = ").append(guideId).append("\n");
            query.append("AND lp.path COLLATE NOCASE BETWEEN ? AND ?\n");
            arguments.add(path);
            arguments.add(path + ":");
        } else {
            query.append("FROM Location l\n");
            query.append("WHERE l.locationId IN( \n");
            query.append("SELECT lp.locationId FROM LocationPath lp\n");
            query.append("WHERE \n");
            query.append("lp.guideId = ").append(guideId).append("\n");
            query.append("AND lp.path = ?)\n");
            arguments.add(path);
        }
        // Excludes the location whose id equals the guide id, then closes the IN subquery, so the
        // conditions that follow filter LocationType rows.
        query.append("AND l.locationId <> ").append(guideId).append(")\n");
        // An empty blacklist adds no clause, which avoids writing an empty NOT IN list.
        if (!locationTypeGroupFilterBlacklist.isEmpty()) {
            query.append("AND locationTypeGroupId NOT IN (").append(StringUtils.join(locationTypeGroupFilterBlacklist, ',')).append(")\n");
        }
        if (locationTypeGroupId != null) {
            query.append("AND locationTypeGroupId = ").append(locationTypeGroupId).append("\n");
        }
        // The language is written into the SQL as a quoted literal using its string form.
        query.append("AND language = '").append(language).append("' ;");
        // Rows are mapped to LocationType objects by the DAO's raw row mapper.
        return queryRaw(query.toString(),getRawRowMapper(), arguments.toArray(new String[0])).getResults();
    }
    //@formatter:on

    public List<LocationType> getTypesForTypeIds(Iterable<Integer> typeIds, Language language) throws SQLException {
        //@formatter:off
        return queryBuilder()
                .where()
                    .eq("language", language)
                    .and()
                    .in("locationTypeId", typeIds)
                .query();
        //@formatter:on
    }

    /**
     * Returns the first type with that id in the language, or null when there is none.
     */
    public LocationType getTypeForTypeId(int typeId, Language language) throws SQLException {
        //@formatter:off
        return queryBuilder()
                .where()
                    .eq("language", language)
                    .and()
                    .eq("locationTypeId", typeId)
                .queryForFirst();
        //@formatter:on
    }
}
