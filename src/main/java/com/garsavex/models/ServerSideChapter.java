/*
 * Represents one row of the ViewServerSideChapter table, mapped with ORMLite: a chapter placed in
 * a guide's view tree by parentViewId, currentViewId, childViewId and ancestorViewId, with a
 * title, position, list item type and language. A block of int constants gives fixed chapter ids
 * and id ranges, and the is* predicates classify a row by comparing its location id, current view
 * id or child view id against them. Tree walks and fact lookups get the per-guide GUIDES database
 * helper from DBHelperFactory using getGuideId(), so the guide id must be set before calling them.
 * Tree queries throw SQLException, while hasChildPois and the fact methods catch it and return a
 * fallback.
 */
package com.garsavex.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseType;
import com.garsavex.database.dao.ServerSideChapterDao;
import com.garsavex.helpers.StringUtils;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.filtering.SortCriterionOverride;
import com.garsavex.sscdisplay.SscVisualIdentityManager;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * ORMLite creates the DAO for this table as a ServerSideChapterDao, which is the DAO the tree
 * queries below get from the guide's helper.
 */
@DatabaseTable(tableName = "ViewServerSideChapter", daoClass = ServerSideChapterDao.class)
public class ServerSideChapter extends Location {

    /**
     * Fixed chapter ids, which the predicates compare against getLocationId(), currentViewId or
     * childViewId. They are not listed in numeric order, so check for clashes before adding one.
     */
    public static final int CORE_CHAPTER_REGIONS = 1000000000;
    public static final int CORE_CHAPTER_CITIES = 1000000001;
    public static final int CORE_CHAPTER_ACCOMMODATIONS = 1000000007;
    public static final int CORE_CHAPTER_GASTRONOMY = 1000000008;
    public static final int CORE_CHAPTER_SHOPPING = 1000000009;
    public static final int CORE_CHAPTER_NIGHTLIFE = 1000000011;
    public static final int CORE_CHAPTER_NEIGHBORHOODS = 1000000015;
    public static final int CORE_CHAPTER_NATIONAL_PARKS = 1000000027;
    public static final int CORE_CHAPTER_PHRASEBOOK = 1000000031;
    public static final int CORE_CHAPTER_TRAVEL_QUIZ = 1000000032;
    public static final int CORE_CHAPTER_INTRODUCTION = 1000000101;
    public static final int CORE_CHAPTER_GARSAVEX_RECOMMENDS = 1000000106;
    public static final int CORE_CHAPTER_SUBWAY_MAP = 1000000112;
    public static final int CORE_CHAPTER_MUST_KNOW = 1000000113;
    public static final int CORE_CHAPTER_COUNTRY_ESSENTIALS = 1000000104;
    public static final int CORE_CHAPTER_ATTRACTIONS = 1000000004;
    public static final int CORE_CHAPTER_COUNTRY_AND_REGION_HIGHLIGHTS = 1000000114;
    public static final int CORE_CHAPTER_REGIONS_OLD = 1000000115;
    public static final int CORE_CHAPTER_TOP_DESTINATIONS = 1000000116;
    public static final int CORE_CHAPTER_NEAR_ME_NOW = 1000000127;

    public static final int CORE_CHAPTER_WALKS = 1000000119;

    public static final int CORE_CHAPTER_TOURS = 1000000120;

    public static final int CORE_CHAPTER_SPA_AND_WELLNESS = 1000000121;
    public static final int CORE_CHAPTER_TOURS_AND_ACTIVITIES = 1000000122;
    public static final int CORE_CHAPTER_EVENTS_AND_FESTIVALS = 1000000123;
    public static final int CORE_CHAPTER_COUNTRY_INFO = 1000000124;

    public static final int CORE_CHAPTER_SPORTS_AND_LEISURE = 1000000125;

    public static final int CORE_CHAPTER_TOP_THINGS_TO_DO = 1000000102;
    public static final int CORE_CHAPTER_HIGHLIGHTS = 1200000001;

    public static final int CORE_CHAPTER_GUIDED_TOURS = 1000000607;

    /**
     * Derived ids: 1000000607 + 2 gives 1000000609, skipping 1000000608. Each of the next four
     * constants adds one, giving 1000000610 up to 1000000613.
     */
    public static final int CORE_CHAPTER_TRAVEL_DEALS = CORE_CHAPTER_GUIDED_TOURS + 2;

