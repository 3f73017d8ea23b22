/*
 * A plain bean with a getter and setter for every column, so a record can be filled field by field
 * in code. guideId, tripId, language and key must be unique together, so a guide and trip hold at
 * most one value for each key in each language. value is the only column outside that combination,
 * so it is the part that changes when an existing key is written again.
 */
package com.garsavex.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.garsavex.database.dao.GuideMetaDataDao;

/**
 * One key/value record of a guide in one language, a row of the GuideMetaData table. The unique
 * combination is the key that CompoundKeyTableUpdater updates by.
 */
@DatabaseTable(tableName = "GuideMetaData", daoClass = GuideMetaDataDao.class)
public class GuideMetaData {

    @DatabaseField(uniqueCombo = true)
    private int guideId;

    @DatabaseField(uniqueCombo = true)
    private int tripId;

    /**
     * Language counts toward uniqueness, so the same key may appear once per language for the same
     * guide and trip.
     */
    @DatabaseField(uniqueCombo = true)
    private Language language;

    @DatabaseField(uniqueCombo = true)
    private String key;

    @DatabaseField
    private String value;

    public int getGuideId() {
        return guideId;
    }

    public void setGuideId(int guideId) {
        this.guideId = guideId;
    }

    public int getTripId() {
        return tripId;
    }

    public void setTripId(int tripId) {
        this.tripId = tripId;
    }

    public Language getLanguage() {
        return language;
    }

    public void setLanguage(Language language) {
        this.language = language;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
