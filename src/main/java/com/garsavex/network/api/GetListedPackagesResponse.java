/*
 * Parses the listed-packages XML reply into PackageDeal objects, keeping only deals whose type
 * this build supports. The SAX handler carries state in fields across callbacks. A "list" start
 * tag builds a candidate deal and stores it in mDeal only if it passes the filters.
 * "product_description" and "description_item" tags collect a ProductDescription. The matching end
 * tags attach that description to the current deal and append the deal to mDeals, which
 * getListedPackages returns.
 */
package com.garsavex.network.api;

import android.content.Context;
import android.text.TextUtils;

import com.garsavex.R;
import com.garsavex.helpers.CollectionUtils;
import com.garsavex.helpers.Mapper;
import com.garsavex.helpers.StringUtils;
import com.garsavex.models.Language;
import com.garsavex.models.MobilePurchaseType;
import com.garsavex.models.PackageDeal;
import com.garsavex.models.PackageType;
import com.garsavex.models.ProductDescription;
import com.garsavex.models.ProductDescriptionItem;
import com.garsavex.models.ProductDescriptionItemIcon;
import com.garsavex.models.ProductDescriptionType;
import com.garsavex.models.Publisher;
import com.garsavex.network.TwHttpResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.xml.sax.Attributes;

public class GetListedPackagesResponse extends XmlResponse {

    private static final String ELEMENT_PACKAGE_DEALS = "list";
    private static final String ELEMENT_PRODUCT_DESCRIPTION = "product_description";
    private static final String ELEMENT_DESCRIPTION_ITEM = "description_item";

    private static final String PACKAGE_DEAL_ATTR_COUPON_ID = "coupon_id";
    private static final String PACKAGE_DEAL_ATTR_DESCRIPTION = "product_description";
    private static final String PACKAGE_DEAL_ATTR_SUBTITLE = "product_subtitle";
    private static final String PACKAGE_DEAL_ATTR_TITLE = "product_title";
    private static final String PACKAGE_DEAL_ATTR_BUTTON_TITLE = "product_button_title";
    private static final String PACKAGE_DEAL_ATTR_DISCOUNT_TEXT = "discount";
    private static final String PACKAGE_DEAL_ATTR_IN_APP_ID = "iapp_id";
    private static final String PACKAGE_DEAL_ATTR_CPP_ID = "content_partner_product_id";
    private static final String PACKAGE_DEAL_ATTR_COMMON_NAME = "common_name";
    private static final String PACKAGE_DEAL_ATTR_USES_PER_CLIENT = "uses_per_client";
    private static final String PACKAGE_DEAL_ATTR_COVER_MEDIA_ID = "cover_media_id";
    private static final String PACKAGE_DEAL_ATTR_COVER_MEDIA_AUTHOR = "cover_media_author";
    private static final String PACKAGE_DEAL_ATTR_TYPE_ID = "type_id";
    private static final String PACKAGE_DEAL_ATTR_PRICE = "price";
    private static final String PACKAGE_DEAL_ATTR_CURRENCY = "currency";

    private static final String ATTR_TYPE = "type";
    private static final String ATTR_INTRO = "intro";
    private static final String ATTR_ICON = "icon";
    private static final String ATTR_TEXT = "text";
    private static final String ATTR_PUBLISHER_IDS = "publisher_ids";

    private final List<PackageDeal> mDeals = new ArrayList<>();
    private Language mLanguage;
    /**
     * Built from the supported type ids resource. A deal whose type is not in this set is never
     * added.
     */
    private Set<PackageType> mSupportedPackageTypes;
    private Context mContext;

    // special handling for XML parsing
    private PackageDeal mDeal;
    /**
     * Holds the last completed description. It outlives its deal and becomes the starting
     * description of the next "list" element.
     */
    private ProductDescription description;
    private String productDescriptionIntro = "";
    private ProductDescriptionType productDescriptionType = ProductDescriptionType.NONE;
    /**
     * Replaced at each product_description start, so items from one description never leak into
     * the next.
     */
    private List<ProductDescriptionItem> productDescriptionItems = new ArrayList<>();

    GetListedPackagesResponse(GetListedPackagesRequest request, TwHttpResponse httpResponse, Exception networkError) {
        super(request, httpResponse, networkError);
        mLanguage = request.getLanguage();
        mContext = request.getContext();
        mSupportedPackageTypes = new HashSet<>();
        // With no context the set stays empty, so contains fails for every type and no deal is
        // kept.
        int[] supportedPackageTypeIds = request.getContext() != null ? request.getContext().getResources().getIntArray(R.array.supported_package_type_ids) : new int[0];
        for (int packageTypeId : supportedPackageTypeIds) {
            mSupportedPackageTypes.add(PackageType.valueOf(packageTypeId));
        }
    }

