/*
 * Parses the XML reply to the listed-guides request into TransientGuide objects. The SAX handler
 * from newContentHandler reacts only to start tags of "list" elements. It reads each element's
 * attributes into a guide plus a Texts record and appends the guide to the mGuides list that
 * getGuides returns. The constructor captures the language and application context because the
 * handler needs both for every element.
 */
package com.garsavex.network.api;

import android.content.Context;
import android.content.res.Resources;

import com.garsavex.R;
import com.garsavex.database.GuideProductType;
import com.garsavex.models.Language;
import com.garsavex.models.Texts;
import com.garsavex.models.TransientGuide;
import com.garsavex.network.TwHttpResponse;
import com.garsavex.singleguideapp.SingleGuideAppUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.xml.sax.Attributes;

public class GetListedGuidesResponse extends XmlResponse {

	private static final String ELEMENT_LOCATION = "list";
	private static final String LOCATION_ATTR_ID = "id";
	private static final String LOCATION_ATTR_NAME = "name";
	private static final String LOCATION_ATTR_VOTES = "votes";
	private static final String LOCATION_ATTR_ADDED_TO_TRIP_COUNT = "added_to_trip_count";
	private static final String LOCATION_ATTR_LONGITUDE = "longitude";
	private static final String LOCATION_ATTR_LATITUDE = "latitude";
	private static final String LOCATION_ATTR_TYPE_ID = "type_id";
	private static final String LOCATION_ATTR_TYPE_NAME = "type_name";
	private static final String LOCATION_ATTR_PARENTS_NAME = "parents_name";
	private static final String LOCATION_ATTR_KEYWORDS = "keywords";
	private static final String LOCATION_ATTR_TYPEGROUP_ID = "typegroup_id";
	private static final String LOCATION_ATTR_CPP_ID = "content_partner_product_id";
	private static final String LOCATION_ATTR_TRIP_ID = "trip_id";
	private static final String LOCATION_ATTR_MAIN_PUBLISHER_ID = "main_publisher_id";
	private static final String LOCATION_ATTR_COUNTRY_CODE = "country_code";
	private static final String LOCATION_ATTR_IAPP_ID = "iapp_id";
	private static final String LOCATION_ATTR_IAPP_ID_MINIAPP = "inapp_id_miniapp";
	private static final String LOCATION_ATTR_PRODUCT_TYPE_ID = "product_type_id";
	private static final String LOCATION_ATTR_MARKET_PRODUCT_CODE = "market_product_code";
	private static final String LOCATION_ATTR_MARKET_PRICE = "price";
	private static final String LOCATION_ATTR_LOCATIONS_NUMBER = "guide_location_count";
	private static final String LOCATION_ATTR_COMMUNICATED_LOCATIONS_NUMBER = "guide_location_count_communicated";
	private static final String LOCATION_ATTR_BOOKSHELF_IMAGE_URL = "bookshelf_icon_large";
	private static final String LOCATION_ATTR_DISCOUNT = "discount";
	private static final String LOCATION_ATTR_GUIDE_MAJOR_UPDATE_DATE = "guide_major_update_date";
    private static final String LOCATION_ATTR_COMMON_NAME = "common_name";

	/**
	 * Filled while parsing, and getGuides returns this same list, so callers see guides only after
	 * the handler has run.
	 */
	private final List<TransientGuide> mGuides = new ArrayList<>();
	private Language mLanguage;
    private Context mApplicationContext;

    GetListedGuidesResponse(Language language, ApiRequest request, TwHttpResponse httpResponse, Exception networkError) {
		super(request, httpResponse, networkError);
        // Taken from the request's context, or null when the request has none. The handler reads
        // resources through it.
        mApplicationContext = request.getContext() != null ? request.getContext().getApplicationContext() : null;
		mLanguage = language;
	}

	public List<TransientGuide> getGuides() {
		return mGuides;
	}
	
