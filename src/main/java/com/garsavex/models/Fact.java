/*
 * Persists one fact about a location as an ORMLite row in the LocationFacts table, keyed by
 * location, language, guide, trip and fact type id together. The stored type id is resolved to a
 * FactType constant on read, while the separate type column holds a free string. Equality and
 * hashing look only at type id and value, so facts with the same content compare equal even when
 * they belong to different locations or languages. A seqOrder of -1 marks a fact that is not shown
 * to users.
 */
package com.garsavex.models;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.garsavex.database.dao.FactDao;

import java.io.Serializable;

@SuppressWarnings({"UnusedDeclaration"})
@DatabaseTable(daoClass = FactDao.class, tableName = "LocationFacts")
public class Fact implements Serializable {

    private static final long serialVersionUID = -8839726094517932950L;

    public static final String COLUMN_LANGUAGE = "language";
    public static final String COLUMN_TRIP_ID = "tripId";
    public static final String COLUMN_LOCATION_ID = "locationId";
    public static final String COLUMN_GUIDE_ID = "guideId";
    public static final String COLUMN_AUTHOR_ID = "authorId";
    public static final String COLUMN_TYPE_ID = "typeId";
    public static final String COLUMN_TYPE = "type";
    public static final String COLUMN_VALUE = "value";
    public static final String COLUMN_SEQ_ORDER = "seqOrder";

    // Sentinel seqOrder checked by isUserFacing; any other value, including 0, counts as
    // user-facing.
    public static final int NON_USER_FACING_FACT_SEQ_ORDER = -1;

    // The five uniqueCombo columns form one composite unique constraint, so the database rejects a
    // second row with the same location, language, guide, trip and type id.
    @DatabaseField(columnName = COLUMN_LOCATION_ID, uniqueCombo = true)
    private int locationId;
    @DatabaseField(columnName = COLUMN_LANGUAGE, dataType = DataType.ENUM_STRING, uniqueCombo = true)
    private Language language;
    @DatabaseField(columnName = COLUMN_TYPE)
    private String type;
    @DatabaseField(columnName = COLUMN_GUIDE_ID, uniqueCombo = true)
    private int guideId;
    @DatabaseField(columnName = COLUMN_TRIP_ID, uniqueCombo = true)
    private int tripId;
    @DatabaseField(columnName = COLUMN_TYPE_ID, uniqueCombo = true)
    private int typeId;
    @DatabaseField(columnName = COLUMN_VALUE)
    private String value;
    // No columnName is given, so ORMLite uses the field name, which equals COLUMN_SEQ_ORDER.
    @DatabaseField
    private int seqOrder;
    @DatabaseField(columnName = COLUMN_AUTHOR_ID)
    private int authorId;


    public int getLocationId() {
        return locationId;
    }

    public void setLocationId(int locationId) {
        this.locationId = locationId;
    }

    public Language getLanguage() {
        return language;
    }

    public void setLanguage(Language language) {
        this.language = language;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getTypeName() {
        return type;
    }

    public void setTypeName(String type) {
        this.type = type;
    }

    // Ids not defined in FactType resolve to FactType.UNKNOWN rather than null.
    public FactType getTypeEnum() {
        return FactType.getType(typeId);
    }

    // Writes the same type column as setTypeName.
    public void setType(String type) {
        this.type = type;
    }

    public int getTypeId() {
        return typeId;
    }

    public void setTypeId(int typeId) {
        this.typeId = typeId;
    }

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

    public int getSeqOrder() {
        return seqOrder;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        Fact fact = (Fact) o;

        // This fact's value must be non-null, since it is dereferenced here; a null value on the
        // other fact just yields false.
        return !(typeId != fact.typeId || !value.equals(fact.value));
    }

    @Override
    public int hashCode() {
        int result = value.hashCode();
        result = 31 * result + typeId;
        return result;
    }

    public void setSeqOrder(int seqOrder) {
        this.seqOrder = seqOrder;
    }

    public boolean isUserFacing() {
        return seqOrder != -1;
    }

    public int getAuthorId() {
        return authorId;
    }

    public void setAuthorId(int authorId) {
        this.authorId = authorId;
    }
}
