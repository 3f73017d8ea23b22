/*
 * Parses the XML guide-info reply into cover-image data, sun times, time zone, phrasebook URL, top
 * locations and up to two product descriptions, which the getters expose after parsing. The SAX
 * handler fills the fields as elements open. A product_description element opens a fresh item
 * list, and the description_item elements inside it add to that list. The closing
 * product_description tag turns the list into a ProductDescription and files it as the free or
 * value description. Parsing also has a side effect: a non-empty time zone is saved to user
 * preferences for this guide.
 */
package com.garsavex.network.api;

import android.text.TextUtils;

import com.garsavex.helpers.CollectionUtils;
import com.garsavex.helpers.Mapper;
import com.garsavex.helpers.StringUtils;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.models.ListItemType;
import com.garsavex.models.ProductDescription;
import com.garsavex.models.ProductDescriptionItem;
import com.garsavex.models.ProductDescriptionItemIcon;
import com.garsavex.models.ProductDescriptionType;
import com.garsavex.models.Publisher;
import com.garsavex.models.ServerSideChapter;
import com.garsavex.network.TwHttpResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.xml.sax.Attributes;

@SuppressWarnings("unused")
public class GuideInfoResponse extends XmlResponse {
	private static final String ELEMENT_DESCRIPTION_ITEM = "description_item";
	private static final String ELEMENT_PRODUCT_DESCRIPTION = "product_description";
	private static final String ELEMENT_LOCATION = "location";
	private static final String ATTR_LOCATION_ID = "location_id";
	private static final String ATTR_LOCATION_NAME = "location_name";
	private static final String ATTR_LOCATION_TYPE = "location_type";
	private static final String ATTR_TIMEZONE_ID = "timezone_id";
	private static final String ATTR_COVER_MEDIA_ID = "cover_media_id";
	private static final String ATTR_COVER_MEDIA_AUTHOR = "cover_media_author";
	private static final String ATTR_SUNRISE = "sunrise";
	private static final String ATTR_SUNSET = "sunset";
	private static final String ATTR_PHRASEBOOK_URL = "phrasebook_url";
	private static final String ATTR_TYPE = "type";
	private static final String ATTR_INTRO = "intro";
	private static final String ATTR_ICON = "icon";
	private static final String ATTR_PUBLISHER_IDS = "publisher_ids";
	private static final String ATTR_TEXT = "text";

	private int mCoverMediaId;
	private String mCoverMediaAuthor;
	private String mSunrise;
	private String mSunset;
	private String mTimeZoneId;
	private int mGuideId;
	/**
	 * Starts as an empty string, so it stays empty rather than null when no product_description
	 * element sets it.
	 */
	private String productDescriptionIntro = "";
	private String phrasebookUrl = "";

	/**
	 * Stays NONE until a product_description element opens.
	 */
	private ProductDescriptionType productDescriptionType = ProductDescriptionType.NONE;
	private List<ProductDescriptionItem> productDescriptionItems = new ArrayList<>();
	/**
	 * Stays null unless a product_description of type FREE is closed. valueDescription works the
	 * same way for type VALUE.
	 */
	private ProductDescription freeDescription;
	private ProductDescription valueDescription;

	private List<ServerSideChapter> mTopLocations = new ArrayList<>();

	protected GuideInfoResponse(@NotNull final GuideInfoRequest request,
								@Nullable final TwHttpResponse response,
								@Nullable final Exception error) {
		super(request, response, error);
		// The guide id is captured here so that the time-zone preference and every parsed location
		// chapter can be stamped with it during parsing.
		mGuideId = request.getGuideId();
	}