	@Override
	public SAXContentHandler newContentHandler() {
		return new SAXContentHandler() {

			@Override
			protected void doStartElement(String uri, String localName, String qName, Attributes attributes) {
				// Other elements are ignored, and each "list" start tag produces at most one
				// guide.
				if (ELEMENT_LOCATION.equals(localName)) {
					TransientGuide tmpLocation = new TransientGuide();
					tmpLocation.setLanguage(mLanguage);
					tmpLocation.setName(attributes.getValue(LOCATION_ATTR_NAME));
					// Each numeric attribute is read through parseInt or parseDouble with an
					// explicit fallback value passed alongside the raw string.
					tmpLocation.setVotes(parseInt(attributes.getValue(LOCATION_ATTR_VOTES), 0));
					tmpLocation.setAddedToTripCount(parseInt(attributes.getValue(LOCATION_ATTR_ADDED_TO_TRIP_COUNT), 0));
					tmpLocation.setLongitude(parseDouble(attributes.getValue(LOCATION_ATTR_LONGITUDE), 0));
					tmpLocation.setLatitude(parseDouble(attributes.getValue(LOCATION_ATTR_LATITUDE), 0));
					tmpLocation.setCategorySubId(parseInt(attributes.getValue(LOCATION_ATTR_TYPE_ID), 7));
					tmpLocation.setCategoryId(parseInt(attributes.getValue(LOCATION_ATTR_TYPEGROUP_ID), 2));

					// Held in a local because it is needed for the mini-app comparison and,
					// through the guide, for the Texts ids and the final filter.
					final int locationId = parseInt(attributes.getValue(LOCATION_ATTR_ID), 0);
					tmpLocation.setLocationId(locationId);

					final Context applicationContext = mApplicationContext;
					final Resources resources = applicationContext.getResources();
					boolean isMiniGarsaVexApp = resources.getBoolean(R.bool.is_garsavex_miniapp);
					// True only when the build is a mini-app and its configured single guide id
					// equals this entry's id. For example, a mini-app configured for guide 42
					// reads the mini-app in-app id for the entry with id 42 and the regular in-app
					// id for every other entry.
					final boolean isConfiguredMiniApp = isMiniGarsaVexApp && SingleGuideAppUtils.getSingleGuideId(applicationContext) == locationId;

					tmpLocation.setInAppProductId(isConfiguredMiniApp ? attributes.getValue(LOCATION_ATTR_IAPP_ID_MINIAPP) : attributes.getValue(LOCATION_ATTR_IAPP_ID));

					tmpLocation.setProductType(GuideProductType.valueOf(parseInt(attributes.getValue(LOCATION_ATTR_PRODUCT_TYPE_ID), 0)));
					tmpLocation.setTripId(parseInt(attributes.getValue(LOCATION_ATTR_TRIP_ID), 0));
					tmpLocation.setMarketProductCode(attributes.getValue(LOCATION_ATTR_MARKET_PRODUCT_CODE));
					tmpLocation.setFormattedPrice(attributes.getValue(LOCATION_ATTR_MARKET_PRICE));
					tmpLocation.setNumberOfLocations(parseInt(attributes.getValue(LOCATION_ATTR_LOCATIONS_NUMBER), 0));
					tmpLocation.setCommunicatedNumberOfLocations(parseInt(attributes.getValue(LOCATION_ATTR_COMMUNICATED_LOCATIONS_NUMBER), 0));
					tmpLocation.setBookShelfImageURL(attributes.getValue(LOCATION_ATTR_BOOKSHELF_IMAGE_URL));
					tmpLocation.setKeywords(attributes.getValue(LOCATION_ATTR_KEYWORDS));
					tmpLocation.setDiscountText(attributes.getValue(LOCATION_ATTR_DISCOUNT));
					tmpLocation.setContentPartnerProductId(parseInt(attributes.getValue(LOCATION_ATTR_CPP_ID), 0));
					// The Texts record repeats the guide's ids and name so the category sub-name
					// and parents' name travel with the guide. Both its location id and guide id
					// are set to the entry's id.
					final Texts texts = new Texts();
					texts.setLanguage(mLanguage);
					texts.setLocationId(tmpLocation.getLocationId());
					texts.setGuideId(tmpLocation.getLocationId());
					texts.setTripId(tmpLocation.getTripId());
					texts.setCategorySubName(attributes.getValue(LOCATION_ATTR_TYPE_NAME));
					texts.setName(tmpLocation.getName());
					texts.setParentsName(attributes.getValue(LOCATION_ATTR_PARENTS_NAME));
					tmpLocation.setTexts(texts);
					tmpLocation.setCountryCode(parseString(LOCATION_ATTR_COUNTRY_CODE, attributes));
					tmpLocation.setMainPublisherId(parseInt(attributes.getValue(LOCATION_ATTR_MAIN_PUBLISHER_ID), 0));
					tmpLocation.setLanguage(mLanguage);
					// The attribute is read as seconds and multiplied by 1000 because Date takes
					// milliseconds, so 1500000000 becomes 1500000000000 ms. A value of 0, which is
					// also the fallback passed, leaves the major update unset.
					long majorUpdateTimestamp = parseLong(attributes.getValue(LOCATION_ATTR_GUIDE_MAJOR_UPDATE_DATE), 0L);
					if (majorUpdateTimestamp != 0) {
						tmpLocation.setMajorUpdate(new Date(majorUpdateTimestamp * 1000L));
					}
					tmpLocation.setCommonName(attributes.getValue(LOCATION_ATTR_COMMON_NAME));

					// Entries without a name, or whose id is 0, are dropped and never reach
					// getGuides.
					if (tmpLocation.getName() != null && tmpLocation.getLocationId() != 0) {
						mGuides.add(tmpLocation);
					}
				}
			}
		};
	}
}
