/*
 * Represents a purchasable guide stored as a Location row, with extra columns for name, language,
 * market product code, partner and product type. Its queries go to the guide database that
 * DBHelperFactory picks for this guide's id, and they filter child rows by the guide's id and, for
 * most queries, trip id and language. Several values are loaded lazily and cached in fields with
 * sentinel defaults: the in-app product id from the guide list, the communicated location count
 * and country code from guide metadata, and the main publisher id from the cached server listing.
 * Guide id and location id are one value here.
 */
package com.garsavex.models;

import android.text.TextUtils;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;
import com.garsavex.billing.PurchasableItem;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseType;
import com.garsavex.database.GuideProductType;
import com.garsavex.database.dao.GuideDao;
import com.garsavex.database.util.GuideProductTypeEnumType;
import com.garsavex.guide.GuideDataModel;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.StringUtils;
import com.garsavex.helpers.TwLog;

import java.sql.SQLException;
import java.util.List;

@DatabaseTable(daoClass = GuideDao.class)
public class Guide extends Location implements PurchasableItem {

    private static final long serialVersionUID = 1166075039724431428L;

    public static final String FOREIGN_COLUMN_LANGUAGE = "language";
    public static final String FOREIGN_COLUMN_CURRENT_VIEW_ID = "currentViewId";
    public static final String FOREIGN_COLUMN_PARENT_VIEW_ID = "parentViewId";
    public static final String COLUMN_PRODUCT_TYPE = "productType";

    @DatabaseField
    private String name;
    /**
     * Marked uniqueCombo, so language is part of this table's composite unique key.
     */
    @DatabaseField(uniqueCombo = true)
    private Language language;
    /**
     * Not a database column; filled lazily by getInAppProductId or set explicitly.
     */
    private String inAppProductId;
    @DatabaseField
    private String marketProductCode;
    @DatabaseField
    private Integer partnerId;

    /**
     * Stored through GuideProductTypeEnumType and never null in the table; hashCode also
     * dereferences it, so it must be set before hashing.
     */
    @DatabaseField(columnName = COLUMN_PRODUCT_TYPE, canBeNull = false, persisterClass = GuideProductTypeEnumType.class)
    private GuideProductType mProductType;

    /**
     * Held in memory only, with no database column.
     */
    private LocationMapEntry mPendingMapEntry;

    /**
     * -1 means not loaded yet for the location count and the publisher id, and an empty string
     * means not loaded for the country code.
     */
    private int mLocationCountCommunicated = -1;
    private int mMainPublisherId = -1;
    private String mCountryCode = "";

    /**
     * Returns the top-level chapters: rows whose current view is this guide and whose parent view
     * is 0, sorted by position ascending. The guideId column is matched against the location id,
     * which is the same value for a guide.
     */
    public List<ServerSideChapter> getServerSideChapters() throws SQLException {
        return DBHelperFactory.getHelper(getGuideId(), DatabaseType.GUIDES).getServerSideChapterDao().queryBuilder()
                .orderBy("position", true)
                .where()
                .eq("guideId", getLocationId())
                .and()
                .eq("tripId", getTripId())
                .and()
                .eq(FOREIGN_COLUMN_LANGUAGE, getLanguage())
                .and()
                .eq(FOREIGN_COLUMN_CURRENT_VIEW_ID, getLocationId())
                .and()
                .eq(FOREIGN_COLUMN_PARENT_VIEW_ID, 0)
                .query();
    }