    public static final int CORE_CHAPTER_FLIGHTS = CORE_CHAPTER_TRAVEL_DEALS + 1;

    public static final int CORE_CHAPTER_AUSTRIAN_AIRLINES = CORE_CHAPTER_FLIGHTS + 1;

    public static final int CORE_CHAPTER_MASTERCARD_PRICELESS_CITY = CORE_CHAPTER_AUSTRIAN_AIRLINES + 1;

    public static final int CORE_CHAPTER_MASTERCARD_AUSTRIA = CORE_CHAPTER_MASTERCARD_PRICELESS_CITY + 1;

    // hoho tickets chapter
    public static final int CHAPTER_HOHO_TICKETS = 1201160488;

    /**
     * The essential space ends at 1200000000, where the trip space begins. isTrip uses strict
     * bounds, so neither 1200000000 nor 1500000000 counts as a trip.
     */
    public static final int ESSENTIAL_LOCATION_ID_SPACE_BEGIN = 1100000000;
    public static final int ESSENTIAL_LOCATION_ID_SPACE_END = 1200000000;

    public static final int TRIP_LOCATION_ID_SPACE_BEGIN = 1200000000;
    public static final int TRIP_LOCATION_ID_SPACE_END = 1500000000;

    public static final int MEDIA_LOCATION_ID_SPACE_BEGIN = 1600000000;

    /**
     * isTripGuruGuideChapter accepts child ids from OFFSET + 1 to OFFSET + SIZE - 1, which is
     * 1200000001 to 1299999999.
     */
    public static final int TW_TRIP_GURU_ID_OFFSET_SIZE = 100000000;
    public static final int TW_TRIP_GURU_ID_OFFSET = 1200000000;

    /**
     * Gives 1210000000 to 1220000000, and both ends are inclusive in isCuratedTrip and
     * isInCuratedTrip. Every curated id therefore also passes isTripGuruGuideChapter and isTrip.
     */
    public static final int TW_CURATED_TRIP_LOCATION_ID_SPACE_BEGIN = TW_TRIP_GURU_ID_OFFSET + 10000000;
    public static final int TW_CURATED_TRIP_LOCATION_ID_SPACE_END = TW_TRIP_GURU_ID_OFFSET + 20000000;

    /**
     * isTripIntroductionChapter accepts 1300000001 to 1399999999; the offset itself is excluded.
     */
    public static final int TRIP_INTRODUCTION_OFFSET = 1300000000;
    public static final int TRIP_INTRODUCTION_OFFSET_SIZE = 100000000;
    
    public static final int TRIP_ID_OFFSET = 1400000000;

    /**
     * Added to a guide id to form that guide's my-guide view id. For example, guide 42 gives
     * 1500000042.
     */
    public static final int MY_GUIDE_ID_OFFSET = 1500000000;

    /**
     * String forms of column names for the fields below. ORMLite names a column after its field
     * unless columnName is set, as it is for iconId and commonName.
     */
    public static final String COLUMN_LANGUAGE = "language";
    public static final String COLUMN_ITEM_TYPE_ID = "listItemTypeId";
    public static final String COLUMN_ANCESTOR_VIEW_ID = "ancestorViewId";
    public static final String COLUMN_PARENT_VIEW_ID = "parentViewId";
    public static final String COLUMN_CURRENT_VIEW_ID = "currentViewId";
    public static final String COLUMN_CHILD_VIEW_ID = "childViewId";
    public static final String COLUMN_POSITION = "position";
    public static final String COLUMN_POSSIBLE_CHILD_COUNT = "possibleChildCount";
    private static final long serialVersionUID = -5974331003630499398L;

    /**
     * Location ids that isBetaChapter reports as beta. Add ids here rather than in that method.
     */
    private static final Set<Integer> BETA_CHAPTER_IDS = new HashSet<>(Arrays.asList(
        CORE_CHAPTER_TRAVEL_QUIZ
    ));

