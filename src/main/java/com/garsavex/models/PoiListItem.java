/*
 * The id is generated by the database on insert; poilistid links the row to its PoiList, and
 * sequence gives the place's position in it.
 */
package com.garsavex.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One place of a legacy trip planner PoiList, at its position in the list.
 */
@DatabaseTable(tableName = "PoiListItem")
public class PoiListItem {

    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField(columnName = "poilistid")
    private int poiListId;

    @DatabaseField
    private int locationId;

    @DatabaseField
    private int sequence;
}