    @Override
    public SAXContentHandler newContentHandler() {
        return new SAXContentHandler() {

            @Override
            protected void doStartElement(String uri, String localName, String qName, Attributes attributes) {
                switch (localName) {
                    case ELEMENT_PACKAGE_DEALS:
                        // Clearing mDeal first means a rejected deal leaves nothing for the later
                        // end tags to attach a description to or add.
                        mDeal = null;
                        PackageDeal packageDeal = new PackageDeal();

                        packageDeal.setCouponId(parseInt(attributes.getValue(PACKAGE_DEAL_ATTR_COUPON_ID), -1));
                        packageDeal.setDiscountText(attributes.getValue(PACKAGE_DEAL_ATTR_DISCOUNT_TEXT));
                        packageDeal.setProductButtonTitle(attributes.getValue(PACKAGE_DEAL_ATTR_BUTTON_TITLE));
                        packageDeal.setProductSubtitle(attributes.getValue(PACKAGE_DEAL_ATTR_SUBTITLE));
                        packageDeal.setProductTitle(attributes.getValue(PACKAGE_DEAL_ATTR_TITLE));
                        // Two-character backslash-n sequences in the attribute are turned into
                        // real line breaks.
                        packageDeal.setProductDescription(attributes.getValue(PACKAGE_DEAL_ATTR_DESCRIPTION).replace("\\n", "\n"));
                        packageDeal.setInAppId(attributes.getValue(PACKAGE_DEAL_ATTR_IN_APP_ID));
                        packageDeal.setContentPartnerProductId(parseInt(attributes.getValue(PACKAGE_DEAL_ATTR_CPP_ID), 0));
                        packageDeal.setLanguage(mLanguage);
                        packageDeal.setCommonName(attributes.getValue(PACKAGE_DEAL_ATTR_COMMON_NAME));
                        packageDeal.setUsesPerClient(parseInt(attributes.getValue(PACKAGE_DEAL_ATTR_USES_PER_CLIENT), 0));
                        packageDeal.setCoverMediaId(parseLong(attributes.getValue(PACKAGE_DEAL_ATTR_COVER_MEDIA_ID), 0));
                        packageDeal.setCoverMediaAuthor(attributes.getValue(PACKAGE_DEAL_ATTR_COVER_MEDIA_AUTHOR));
                        int typeId = parseInt(attributes.getValue(PACKAGE_DEAL_ATTR_TYPE_ID), -1);
                        // A type id of -1, which is also the fallback passed for this attribute,
                        // maps to STANDARD.
                        packageDeal.setType(typeId == -1 ? PackageType.STANDARD : PackageType.valueOf(typeId));
                        double price = parseDouble(attributes.getValue(PACKAGE_DEAL_ATTR_PRICE), 0);
                        String currencyCode = attributes.getValue(PACKAGE_DEAL_ATTR_CURRENCY);

                        // Price and currency are set together or not at all. For example, price
                        // 4.99 with an empty currency, or price 0 with "EUR", sets neither.
                        if (price != 0 && !TextUtils.isEmpty(currencyCode)) {
                            packageDeal.setPrice(price);
                            packageDeal.setCurrency(currencyCode);
                        }
                        // The deal starts with the description from the last completed
                        // product_description. If the deal is accepted, the end tag of its own
                        // description replaces it.
                        packageDeal.setDescription(description);

                        if (mSupportedPackageTypes.contains(packageDeal.getType())) {
                            // A supported type other than STANDARD is accepted outright. A
                            // STANDARD deal is accepted only when its coupon id and
                            // uses-per-client are both other than -1, and its coupon id equals
                            // either the decoy or the unlimited package coupon id from resources.
                            if (packageDeal.getType() != PackageType.STANDARD || (packageDeal.getCouponId() != -1 && packageDeal.getUsesPerClient() != -1
                                    && (packageDeal.getCouponId() == mContext.getResources().getInteger(R.integer.decoy_package_coupon_id)
                                    || packageDeal.getCouponId() == mContext.getResources().getInteger(R.integer.unlimited_package_coupon_id)))) {
                                // Gift packages get the gift purchase type, and every other
                                // accepted type is bought as a regular package.
                                packageDeal.setPurchaseType(packageDeal.getType() == PackageType.GIFT_PACKAGE ? MobilePurchaseType.GIFT_PACKAGE : MobilePurchaseType.PACKAGE);
                                mDeal = packageDeal;
                            }
                        }
                        break;
                    case ELEMENT_PRODUCT_DESCRIPTION:
                        productDescriptionItems = new ArrayList<>();
                        // Type and intro are held in fields until the end tag, where they are
                        // combined with the items collected in between.
                        productDescriptionType = ProductDescriptionType.from(parseString(ATTR_TYPE, attributes));
                        productDescriptionIntro = parseString(ATTR_INTRO, attributes);
                        break;
                    case ELEMENT_DESCRIPTION_ITEM:
                        final ProductDescriptionItemIcon icon = ProductDescriptionItemIcon.from(parseString(ATTR_ICON, attributes));
                        final String publisherIdsLine = parseString(ATTR_PUBLISHER_IDS, attributes);
                        // The comma-separated publisher ids are each parsed with -1 as the
                        // fallback and mapped to Publisher objects.
                        final String[] publisherIds = StringUtils.split(publisherIdsLine, ',');
                        final List<Publisher> publishers = CollectionUtils.map(Arrays.asList(publisherIds), new Mapper<String, Publisher>() {
                            @Override
                            public Publisher apply(String publisherId) {
                                return Publisher.fromPublisherId(parseInt(publisherId, -1));
                            }
                        });

                        productDescriptionItems.add(
                                new ProductDescriptionItem(icon, publishers, parseString(ATTR_TEXT, attributes))
                        );
                        break;
                }
            }

            @Override
            public void endElement(String uri, String localName, String qName) {
                // The base handling runs before the element-specific work below.
                super.endElement(uri, localName, qName);
                switch (localName) {
                    case ELEMENT_PRODUCT_DESCRIPTION:
                        // Built from the fields collected since the matching start tag. It is
                        // attached to a deal only when the current "list" element produced an
                        // accepted one.
                        description = new ProductDescription(productDescriptionIntro, productDescriptionType, productDescriptionItems);
                        if (mDeal != null) {
                            mDeal.setDescription(description);
                        }
                        break;
                    case ELEMENT_PACKAGE_DEALS:
                        // Only accepted deals reach mDeals. Each is added when its "list" element
                        // closes, so a description nested inside it is already attached.
                        if (mDeal != null) {
                            mDeals.add(mDeal);
                        }
                        break;
                }
            }
        };
    }

    public List<PackageDeal> getListedPackages() {
        return mDeals;
    }
}
