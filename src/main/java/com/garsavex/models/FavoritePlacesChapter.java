/*
 * Adds one text column to the fields inherited from ServerSideChapter; ORMLite fills it by column
 * name, and the class keeps its own serialVersionUID.
 */
package com.garsavex.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.garsavex.database.dao.FavoritePlacesChapterDao;

/**
 * A favorite place read as a chapter, with the place's description as its text.
 */
@DatabaseTable(daoClass = FavoritePlacesChapterDao.class)
public class FavoritePlacesChapter extends ServerSideChapter {

    private static final long serialVersionUID = 1L;

    @DatabaseField
    private String text;
}
