/*
 * Represents one stored location row, identified within a guide by location, trip, guide and
 * parent ids, together with category ids, popularity counts, coordinates and media details.
 * Lookups of texts, chapters, facts, reviews, hierarchy and media open the per-guide database
 * through DBHelperFactory.getHelper with this object's guideId, and most filter by its location,
 * guide and trip ids, so those must be set before any query. Type checks such as isCity or
 * isDestination convert the stored category ids into label enums. Two values are derived lazily
 * and then cached: an Android Location built from the coordinates and a path list parsed from the
 * stored path string.
 */
package com.garsavex.models;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseType;
import com.garsavex.database.dao.LocationDao;
import com.garsavex.helpers.LocationPath;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.List;

@DatabaseTable(daoClass = LocationDao.class, tableName = "Location")
public class Location implements Serializable {

	private static final long serialVersionUID = 8535719477789251527L;

    public static final String COLUMN_LOCATION_ID = "locationId";
    public static final String COLUMN_GUIDE_ID = "guideId";
    public static final String COLUMN_TRIP_ID = "tripId";
    public static final String COLUMN_PATHS_STRING = "path";
    public static final String COLUMN_CATEGORY_ID = "categoryId";
    public static final String COLUMN_CATEGORY_SUB_ID = "categorySubId";
    public static final String COLUMN_VOTES = "votes";
    public static final String COLUMN_SCORE = "score";
    public static final String COLUMN_ADDED_TO_TRIP_COUNT = "added_to_trip_count";
    public static final String COLUMN_HAS_IMAGE = "hasImage";

    /**
     * isPoi treats ids strictly between 0 and this value as POIs: 42 qualifies, while 0 and
     * 1000000000 do not.
     */
    public static final int POI_OFFSET = 1000000000;

	public static final String MEDIA_SOURCE_TYPE_IMAGE = "image";

    /**
     * The four uniqueCombo fields together form one unique key; no single id is unique by itself.
     */
    @DatabaseField(uniqueCombo = true)
    private int locationId;

    @DatabaseField(uniqueCombo = true)
    private int tripId;

    @DatabaseField(uniqueCombo = true)
    private int guideId;

    @DatabaseField(uniqueCombo = true)
    private int parentId;

    @DatabaseField
    private int categoryId;

    @DatabaseField
    private int votes;

    @DatabaseField(columnName = COLUMN_ADDED_TO_TRIP_COUNT)
    private int addedToTripCount;

    @DatabaseField(dataType = DataType.BOOLEAN)
    private boolean hasImage;

    @DatabaseField
    private double latitude;

    @DatabaseField
    private double longitude;

    @DatabaseField
    private int elevation;

    @DatabaseField
    private String mediaSourceType;

    @DatabaseField
    private String mediaSourceAuthor;
    
    @DatabaseField
    private int ltpLevel;

	@DatabaseField
    private int categorySubId;

    /**
     * Stored as an int; isPreviewRestrictable() reports true only for exactly 1, so 2 or -1 read
     * as false.
     */
    @DatabaseField
    private int isPreviewRestrictable;

    /**
     * Not a database field and skipped by Java serialization; after deserialization it is null and
     * getAndroidLocation rebuilds it.
     */
    private transient android.location.Location mAndroidLocation;

    /**
     * Raw text form of the paths, parsed on first use by getPaths.
     */
    @DatabaseField(columnName = COLUMN_PATHS_STRING)
    private String pathsString;

    @DatabaseField
    private int score;

    /**
     * Not annotated, so the ORM does not persist it; it only caches the parse of pathsString.
     */
    private List<LocationPath> mPaths;

    public Location() {
    }

