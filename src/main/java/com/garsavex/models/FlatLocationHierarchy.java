/*
 * Each row maps one location to its city, region and country ids and their names in one language.
 * The location id and language columns take their names from constants in
 * FlatLocationHierarchyDao, so the entity and the DAO's queries share one spelling. No getters are
 * declared, so the fields are filled through ORMLite.
 */
package com.garsavex.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.garsavex.database.dao.FlatLocationHierarchyDao;

/**
 * The city, region and country of a location, with their names in one language. The table holds
 * the ids; the DAO's query joins the names.
 */
@DatabaseTable(tableName = "FlatLocationHierarchy", daoClass = FlatLocationHierarchyDao.class)
public class FlatLocationHierarchy {

    @DatabaseField(columnName = FlatLocationHierarchyDao.COLUMN_LOCATION_ID)
    private int locationId;

    @DatabaseField
    private int cityId;

    @DatabaseField
    private int regionId;

    @DatabaseField
    private int countryId;

    @DatabaseField(columnName = FlatLocationHierarchyDao.COLUMN_LANGUAGE)
    private Language language;

    @DatabaseField
    private String cityName;

    @DatabaseField
    private String regionName;

    @DatabaseField
    private String countryName;
}
