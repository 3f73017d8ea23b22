/*
 * poiListId is the ORMLite primary key, so there is one row per list id; guideId and language tie
 * the list to a guide in one language. The fields are read-only through getters.
 */
package com.garsavex.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.garsavex.database.dao.PoiListDao;

/**
 * A guide's list of saved places in the legacy trip planner; its places are PoiListItem rows.
 */
@DatabaseTable(tableName = "PoiList", daoClass = PoiListDao.class)
public class PoiList {

    @DatabaseField(id = true)
    private int poiListId;

    @DatabaseField
    private int guideId;

    @DatabaseField
    private Language language;

    public int getPoiListId() {
        return poiListId;
    }

    public int getGuideId() {
        return guideId;
    }

    public Language getLanguage() {
        return language;
    }
}