    /**
     * A null original leaves every field at its default. The copy takes ids, category data,
     * counts, coordinates, media data, partner level and the preview flag, but not the score, the
     * path string or either cache, which stay at their defaults.
     */
    public Location(Location original) {
        if (original == null) return;

        this.locationId = original.getLocationId();
        this.tripId = original.getTripId();
        this.guideId = original.getGuideId();
        this.parentId = original.getParentId();
        this.categoryId = original.getCategoryId();
        this.votes = original.getVotes();
        this.addedToTripCount = original.getAddedToTripCount();
        this.hasImage = original.getHasImage();
        this.latitude = original.getLatitude();
        this.longitude = original.getLongitude();
        this.elevation = original.getElevation();
        this.mediaSourceType = original.getMediaSourceType();
        this.mediaSourceAuthor = original.getMediaSourceAuthor();
        this.ltpLevel = original.getLtpLevel();
        this.categorySubId = original.getCategorySubId();
        this.isPreviewRestrictable = original.getIsPreviewRestrictable();
    }

    /**
     * The trailing and() leaves the clause open so addForeignRelationsToQuery can append its three
     * conditions; queryForFirst returns the first match or null.
     */
    public Texts getTexts(Language language) throws SQLException {
		Where<Texts, Void> qb = DBHelperFactory.getHelper(guideId, DatabaseType.GUIDES).getTextsDao()
				.queryBuilder().where().eq("language", language).and();
		addForeignRelationsToQuery(qb);
		return qb.queryForFirst();
	}

    public List<Fact> getFacts(Language language) throws SQLException {
		return DBHelperFactory.getHelper(guideId, DatabaseType.GUIDES).getFactDao().getFactsOrdered(this, language);
	}

    /**
     * Matches the chapter's typeId column against index, so the argument is a chapter type, not a
     * list position.
     */
    public Chapter getChapter(Language language, int index) throws SQLException {
        return chaptersForLanguageQuery(language).and().eq("typeId", index).queryForFirst();
    }

    /**
     * Appends location, guide and trip equality joined with and; callers must pass a where clause
     * that is either fresh or ends in an open and().
     */
    private void addForeignRelationsToQuery(Where<?, ?> queryBuilder) throws SQLException {
		queryBuilder.eq("locationId", getLocationId()).and().eq("guideId", getGuideId()).and().eq("tripId", getTripId());
	}

	private Where<Chapter, Void> chaptersForLanguageQuery(Language language) throws SQLException {
		Where<Chapter, Void> qb = DBHelperFactory.getHelper(guideId, DatabaseType.GUIDES).getChapterDao()
				.queryBuilder().where().eq("language", language).and();
        addForeignRelationsToQuery(qb);
        return qb;
	}

    public List<Review> getReviews() throws SQLException {
        Where<Review, Void> query = DBHelperFactory.getHelper(guideId, DatabaseType.GUIDES).getReviewDao()
                .queryBuilder().orderBy("creationTime", false).where();
        addForeignRelationsToQuery(query);
        return query.query();
    }

	/**
	 * Delegates to the flat hierarchy DAO of this guide's database, which receives this location
	 * and the language.
	 */
	public FlatLocationHierarchy getFlatHierarchy(Language language) throws SQLException {
        return DBHelperFactory.getHelper(guideId, DatabaseType.GUIDES).getFlatLocationHierarchyDao()
                .getLocationHierarchyForLanguage(this, language);
    }

    /**
     * Decided by the id range alone, not by category; see POI_OFFSET.
     */
    public boolean isPoi() {
        return isPoi(locationId);
    }

    public boolean isAccommodation() {
        return getLocationTypeGroupLabel() == LocationTypeGroupLabel.ACCOMMODATIONS;
    }

    public boolean isGuidedTour() {
        return getLocationTypeLabel() == LocationTypeLabel.GUIDED_TOUR;
    }

    public boolean isDestination() {
        return getLocationTypeGroupLabel() == LocationTypeGroupLabel.DESTINATIONS;
    }

    /**
	 * Gets the the id of this location.
	 * 
	 */
	public int getLocationId() {
		return locationId;
	}

