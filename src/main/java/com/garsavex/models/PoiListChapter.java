/*
 * Extends ServerSideChapter with the list id, read from the column named poilistid, and the
 * place's sequence within that list; it keeps its own serialVersionUID.
 */
package com.garsavex.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.garsavex.database.dao.PoiListChapterDao;

/**
 * A place of a legacy trip planner PoiList, read as a chapter together with its list and position.
 */
@DatabaseTable(daoClass = PoiListChapterDao.class)
public class PoiListChapter extends ServerSideChapter {

    private static final long serialVersionUID = 1L;

    @DatabaseField(columnName = "poilistid")
    private int poiListId;

    @DatabaseField
    private int sequence;
}