    @Override
    public String getCommonName() {
        // Returns an empty string instead of null when the guide is not in the server listing
        // cache.
        TransientGuide guide = GuideManager.getInstance().getCachedServerListedGuide(getGuideId(), getLanguage());
        return guide != null ? guide.getCommonName() : "";
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Language getLanguage() {
        return language;
    }

    public void setLanguage(Language language) {
        this.language = language;
    }

    @Override
    public String getMarketProductCode() {
        return marketProductCode;
    }

    public void setMarketProductCode(String marketProductCode) {
        this.marketProductCode = marketProductCode;
    }


    /**
     * An empty or null orderBy leaves the result unsorted and ignores ascending; getLocations
     * relies on this by passing "".
     */
    public List<GuideLocation> getSortedLocations(String orderBy, boolean ascending) throws SQLException {
        final QueryBuilder<GuideLocation, Void> guideLocationQb = DBHelperFactory.getHelper(getGuideId(), DatabaseType.GUIDES).getGuideLocationDao().queryBuilder();
        if (!TextUtils.isEmpty(orderBy)) {
            guideLocationQb.orderBy(orderBy, ascending);
        }
        final Where<GuideLocation, Void> where = getGuideLocationWhere(guideLocationQb.where());

        return where.query();
    }

    public List<GuideLocation> getLocations() throws SQLException {
        return getSortedLocations("", false);
    }

    public List<GuideLocation> getLocationsWithImages() throws SQLException {
        final Where<GuideLocation, Void> where = getGuideLocationWhere(
                DBHelperFactory.getHelper(getGuideId(), DatabaseType.GUIDES).getGuideLocationDao().queryBuilder().where());
        return where.and().eq("hasImage", true).query();
    }

    /**
     * Adds guideId, tripId and language equality terms and returns the Where after the last eq.
     * Callers can then chain and() for more terms, as getLocationsWithImages does.
     */
    private Where<GuideLocation, Void> getGuideLocationWhere(final Where<GuideLocation, Void> guideLocationQb) throws SQLException {
        Where<GuideLocation, Void> where = guideLocationQb.eq("guideId", getLocationId()).and().eq("tripId", getTripId()).and();
        where.eq("language", getLanguage());
        return where;
    }

    @Override
    public String getInAppProductId() {
        // A non-null value is cached. A null result from the lookup below is not, so every later
        // call repeats the lookup until one succeeds.
        if (inAppProductId != null) {
            return inAppProductId;
        }
        TransientGuide transientGuide = null;
        // Reads the guide list GuideManager holds at call time; a guide missing from that list
        // leaves inAppProductId null.
        final GuideDataModel guideDataModel = GuideManager.getInstance().getCurrentGuideList().getGuideDataModel(getGuideId());
        if (guideDataModel != null) {
            transientGuide = guideDataModel.getTransientGuide();
        }

        if (transientGuide != null) {
            inAppProductId = transientGuide.getInAppProductId();
        }
        return inAppProductId;
    }

    public void setInAppProductId(String inAppProductId) {
        this.inAppProductId = inAppProductId;
    }

    public List<MapBoundaries> getMapBoundaries() throws SQLException {
        // Filters on guideId only, so boundaries are not split by trip or language.
        return DBHelperFactory.getHelper(getGuideId(), DatabaseType.GUIDES).getMapBoundariesDao().queryBuilder().where().eq("guideId", getLocationId()).query();
    }

    public void setProductType(GuideProductType productType) {
        mProductType = productType;
    }

    public GuideProductType getProductType() throws IllegalStateException {
        return mProductType;
    }

    @Override
    public void setGuideId(int guideId) {
        setLocationId(guideId);
    }

    @Override
    public int getGuideId() {
        return getLocationId();
    }

    @Override
    public String toString() {
        return "Guide{" +
                "name='" + name + '\'' +
                ", language=" + language +
                ", inAppProductId='" + inAppProductId + '\'' +
                ", partnerId=" + partnerId +
                ", mProductType=" + mProductType +
                "} " + super.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }

        Guide guide = (Guide) o;

        // Guide fields are compared after Location.equals. inAppProductId and mMainPublisherId are
        // filled lazily, so the result can change once getInAppProductId or getMainPublisher has
        // run on one of the guides.
        if (getLocationId() != guide.getLocationId()) {
            return false;
        }
        if (getTripId() != guide.getTripId()) {
            return false;
        }
        if (language != guide.language) {
            return false;
        }
        if (inAppProductId != null ? !inAppProductId.equals(guide.inAppProductId) : guide.inAppProductId != null) {
            return false;
        }
        if (name != null ? !name.equals(guide.name) : guide.name != null) {
            return false;
        }
        if (mProductType != guide.mProductType) {
            return false;
        }
        if (marketProductCode != null ? !marketProductCode.equals(guide.marketProductCode) : guide.marketProductCode != null) {
            return false;
        }
        return !(mMainPublisherId != guide.mMainPublisherId);

    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals apart from the Location state, keeping equal guides at
        // equal hashes; e.g. location 12 and trip 0 start at 12 * 31 + 0 = 372, and each further
        // field is folded in after another * 31.
        int hash = getLocationId() * 31 + getTripId();
        hash *= 31;
        hash += (language != null ? language.hashCode() : 0);
        hash *= 31;
        hash += (inAppProductId != null ? inAppProductId.hashCode() : 0);
        hash *= 31;
        hash += (marketProductCode != null ? marketProductCode.hashCode() : 0);
        hash *= 31;
        hash += (name != null ? name.hashCode() : 0);
        hash *= 31;
        hash += mProductType.hashCode();
        hash *= 31;
        hash += mMainPublisherId;
        return hash;
    }

