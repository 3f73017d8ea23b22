/*
 * ORMLite maps each field to a column of LocationLanguage. locationId, guideId, tripId and
 * language form one unique key, so a location has at most one text row per guide, trip and
 * language. Getters expose the display texts and author, while setters cover the key fields, name,
 * category sub name and parents name, so a row can be filled in code. Serializable with a fixed
 * version id.
 */
package com.garsavex.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.garsavex.database.dao.TextsDao;

import java.io.Serializable;

/**
 * The texts of one location in one language, a row of the LocationLanguage table.
 */
@DatabaseTable(tableName = "LocationLanguage", daoClass = TextsDao.class)
public class Texts implements Serializable {

    private static final long serialVersionUID = 1L;

    @DatabaseField(uniqueCombo = true)
    private int locationId;

    @DatabaseField(uniqueCombo = true)
    private int guideId;

    @DatabaseField(uniqueCombo = true)
    private int tripId;

    @DatabaseField(uniqueCombo = true)
    private Language language;

    @DatabaseField
    private String name;

    @DatabaseField
    private String teaser;

    @DatabaseField
    private String description;

    @DatabaseField
    private String categorySubName;

    @DatabaseField
    private int authorId;

    @DatabaseField
    private String parentsName;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTeaser() {
        return teaser;
    }

    public String getDescription() {
        return description;
    }

    public String getCategorySubName() {
        return categorySubName;
    }

    public void setCategorySubName(String categorySubName) {
        this.categorySubName = categorySubName;
    }

    public Language getLanguage() {
        return language;
    }

    public void setLanguage(Language language) {
        this.language = language;
    }

    public int getAuthorId() {
        return authorId;
    }

    /**
     * Changing a key setter changes which unique row the object stands for; teaser, description
     * and authorId have no setters, so they hold whatever ORMLite read.
     */
    public void setLocationId(int locationId) {
        this.locationId = locationId;
    }

    public void setGuideId(int guideId) {
        this.guideId = guideId;
    }

    public void setTripId(int tripId) {
        this.tripId = tripId;
    }

    public void setParentsName(String parentsName) {
        this.parentsName = parentsName;
    }
}
