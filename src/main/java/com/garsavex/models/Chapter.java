/*
 * ORMLite maps each field to a column of LocationChapters, and only the text, url and author are
 * exposed, all read-only. Being Serializable with a fixed serialVersionUID lets a loaded chapter
 * go through Java serialization.
 */
package com.garsavex.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.garsavex.database.dao.ChapterDao;

import java.io.Serializable;

/**
 * A text chapter of a location in one language, a row of the LocationChapters table; typeId 1 is
 * the wiki chapter.
 */
@DatabaseTable(tableName = "LocationChapters", daoClass = ChapterDao.class)
public class Chapter implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Together with guideId, tripId, language and typeId this forms one unique key: two rows may
     * share some of these five values but never all of them.
     */
    @DatabaseField(uniqueCombo = true)
    private int locationId;

    @DatabaseField(uniqueCombo = true)
    private int guideId;

    @DatabaseField(uniqueCombo = true)
    private int tripId;

    @DatabaseField(uniqueCombo = true)
    private Language language;

    @DatabaseField(uniqueCombo = true)
    private int typeId;

    @DatabaseField
    private String chapterText;

    @DatabaseField
    private String url;

    @DatabaseField
    private int authorId;

    public String getChapterText() {
        return chapterText;
    }

    public String getUrl() {
        return url;
    }

    public int getAuthorId() {
        return authorId;
    }
}
