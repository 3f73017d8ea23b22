/*
 * Turns an XML mobile-sales reply into two lists, one of guide sales and one of package sales,
 * plus the server timestamp. The SAX handler from newContentHandler fills the lists and the
 * timestamp held by this response. The getters hand back those same list instances, so the lists
 * are only complete after parsing has run. Each sale is stamped with the language of the
 * originating request.
 */
package com.garsavex.network.api;

import com.garsavex.guide.GuideMobileSale;
import com.garsavex.guide.PackageMobileSale;
import com.garsavex.models.Language;
import com.garsavex.models.LocationTypeLabel;
import com.garsavex.network.TwHttpResponse;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

public class GetMobileSalesResponse
        extends XmlResponse {

    private long mRequestTimestampSeconds;
    private Language mLanguage;
    /**
     * Both lists are created empty in the constructor and stay empty if the reply has no matching
     * list elements.
     */
    private final List<GuideMobileSale> mGuideMobileSales;
    private final List<PackageMobileSale> mPackageMobileSales;

    GetMobileSalesResponse(GetMobileSalesRequest request, TwHttpResponse response, Exception e) {
        super(request, response, e);

        mLanguage = request.getLanguage();
        mGuideMobileSales = new ArrayList<>();
        mPackageMobileSales = new ArrayList<>();
    }

    @Override
    public SAXContentHandler newContentHandler() {
        return new SAXContentHandler() {

            // Each handler starts with both flags false, and a guides or packages start tag sets
            // exactly one of them. Nothing clears them afterwards, so a list element belongs to
            // whichever section started most recently.
            private boolean mIsInGuides;
            private boolean mIsInPackages;

            @Override
            protected void doStartElement(String uri, String localName, String qName, Attributes attributes) {
                switch (localName) {
                    case "response":
                        // Stays 0 until a response element is seen; 0 is also passed as the
                        // default when the timestamp attribute is missing.
                        mRequestTimestampSeconds = parseLong(attributes.getValue("timestamp"), 0L);
                        break;
                    case "guides":
                        mIsInGuides = true;
                        mIsInPackages = false;
                        break;
                    case "packages":
                        mIsInPackages = true;
                        mIsInGuides = false;
                        break;
                    // A list element seen before any guides or packages tag matches neither flag
                    // and is dropped, and element names not in the switch are ignored.
                    case "list":
                        if (mIsInGuides) {
                            mGuideMobileSales.add(parseGuideMobileSale(attributes, mLanguage));
                        } else if (mIsInPackages) {
                            mPackageMobileSales.add(parsePackageMobileSale(attributes, mLanguage));
                        }
                        break;
                }
            }
        };
    }

    private static GuideMobileSale parseGuideMobileSale(Attributes attributes, Language language) {
        return new GuideMobileSale(
                parseInt(attributes.getValue("guide_id"), 0),
                LocationTypeLabel.fromId(parseInt(attributes.getValue("location_type_id"), 0)),
                language,
                attributes.getValue("name"),
                parseLong(attributes.getValue("linked_user_id"), 0L),
                attributes.getValue("linked_user_email"),
                parseLong(attributes.getValue("mobile_sale_id"), 0L));
    }

    private static PackageMobileSale parsePackageMobileSale(Attributes attributes, Language language) {
        return new PackageMobileSale(
                attributes.getValue("name"),
                parseInt(attributes.getValue("coupon_id"), 0),
                parseLong(attributes.getValue("mobile_sale_id"), 0L),
                language,
                parseLong(attributes.getValue("linked_user_id"), 0L),
                attributes.getValue("linked_user_email"),
                attributes.getValue("notification"),
                parseInt(attributes.getValue("uses_left"), -1));
    }

    public List<GuideMobileSale> getGuideMobileSales() {
        return mGuideMobileSales;
    }

    public List<PackageMobileSale> getPackageMobileSales() {
        return mPackageMobileSales;
    }

    public long getRequestTimestampSeconds() {
        return mRequestTimestampSeconds;
    }

}
