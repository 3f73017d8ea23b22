/*
 * Maps one row of the GuideLanguage table through ORMLite, with CloudGuideLanguageDao as its DAO
 * class. Each row holds a guide's name, product type and last guide download time for one
 * language. The guide ID and language together form the unique pair, and equals and hashCode use
 * only those two fields.
 */
package com.garsavex.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.garsavex.database.GuideProductType;
import com.garsavex.database.dao.CloudGuideLanguageDao;
import com.garsavex.database.util.DateLongSecondsType;
import com.garsavex.database.util.GuideProductTypeEnumType;

import java.util.Date;

@DatabaseTable(tableName = "GuideLanguage", daoClass = CloudGuideLanguageDao.class)
public class CloudGuideLanguage {
    /**
     * Repeats the table name given in the annotation; the two must stay identical, or code using
     * the constant would address a different table.
     */
    public static final String TABLE_NAME = "GuideLanguage";
    public static final String COLUMN_GUIDE_ID = "guideId";
    public static final String COLUMN_LANGUAGE = "language";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_PRODUCT_TYPE = "productType";
    public static final String COLUMN_LAST_DOWNLOADED_GUIDE = "lastDownloadedGuide";

    /**
     * Forms one uniqueCombo with mLanguage, so each guide can have at most one row per language.
     */
    @DatabaseField(columnName = COLUMN_GUIDE_ID, uniqueCombo = true, canBeNull = false)
    private int mGuideId;

    @DatabaseField(columnName = COLUMN_LANGUAGE, canBeNull = false, uniqueCombo = true)
    private Language mLanguage;

    /**
     * Every column of this table is declared non-null, so each field must be set before a row is
     * inserted.
     */
    @DatabaseField(columnName = COLUMN_NAME, canBeNull = false)
    private String mName;

    /**
     * Stored through GuideProductTypeEnumType instead of ORMLite's default enum handling.
     */
    @DatabaseField(columnName = COLUMN_PRODUCT_TYPE, canBeNull = false, persisterClass = GuideProductTypeEnumType.class)
    private GuideProductType mProductType;

    @DatabaseField(columnName = COLUMN_LAST_DOWNLOADED_GUIDE, canBeNull = false, persisterClass = DateLongSecondsType.class)
    private Date mLastDownloadedGuide;


    public CloudGuideLanguage(){
    }

    public int getGuideId() {
        return mGuideId;
    }

    public Language getLanguage() {
        return mLanguage;
    }

    public String getName() {
        return mName;
    }

    public GuideProductType getProductType() {
        return mProductType;
    }

    public Date getLastDownloadedGuide() {
        return mLastDownloadedGuide;
    }

    public void setGuideId(int guideId) {
        this.mGuideId = guideId;
    }

    public void setLanguage(Language language) {
        this.mLanguage = language;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public void setProductType(GuideProductType productType) {
        this.mProductType = productType;
    }

    public void setLastDownloadedGuide(Date lastDownloadedGuide) {
        this.mLastDownloadedGuide = lastDownloadedGuide;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CloudGuideLanguage that = (CloudGuideLanguage) o;

        if (mGuideId != that.mGuideId) return false;
        // Compared with !=, which is a reference comparison, so equality depends on both sides
        // holding the same Language instance.
        if (mLanguage != that.mLanguage) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Guide 3 contributes 31 * 3 = 93 before the language hash is added. Because this calls
        // mLanguage.hashCode(), a language must be set before the instance is hashed, for example
        // before it is put in a HashSet.
        int result = mGuideId;
        result = 31 * result + mLanguage.hashCode();
        return result;
    }

    @Override
    public String toString() {
        // Prints all five fields; unset references appear as null.
        return "CloudGuideLanguage{" +
                "mGuideId=" + mGuideId +
                ", mLanguage=" + mLanguage +
                ", mName='" + mName + '\'' +
                ", mProductType=" + mProductType +
                ", mLastDownloadedGuide=" + mLastDownloadedGuide +
                '}';
    }
}