	/**
	 * Sets the the id of this location.
	 * 
	 */
	public void setLocationId(int locationId) {
		this.locationId = locationId;
	}

	/**
	 * Gets the the id of the parent location.
	 * 
	 */
	public int getParentId() {
		return parentId;
	}

	/**
	 * Sets the the id of the parent location.
	 * 
	 */
	public void setParentId(int parentId) {
		this.parentId = parentId;
	}

	/**
	 * Gets the the number of users that voted for this location.
	 * 
	 */
	public int getVotes() {
		return votes;
	}

	/**
	 * Sets the the number of users that voted for this location.
	 * 
	 */
	public void setVotes(int votes) {
		this.votes = votes;
	}

	/**
	 * Gets the the number of users that added the location to any trip.
	 * 
	 */
	public int getAddedToTripCount() {
		return addedToTripCount;
	}

	/**
	 * Sets the the number of users that added the location to any trip.
	 * 
	 */
	public void setAddedToTripCount(int addedToTripCount) {
		this.addedToTripCount = addedToTripCount;
	}

	/**
	 * Gets the id of the category of this location.
	 * 
	 */
	public int getCategoryId() {
		return categoryId;
	}

	/**
	 * Sets the id of the category of this location.
	 * 
	 */
	public void setCategoryId(int categoryId) {
		this.categoryId = categoryId;
	}
    
	/**
	 * Gets whether this location has an image.
	 * 
	 */
	public boolean getHasImage() {
		return hasImage;
	}

	/**
	 * Sets whether this location has an image.
	 * 
	 */
	public void setHasImage(boolean hasImage) {
		this.hasImage = hasImage;
	}

	/**
	 * Gets the latitude of this location.
	 * 
	 */
	public double getLatitude() {
		return latitude;
	}

	/**
	 * Sets the latitude of this location.
	 * 
	 */
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	/**
	 * Gets the longitude of this location.
	 * 
	 */
	public double getLongitude() {
		return longitude;
	}

	/**
	 * Sets the longitude of this location.
	 * 
	 */
	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	/**
	 * Gets the elevation of the location.
	 * 
	 */
	public int getElevation() {
		return elevation;
	}

	/**
	 * Sets the elevation of the location.
	 * 
	 */
	public void setElevation(int elevation) {
		this.elevation = elevation;
	}

    /**
     * A point lying exactly at 0.0, 0.0 reads as having no position; latitude 0 with longitude
     * 12.5 still counts.
     */
    public boolean hasPosition() {
        return longitude != 0.0 || latitude != 0.0;
    }

	/**
	 * Gets the media source type of this location.
	 *
	 */
	public String getMediaSourceType() {
		return mediaSourceType;
	}

	/**
	 * Gets the media source author of this location.
	 *
	 */
	public String getMediaSourceAuthor() {
		return mediaSourceAuthor;
	}

	/**
	 * Sets the media source type of this location.
	 *
	 */
	public void setMediaSourceType(String mediaSourceType) {
		this.mediaSourceType = mediaSourceType;
	}

	/**
	 * Sets the media source author of this location.
	 *
	 */
	public void setMediaSourceAuthor(String mediaSourceAuthor) {
		this.mediaSourceAuthor = mediaSourceAuthor;
	}

	/**
	 * Gets the partner level of this location.
	 *
	 */
	public int getLtpLevel() {
		return this.ltpLevel;
	}

    /**
     * Only a strictly positive partner level counts, so 0 and negative levels give false.
     */
    public boolean isPremiumPartner() {
        return this.ltpLevel > 0;
    }

	/**
	 * Sets the partner level of this location.
	 *
	 */
	public void setLtpLevel(int ltpLevel) {
		this.ltpLevel = ltpLevel;
	}

	/**
	 * Gets the type sub id for location.
	 *
	 */
	public int getCategorySubId() {
		return categorySubId;
	}

