/*
 * Reads Facility rows. Besides the mapped columns, this DAO has a raw query that ranks facilities
 * of chosen types in one guide by rough distance from a position. The query can be limited to a
 * bounding box and capped by a row limit. The computed distance column is declared unmapped so the
 * raw row mapper can return it with each Facility.
 */
package com.garsavex.database.dao;

import android.location.Location;

import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.garsavex.models.BoundingBox;
import com.garsavex.models.Facility;
import com.garsavex.models.FacilityType;
import com.garsavex.models.Guide;

import java.sql.SQLException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FacilityDao extends TwBaseDao<Facility, Integer> {
    public FacilityDao(Class<Facility> dataClass) throws SQLException {
        super(dataClass);
    }

    public FacilityDao(ConnectionSource connectionSource, Class<Facility> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public FacilityDao(ConnectionSource connectionSource, DatabaseTableConfig<Facility> tableConfig) throws SQLException {
        super(connectionSource, tableConfig);
    }

    /**
     * distance exists only as an alias in getOrderedByDistance, not as a field of the table.
     */
    @Override
    protected Set<String> getUnmappedColumnNames() {
        return new HashSet<>(Collections.singletonList("distance"));
    }

    public List<Facility> getOrderedByDistance(List<FacilityType> facilityTypes, Guide guide, Location currentLocation,
                                               BoundingBox boundingBox, long limit) throws SQLException {
        // Joins the type ids with commas. For example, types 3 and 7 give "3,7"; an empty list
        // leaves the IN list empty.
        StringBuilder builder = new StringBuilder();
        boolean first = true;
        for (FacilityType facilityType : facilityTypes) {
            if (first) {
                first = false;
            } else {
                builder.append(',');
            }
            builder.append(facilityType.getTypeId());
        }
        // Distance is the sum of the absolute latitude and longitude differences in degrees. For
        // example, from (48.0, 11.0) a facility at (48.2, 10.9) scores 0.2 + 0.1 = 0.3. All values
        // are concatenated into the SQL text. The bounding-box clause is added only when a box is
        // given.
        String query = "SELECT id, guideId, \n" +
                "tripId,\n" +
                "facilityTypeId,\n" +
                "latitude,\n" +
                "longitude,\n" +
                "facilityName,\n" +
                "facilityDescription,\n" +
                "abs(" + currentLocation.getLatitude() + " - latitude) + abs(" + currentLocation.getLongitude() + " - longitude) as distance " +
                "FROM Facility " +
                "WHERE guideId=" + guide.getGuideId() +
                " AND facilityTypeId IN (" + builder.toString() + ")\n" +
                (boundingBox == null ? "" : "AND latitude BETWEEN " + boundingBox.getMinimumLatitude() + " AND " + boundingBox.getMaximumLatitude() +
                        " AND longitude BETWEEN " + boundingBox.getMinimumLongitude() + " AND " + boundingBox.getMaximumLongitude() + "\n") +
                "ORDER BY distance ASC \n" +
                "LIMIT " + limit + ";";
        // Maps each raw row, including distance, through the DAO's raw row mapper.
        return queryRaw(query, getRawRowMapper()).getResults();
    }
}
