/*
 * Maps rows of the ViewGuideLocation table onto a Location subclass that adds a display name, a
 * category sub-name and a language. One constructor copies a ServerSideChapter's ids, category,
 * coordinates, elevation, partner level and preview flag into the inherited and own fields. The
 * other builds a minimal entry from a title, ids, a language and coordinates. Equality and hashing
 * come unchanged from Location, so two entries that differ only in name, sub-name or language
 * compare equal.
 */
package com.garsavex.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.garsavex.database.dao.GuideLocationDao;

@DatabaseTable(daoClass = GuideLocationDao.class, tableName = "ViewGuideLocation")
public class GuideLocation extends Location {

	private static final long serialVersionUID = 3518728377688343911L;

	public static final String COLUMN_LANGUAGE = "language";
    public static final String COLUMN_VOTES = "votes";
    public static final String COLUMN_HAS_IMAGE = "hasImage";
    public static final String COLUMN_LATITUDE = "latitude";
    public static final String COLUMN_LONGITUDE = "longitude";

	@DatabaseField
	private String name;

	@DatabaseField
	private String categorySubName;

	/**
	 * Joins the uniqueCombo fields inherited from Location, so the same location, guide, trip and
	 * parent can have one row per language.
	 */
	@DatabaseField(uniqueCombo = true)
	private Language language;

	public GuideLocation() {
	}

	/**
	 * Name and category sub-name come from the chapter's title and sub-name; everything else goes
	 * through the inherited setters.
	 */
	public GuideLocation(ServerSideChapter poi) {
		setGuideId(poi.getGuideId());
        setTripId(poi.getTripId());
        this.name = poi.getTitle();
        this.categorySubName = poi.getCategorySubName();
        this.language = poi.getLanguage();
        this.setLocationId(poi.getLocationId());
        this.setCategoryId(poi.getCategoryId());
        this.setCategorySubId(poi.getCategorySubId());
        this.setElevation(poi.getElevation());
        this.setLatitude(poi.getLatitude());
        this.setLongitude(poi.getLongitude());
        this.setLtpLevel(poi.getLtpLevel());
        this.setIsPreviewRestrictable(poi.getIsPreviewRestrictable());
	}

    /**
     * Trip id, parent id and both category ids keep their default 0 here, and elevation is set to
     * 0 explicitly.
     */
    public GuideLocation(String title, int locationId, int guideId, Language language, double latitude, double longitude) {
		this.setGuideId(guideId);
        this.setLocationId(locationId);
        this.setLanguage(language);
		this.name = title;
		this.setLatitude(latitude);
		this.setLongitude(longitude);
        this.setElevation(0);
	}

	public String getName() {
		return name;
	}

    public String getCategorySubName() {
        return categorySubName;
    }

	public void setName(String name) {
		this.name = name;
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

    @Override
    public String toString() {
        return "GuideLocation{" +
                "name='" + name + '\'' +
                ", categorySubName='" + categorySubName + '\'' +
                ", language=" + language +
                "} " + super.toString();
    }
}