    @DatabaseField
    private String title;
    @DatabaseField
    private int position;
    @DatabaseField
    private int possibleChildCount;
    @DatabaseField
    private int listItemTypeId;
    @DatabaseField
    private int contentSourceId;
    /**
     * ORMLite's uniqueCombo makes the combination of parentViewId, currentViewId, childViewId and
     * language unique when it creates the table, so two rows may not share all four.
     */
    @DatabaseField(uniqueCombo = true)
    private int parentViewId = 0;
    @DatabaseField(uniqueCombo = true)
    private int currentViewId;
    @DatabaseField(uniqueCombo = true)
    private int childViewId;
    @DatabaseField(uniqueCombo = true)
    private Language language;

    /**
     * Stays 0 unless loaded from the database, copied, or set through the setter.
     */
    @DatabaseField
    private int ancestorViewId = 0;

    /**
     * Neither this field nor mCommonName has a setter here; ORMLite fills them from the iconId and
     * commonName columns when it reads a row.
     */
    @DatabaseField(columnName = "iconId")
    private int mIconId;

    @DatabaseField(columnName = "commonName")
    private String mCommonName;

    @DatabaseField
    private String categorySubName;

    public ServerSideChapter() {
    }

    /**
     * super(s) must run first by Java rules, so the null check only guards the copying in this
     * class. A null source leaves every field here at its default, which is how SscTourContainer
     * builds a chapter from a tour alone.
     */
    public ServerSideChapter(ServerSideChapter s) {
        super(s);
        if (s == null) {
            return;
        }

        this.title = s.title;
        this.possibleChildCount = s.possibleChildCount;
        this.listItemTypeId = s.listItemTypeId;
        this.contentSourceId = s.contentSourceId;
        this.ancestorViewId = s.ancestorViewId;
        this.parentViewId = s.parentViewId;
        this.currentViewId = s.currentViewId;
        this.childViewId = s.childViewId;
        this.mIconId = s.mIconId;
        this.language = s.language;
        this.position = s.position;
        this.categorySubName = s.categorySubName;
    }

    /**
     * Copies only the language, the category sub name and the name (as title), so all view ids,
     * the position and the item type stay 0.
     */
    public ServerSideChapter(GuideLocation loc) {
        super(loc);

        if (loc == null) {
            return;
        }

        this.language = loc.getLanguage();
        this.categorySubName = loc.getCategorySubName();
        this.title = loc.getName();
    }

    /**
     * Looks the guide up by guide id, trip id and language in the GUIDES database of this
     * chapter's guide.
     */
    public Guide getGuide() throws SQLException {
        return DBHelperFactory.getHelper(getGuideId(),
                DatabaseType.GUIDES).getGuideDao().getGuide(getGuideId(), getTripId(), getLanguage());
    }

    public boolean isIntroductionChapter() {
        return getChildViewId() == ServerSideChapter.CORE_CHAPTER_INTRODUCTION;
    }

    /**
     * Example: a child id of 1300000005 gives 5 < 100000000, so the result is true. A child id of
     * exactly 1300000000 fails the strict first test.
     */
    public boolean isTripIntroductionChapter() {
        return getChildViewId() > ServerSideChapter.TRIP_INTRODUCTION_OFFSET
                && (getChildViewId() - ServerSideChapter.TRIP_INTRODUCTION_OFFSET) < ServerSideChapter.TRIP_INTRODUCTION_OFFSET_SIZE;
    }

    /**
     * True when this row either sits in the guide's my-guide view (current id) or leads to it
     * (child id), both computed as guideId + MY_GUIDE_ID_OFFSET.
     */
    public boolean isMyGuideChapter() {
        return (getCurrentViewId() == getGuideId() + ServerSideChapter.MY_GUIDE_ID_OFFSET)
                || (getChildViewId() == getGuideId() + ServerSideChapter.MY_GUIDE_ID_OFFSET);
    }

    /**
     * Reads the field directly rather than getChildViewId(), so an override of that getter has no
     * effect here.
     */
    public boolean isTripGuruGuideChapter() {
        return childViewId > ServerSideChapter.TW_TRIP_GURU_ID_OFFSET
                && (childViewId - ServerSideChapter.TW_TRIP_GURU_ID_OFFSET) < ServerSideChapter.TW_TRIP_GURU_ID_OFFSET_SIZE;
    }