    /**
     * Looks up one metadata key for this guide and language. A missing row, a null value or an
     * SQLException (which is logged) all yield "", and any value found is trimmed.
     */
    private String getMetaDataValue(final String key) {
        try {
            final GuideMetaData guideMetaData = DBHelperFactory.getHelper(getGuideId(), DatabaseType.GUIDES).getGuideMetaDataDao()
                    .getForGuideLanguageAndKey(getGuideId(), language, key);
            return guideMetaData != null ? StringUtils.emptyIfNull(guideMetaData.getValue()).trim() : "";
        } catch (final SQLException e) {
            TwLog.e(getClass(), "Error retrieving key: " + key + " for guide metadata ", e);
        }
        return "";
    }

    /**
     * Returns the number of locations in this guide as communicated in the meta information.
     *
     * @return Number of locations, -1 if no value is specified in meta data
     */
    public int getCommunicatedLocationCount() {
        // Only a parsed value is cached. An empty or non-numeric entry returns -1 and leaves the
        // sentinel in place, so the metadata is queried again on the next call; " 42 " is trimmed
        // to "42" and cached as 42.
        if (mLocationCountCommunicated == -1) {
            final String value = getMetaDataValue("guide_location_count_communicated");
            if (!value.isEmpty()) {
                try {
                    mLocationCountCommunicated = Integer.parseInt(value);
                } catch (final NumberFormatException e) {
                    return -1;
                }
            } else {
                return -1;
            }
        }
        return mLocationCountCommunicated;
    }

    /**
     * Returns the country code from the guide meta data, or an empty string if none is set.
     */
    public String getCountryCode() {
        // A null or empty cached code triggers a metadata read, so when the metadata has no code,
        // every call repeats the read.
        mCountryCode = TextUtils.isEmpty(mCountryCode) ? getMetaDataValue("country_code") : mCountryCode;
        mCountryCode = TextUtils.isEmpty(mCountryCode) ? "" : mCountryCode;
        return mCountryCode;
    }

    /**
     * Set the CountryCode
     *
     * @param countryKey - The country code
     */
    public void setCountryCode(final String countryKey) {
        mCountryCode = countryKey;
    }

    public LocationMapEntry getPendingMapEntry() {
        return mPendingMapEntry;
    }

    public void setPendingMapEntry(final LocationMapEntry pendingMapEntry) {
        mPendingMapEntry = pendingMapEntry;
    }

    @Override
    public String getTitle() {
        return getName();
    }

    @Override
    public String getPayload() {
        // The payload is the guide id in decimal, e.g. "12".
        return String.valueOf(getLocationId());
    }

    @Override
    public String getFormattedPrice() {
        // Price formatting is not provided for a guide; callers get UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }

    @Override
    public String getDiscountText() {
        return null;
    }

    /**
     * Builds an unsaved chapter that stands for the guide itself, using the guide id as both
     * location and guide id, and copying trip, language, coordinates and the name as title.
     */
    public ServerSideChapter getSscEquivalent() {
        ServerSideChapter chapter = new ServerSideChapter();
        chapter.setLocationId(getLocationId());
        chapter.setGuideId(getLocationId());
        chapter.setTripId(getTripId());
        chapter.setLanguage(language);
        chapter.setTitle(name);
        chapter.setLatitude(getLatitude());
        chapter.setLongitude(getLongitude());
        return chapter;
    }

    public String getStringKey() {
        // Joins guide id, trip id and the language's string form with '|', e.g. guide 12 and trip
        // 0 give "12|0|" followed by the language.
        return getGuideId() + "|" +  getTripId() + "|" + language;
    }

    @Override
    public int getContentPartnerProductId() {
        // Not provided for a guide; callers get UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }

    @Override
    public String getBaseInAppId() {
        // Reads the field directly, not through getInAppProductId, so the id must already be set
        // or lazily loaded; every match of the pattern is removed from it.
        return AB_TESTING_PRODUCT_ID_SUFFIX_PATTERN.matcher(inAppProductId).replaceAll("");
    }

    public void setMainPublisherId(int id) {
        this.mMainPublisherId = id;
    }

    protected int getMainPublisherId() {
        return this.mMainPublisherId;
    }

    /**
     * Returns the main publisher for this guide.
     * @return The guide publisher
     */
    public Publisher getMainPublisher() {
        // Resolves the publisher id once from the cached server listing. If the guide is not
        // cached, the id stays -1, is looked up again on the next call, and -1 is what gets passed
        // to Publisher.fromPublisherId.
        if (mMainPublisherId == -1) {
            TransientGuide tg = GuideManager.getInstance().getCachedServerListedGuide(getGuideId(), language);
            if (tg != null) {
                mMainPublisherId = tg.getMainPublisher().id;
            }
        }
        return Publisher.fromPublisherId(mMainPublisherId);
    }

}