	@NotNull
	@Override
	public SAXContentHandler newContentHandler() {
		return new SAXContentHandler() {

			@Override
			protected void doStartElement(final String uri, @NotNull final String localName,
										  final String qName,
										  final Attributes attributes) {
				switch (localName) {
					case "response":
						// A missing or unparsable cover_media_id gives the fallback 0. The other
						// root attributes are kept exactly as given, which may be null.
						mCoverMediaId = parseInt(attributes.getValue(ATTR_COVER_MEDIA_ID), 0);
						mCoverMediaAuthor = attributes.getValue(ATTR_COVER_MEDIA_AUTHOR);
						mSunrise = attributes.getValue(ATTR_SUNRISE);
						mSunset = attributes.getValue(ATTR_SUNSET);
						mTimeZoneId = attributes.getValue(ATTR_TIMEZONE_ID);
						phrasebookUrl = parseString(ATTR_PHRASEBOOK_URL, attributes);

						// Only a non-empty time zone is written, so a reply without one leaves any
						// time zone saved earlier for this guide unchanged.
						if (!TextUtils.isEmpty(mTimeZoneId)) {
							UserSharedPreferences
								.get()
								.setGuideTimeZoneId(mGuideId, mTimeZoneId);
						}
						break;
					// Each location element adds one chapter, in document order. The chapter has
					// trip id 0, this response's language and the LocationListItem type.
					case ELEMENT_LOCATION:
						final ServerSideChapter topLocation = new ServerSideChapter();
						topLocation.setGuideId(mGuideId);
						topLocation.setTripId(0);
						topLocation.setLanguage(getLanguage());
						topLocation.setLocationId(parseInt(attributes.getValue(ATTR_LOCATION_ID), 0));
						topLocation.setTitle(attributes.getValue(ATTR_LOCATION_NAME));
						topLocation.setCategorySubName(attributes.getValue(ATTR_LOCATION_TYPE));
						topLocation.setItemType(ListItemType.LocationListItem);

						mTopLocations.add(topLocation);

						break;
					case ELEMENT_PRODUCT_DESCRIPTION:
						// A new list is made for each description instead of clearing the old one,
						// because the previous ProductDescription still holds the earlier list.
						productDescriptionItems = new ArrayList<>();
						productDescriptionType = ProductDescriptionType.from(
							parseString(ATTR_TYPE, attributes));
						productDescriptionIntro = parseString(ATTR_INTRO, attributes);

						break;
					case ELEMENT_DESCRIPTION_ITEM:

						// The item joins whichever list the most recent product_description
						// opened. publisher_ids is split on commas and each id is parsed with
						// fallback -1. For example, "12,x" passes 12 and -1 to
						// Publisher.fromPublisherId.
						productDescriptionItems.add(
							new ProductDescriptionItem(
								ProductDescriptionItemIcon.from(
									parseString(ATTR_ICON, attributes)
								),
								CollectionUtils.mapNotNull(
									Arrays.asList(StringUtils
										.split(parseString(ATTR_PUBLISHER_IDS, attributes), ',')),
									new Mapper<String, Publisher>() {
										@Override
										public Publisher apply(String publisherId) {

											Publisher publisher = Publisher.fromPublisherId(
												parseInt(publisherId, -1)
											);

											// A NONE result is returned as null instead, so
											// unknown ids are not passed on as publishers.
											if (publisher != Publisher.NONE)
												return publisher;

											return null;
										}
									}
								),
								parseString(ATTR_TEXT, attributes)
							)
						);
				}
			}

			@Override
			public void endElement(final String uri, @NotNull final String localName, final String qName) {
				// The base handling runs before the description is built.
				super.endElement(uri, localName, qName);
				switch (localName) {
					case ELEMENT_PRODUCT_DESCRIPTION:
						ProductDescription description = new ProductDescription(
							productDescriptionIntro,
							productDescriptionType, productDescriptionItems);

						// Only FREE and VALUE descriptions are kept, and any other type is
						// dropped. A second description of the same type replaces the first.
						if (description.type == ProductDescriptionType.FREE)
							freeDescription = description;
						else if (description.type == ProductDescriptionType.VALUE)
							valueDescription = description;
						break;
				}
			}
		};
	}

	public int getCoverMediaId() {
		return mCoverMediaId;
	}

	public String getCoverMediaAuthor() {
		return mCoverMediaAuthor;
	}

	public String getSunrise() {
		return mSunrise;
	}

	public String getSunset() {
		return mSunset;
	}

	public String getTimeZoneId() {
		return mTimeZoneId;
	}

	public int getGuideId() {
		return mGuideId;
	}

	/**
	 * Returns the list the parser filled, not a copy.
	 */
	public List<ServerSideChapter> getTopLocations() {
		return mTopLocations;
	}

	public ProductDescription getFreeDescription() {
		return freeDescription;
	}

	public ProductDescription getValueDescription() {
		return valueDescription;
	}

	public String getPhrasebookUrl() {
		return phrasebookUrl;
	}
}