    /**
     * The isX/isInX pairs follow one pattern: isCuratedTrip tests the child id, while
     * isInCuratedTrip tests currentViewId, the view holding the row.
     */
    public boolean isCuratedTrip() {
        return childViewId >= TW_CURATED_TRIP_LOCATION_ID_SPACE_BEGIN && childViewId <= TW_CURATED_TRIP_LOCATION_ID_SPACE_END;
    }

    public boolean isInCuratedTrip() {
        return currentViewId >= TW_CURATED_TRIP_LOCATION_ID_SPACE_BEGIN && currentViewId <= TW_CURATED_TRIP_LOCATION_ID_SPACE_END;
    }

    /**
     * This range also covers every trip-guru, curated-trip and trip-introduction child id.
     */
    public boolean isTrip() {
        return childViewId > ServerSideChapter.TRIP_LOCATION_ID_SPACE_BEGIN
                && childViewId < ServerSideChapter.TRIP_LOCATION_ID_SPACE_END;
    }

    public boolean isEssentialsText() {
        return getItemType() == ListItemType.EssentialsTextItem;
    }

    public boolean isEssentialsQuestion() {
        return getItemType() == ListItemType.EssentialsQuestionsItem;
    }

    public boolean isGarsavexRecommends() {
        return getLocationId() == ServerSideChapter.CORE_CHAPTER_GARSAVEX_RECOMMENDS;
    }

    public boolean isInGarsavexRecommends() {
        return currentViewId == ServerSideChapter.CORE_CHAPTER_GARSAVEX_RECOMMENDS;
    }

    public boolean isCategoryListItem() {
        return getItemType() == ListItemType.CategoryListItem;
    }

    public boolean isGalleryParent() {
        return getItemType() == ListItemType.GalleryParentItem;
    }

    public boolean isSinglePoiDetail() {
        return getItemType() == ListItemType.POIDetailItem;
    }

    public boolean isGalleryImage() {
        return getItemType() == ListItemType.GalleryItem;
    }

    public boolean isStub() {
        return getItemType() == ListItemType.STUB;
    }

    public boolean isWebViewItem() {
        return getItemType() == ListItemType.WebViewItem;
    }

    /**
     * The guide's own id serves as the current view id of its root level.
     */
    public boolean isTopLevelChapter() {
        return currentViewId == getGuideId();
    }

    public boolean isInMyGuide() {
        return parentViewId == getGuideId() + MY_GUIDE_ID_OFFSET;
    }

    public boolean isNearMeNow() {
        return getLocationId() == CORE_CHAPTER_NEAR_ME_NOW;
    }

    /**
     * The isX methods test the row's own location id, while the isInX methods test currentViewId,
     * so a child of the travel deals chapter passes only isInTravelDeals.
     */
    public boolean isTravelDealsChapter() {
        return getLocationId() == CORE_CHAPTER_TRAVEL_DEALS;
    }

    public boolean isInTravelDeals() {
        return getCurrentViewId() == CORE_CHAPTER_TRAVEL_DEALS;
    }

    public boolean isFlights() {
        return getLocationId() == CORE_CHAPTER_FLIGHTS;
    }

    public boolean isMasterCardPricelessCityChapter() {
        return getLocationId() == CORE_CHAPTER_MASTERCARD_PRICELESS_CITY;
    }

    public boolean isInMasterCardPricelessCityChapter() {
        return getCurrentViewId() == CORE_CHAPTER_MASTERCARD_PRICELESS_CITY;
    }

    public boolean isAustrianAirlinesChapter() {
        return getLocationId() == CORE_CHAPTER_AUSTRIAN_AIRLINES;
    }

    public boolean isMasterCardAustriaChapter() {
        return getLocationId() == CORE_CHAPTER_MASTERCARD_AUSTRIA;
    }

    public boolean isPhrasebook() {
        return getLocationId() == CORE_CHAPTER_PHRASEBOOK;
    }

    public boolean isTravelQuiz() {
        return getLocationId() == CORE_CHAPTER_TRAVEL_QUIZ;
    }

    public boolean isHohoTicketsChapter() {
        return getLocationId() == CHAPTER_HOHO_TICKETS;
    }

    /**
     * Returns every parent row the DAO finds, whereas getParentChapter returns only the DAO's
     * first one.
     */
    public List<ServerSideChapter> parentChapter() throws SQLException {
        return DBHelperFactory.getHelper(getGuideId(), DatabaseType.GUIDES)
                .getServerSideChapterDao().getParentChapters(this);
    }