	/**
	 * Sets the type sub id for location.
	 *
	 */
	public void setCategorySubId(int categorySubId) {
		this.categorySubId = categorySubId;
	}

    /**
     * Only locationId and guideId decide equality, so rows differing in trip, parent or any other
     * field are equal. getClass keeps a GuideLocation from ever equaling a plain Location with the
     * same ids.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final Location location = (Location) o;

        return locationId == location.locationId && guideId == location.guideId;
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals; locationId 5 and guideId 3 give 5 * 31 + 3 = 158.
        int result = locationId;
        return result * 31 + guideId;
    }

    @Override
    public String toString() {
        return "Location{" +
                "locationId=" + locationId +
                ", guideId=" + guideId +
                ", categoryId=" + categoryId +
                ", categorySubId=" + categorySubId +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                ", score=" + score +
                ", isPreviewRestrictable=" + isPreviewRestrictable +
                ", votes=" + votes +
                ", addedToTripCount=" + addedToTripCount +
                '}';
    }

    /**
     * Both media lookups run against the media DAO of this guide's database and take this location
     * as the key.
     */
    public boolean hasImageMedia() throws SQLException {
        return DBHelperFactory.getHelper(guideId, DatabaseType.GUIDES).getLocationMediaDao().hasImageMedia(this);
    }

    public List<LocationMedia> getLocationImagesGrouped() throws SQLException {
        return DBHelperFactory.getHelper(guideId, DatabaseType.GUIDES).getLocationMediaDao().getImageMedia(this);
    }

    /**
     * The sub-category id picks the type label, while getLocationTypeGroupLabel below uses the
     * top-level category id.
     */
    public LocationTypeLabel getLocationTypeLabel() {
        return LocationTypeLabel.fromId(categorySubId);
    }
    
    public LocationTypeGroupLabel getLocationTypeGroupLabel() {
        return LocationTypeGroupLabel.fromId(categoryId);
    }

    public boolean isCity() {
        return getLocationTypeLabel() == LocationTypeLabel.CITY;
    }

    public boolean isCountry() {
        return getLocationTypeLabel() == LocationTypeLabel.COUNTRY;
    }

    public static boolean isPoi(int locationId) {
        return 0 < locationId && locationId < POI_OFFSET;
    }

    /**
     * A region here is any id in the POI range whose type label is neither city nor country; an id
     * of 0 is never a region whatever its category.
     */
    public boolean isRegion() {
        return isPoi() && !isCity() && !isCountry();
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
	
	public boolean isPreviewRestrictable() {
		return isPreviewRestrictable == 1;
	}
	
	public int getIsPreviewRestrictable() {
		return isPreviewRestrictable;
	}
	
	public void setIsPreviewRestrictable(int isPreviewRestrictable) {
		this.isPreviewRestrictable = isPreviewRestrictable;
	}

	public int getScore() {
		return score;
	}

	public void setScore(final int score) {
		this.score = score;
	}

    /**
     * Built once, on the first call, from the coordinates at that moment; later setLatitude or
     * setLongitude calls do not change the cached object.
     */
    public android.location.Location getAndroidLocation() {
        if (mAndroidLocation == null) {
            // "garsavex" is the provider name of the Android Location object.
            mAndroidLocation = new android.location.Location("garsavex");
            mAndroidLocation.setLatitude(latitude);
            mAndroidLocation.setLongitude(longitude);
        }
        return mAndroidLocation;
    }

    /**
     * Same test as hasPosition, so a point at exactly 0.0, 0.0 counts as invalid.
     */
    public boolean hasValidCoordinates() {
        return latitude != 0.0d || longitude != 0.0d;
    }

    /**
     * Parsed once and cached; the same list instance is returned on every later call.
     */
    public List<LocationPath> getPaths() {
        if (mPaths == null) {
            mPaths = LocationPath.ofMultiple(pathsString);
        }
        return mPaths;
    }
}