    /**
     * Apart from the special child id, the stored possibleChildCount decides. A count of 3 returns
     * true without a query, and 0 or a negative count returns false.
     */
    public boolean hasChildren() throws SQLException {

    	// this child view id always counts as having children
    	if (getChildViewId() == 1000000103) {
    		return true;
    	}
    	
        // A count of exactly 1 is not trusted; the children are loaded, and the result is true
        // only if at least one exists.
        if (this.possibleChildCount == 1) {
            List<ServerSideChapter> children
                    = getChildChapters();
            return children.size() > 0;
        } else {
            return this.possibleChildCount > 0;
        }
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getPossibleChildCount() {
        return possibleChildCount;
    }

    public void setPossibleChildCount(int possibleChildCount) {
        this.possibleChildCount = possibleChildCount;
    }

    /**
     * Converts the stored numeric id with ListItemType.get, so the type predicates above all
     * depend on listItemTypeId.
     */
    public ListItemType getItemType() {
        return ListItemType.get(listItemTypeId);
    }

    /**
     * type must be non-null because its id is read.
     */
    public void setItemType(ListItemType type) {
        this.listItemTypeId = type.getId();
    }

    public int getListItemTypeId() {
        return listItemTypeId;
    }

    public void setListItemTypeId(int listItemTypeId) {
        this.listItemTypeId = listItemTypeId;
    }

    public int getContentSourceId() {
        return contentSourceId;
    }

    public void setContentSourceId(int contentSourceId) {
        this.contentSourceId = contentSourceId;
    }

    public int getAncestorViewId() {
        return ancestorViewId;
    }

    public void setAncestorViewId(int ancestorViewId) {
        this.ancestorViewId = ancestorViewId;
    }

    public int getParentViewId() {
        return parentViewId;
    }

    public void setParentViewId(int parentViewId) {
        this.parentViewId = parentViewId;
    }

    public int getCurrentViewId() {
        return currentViewId;
    }

    public void setCurrentViewId(int currentViewId) {
        this.currentViewId = currentViewId;
    }

    public int getChildViewId() {
        return childViewId;
    }

    public void setChildViewId(int childViewId) {
        this.childViewId = childViewId;
    }

    public Language getLanguage() {
        return language;
    }

    public void setLanguage(Language language) {
        this.language = language;
    }

    public int getPosition() {
        return this.position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * Uses SortCriterionOverride.NONE, so the DAO's default ordering applies.
     */
    public List<ServerSideChapter> getChildChapters(long from, long amount)
            throws SQLException {
        return getChildChapters(from, amount, SortCriterionOverride.NONE);
    }

    public List<ServerSideChapter> getChildChapters(long from, long amount, SortCriterionOverride overrideSorting)
            throws SQLException {

        ServerSideChapterDao dao = DBHelperFactory.getHelper(getGuideId(),
                DatabaseType.GUIDES).getServerSideChapterDao();

        // The DAO takes amount before from, which is the reverse of this method's parameter order.
        return dao.getChildChapters(this, amount, from, overrideSorting);
    }

    public List<ServerSideChapter> getChildChapters() throws SQLException {
        // Passes 0 for both from and amount. How the DAO treats an amount of 0 decides whether
        // this returns every child; hasChildren depends on it when the count is 1.
        return getChildChapters(0, 0);
    }

    /**
     * Returns false when the query fails, so a database error looks the same as having no child
     * POIs.
     */
    public boolean hasChildPois() {
        try {
            return DBHelperFactory
                    .getHelper(getGuideId(), DatabaseType.GUIDES)
                    .getServerSideChapterDao().hasChildPois(this);
        } catch (SQLException e) {
            TwLog.e(getClass(), "Could not load child chapters!", e);
            return false;
        }
    }

    /**
     * Unlike parentChapter, this returns one parent row as chosen by the DAO's
     * getFirstParentChapter.
     */
    public ServerSideChapter getParentChapter() throws SQLException {
            return DBHelperFactory
                    .getHelper(getGuideId(), DatabaseType.GUIDES)
                    .getServerSideChapterDao().getFirstParentChapter(this);
    }

    public boolean isGuidedToursChapter() {
        return getLocationId() == CORE_CHAPTER_GUIDED_TOURS;
    }

    /**
     * Resolves a visual identity from the location id, icon id and guide id and compares that
     * identity's chapter id. A row can therefore count as accommodations without its location id
     * being CORE_CHAPTER_ACCOMMODATIONS.
     */
    public boolean isAccommodationsChapter() {
        return SscVisualIdentityManager.getInstance().getIdentity(getLocationId(), getIconId(), getGuideId()).getChapterId() == CORE_CHAPTER_ACCOMMODATIONS;
    }

    /**
     * Compares currentViewId, the view that contains this row.
     */
    public boolean isInGuidedToursChapter() {
        return getCurrentViewId() == CORE_CHAPTER_GUIDED_TOURS;
    }

    public boolean isBetaChapter() {
        return BETA_CHAPTER_IDS.contains(getLocationId());
    }

    /**
     * Beyond the Location fields, only the item type id, content source id, child view id and
     * language take part. Title, position and the parent, current and ancestor view ids are
     * ignored, so rows that differ only in those fields are equal.
     */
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

        ServerSideChapter that = (ServerSideChapter) o;

        if (listItemTypeId != that.listItemTypeId) {
            return false;
        }
        if (contentSourceId != that.contentSourceId) {
            return false;
        }
        if (childViewId != that.childViewId) {
            return false;
        }
        // Language values are compared by reference.
        return language == that.language;
    }

    /**
     * Mixes the same four fields as equals on top of the Location hash, keeping equal objects'
     * hashes equal.
     */
    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + listItemTypeId;
        result = 31 * result + contentSourceId;
        result = 31 * result + childViewId;
        result = 31 * result + (language != null ? language.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "ServerSideChapter{"
                + "title='" + title + '\''
                + ", language=" + language
                + ", position=" + position
                + ", ancestorViewId=" + ancestorViewId
                + ", parentViewId=" + parentViewId
                + ", currentViewId=" + currentViewId
                + ", childViewId=" + childViewId
                + ", contentSourceId=" + contentSourceId
                + ", listItemTypeId=" + listItemTypeId
                + ", possibleChildCount=" + possibleChildCount
                + ", categorySubName='" + categorySubName + '\'' + '}' + " " + super.toString();
    }

    public String getCategorySubName() {
        return categorySubName;
    }

    public void setCategorySubName(String v) {
        this.categorySubName = v;
    }

    /**
     * Returns "" when the fact is missing, when its value is null, or when the query fails, so
     * callers never get null from this method.
     */
    public String getExternalImageUrl() {
        try {
            Fact f = DBHelperFactory
                    .getHelper(getGuideId(), DatabaseType.GUIDES)
                    .getFactDao()
                    .findFact(this, language, FactType.EXT_IMAGE_URL);
            return (f != null) ? StringUtils.emptyIfNull(f.getValue()) : "";
        } catch (SQLException e) {
            TwLog.e(getClass(), "Could not load external image URL!", e);
            return "";
        }

    }

    /**
     * Looks up the fact by location id, guide id, language and the type's numeric id, without
     * loading it.
     */
    public boolean hasFact(FactType type) {
        try {
            return DBHelperFactory
                    .getHelper(getGuideId(), DatabaseType.GUIDES)
                    .getFactDao().factExists(getLocationId(), getGuideId(), getLanguage(), type.id);
        } catch (SQLException e) {
            TwLog.e(getClass(), "Could not determine whether fact exists for location: " + getTitle(), e);
            return false;
        }
    }

    /**
     * Returns "" when no fact exists or the query fails; the stack trace is printed rather than
     * logged through TwLog.
     */
    public String getFactValue(FactType type) {
        Fact fact;
        try {
            fact = DBHelperFactory.getHelper(getGuideId(), DatabaseType.GUIDES).getFactDao()
                    .findFact(this, getLanguage(), type);

            if (fact != null) {
                return fact.getValue();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return "";
    }

    public int getIconId() {
        return mIconId;
    }

    public String getCommonName() {
        return mCommonName;
    }

    /**
     * Returns this same object, which SscTourContainer's discount lookup uses as the location.
     */
    public Location getLocation() {
        return this;
    }
}
