/*
 * Parses the restore-purchases XML reply into two lists, one of guide purchases and one of package
 * purchases. The handler fills both lists during parsing, and the getters then return them. It
 * tracks whether it is inside a guides or a packages section and turns each list element there
 * into one purchase object, stamped with the language taken from the request.
 */
package com.garsavex.network.api;

import com.garsavex.guide.GuideRestoredPurchase;
import com.garsavex.guide.PackageRestoredPurchase;
import com.garsavex.models.Language;
import com.garsavex.models.LocationTypeLabel;
import com.garsavex.network.TwHttpResponse;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.xml.sax.Attributes;

public class RestorePurchasesResponse extends XmlResponse {

    private final Language mLanguage;

    /**
     * Filled by the content handler; the getters return these same lists, not copies.
     */
    private final List<GuideRestoredPurchase> mGuideRestoredPurchases;
    private final List<PackageRestoredPurchase> mPackageRestoredPurchases;

    RestorePurchasesResponse(RestorePurchasesRequest request, TwHttpResponse response, Exception innerException) {
        super(request, response, innerException);
        mLanguage = request.getLanguage();
        mGuideRestoredPurchases = new ArrayList<>();
        mPackageRestoredPurchases = new ArrayList<>();
    }

    @Override
    public SAXContentHandler newContentHandler() {
        return new SAXContentHandler() {
            private boolean mIsInGuides;
            private boolean mIsInPackages;

            @Override
            protected void doStartElement(String uri, String localName, String qName, Attributes attributes) {
                super.doStartElement(uri, localName, qName, attributes);
                // A guides or packages tag switches the mode and clears the other flag, so at most
                // one section is active. Only a later guides or packages tag changes it, since
                // nothing here resets the flags on end tags.
                switch (localName) {
                    case "guides":
                        mIsInGuides = true;
                        mIsInPackages = false;
                        break;
                    case "packages":
                        mIsInPackages = true;
                        mIsInGuides = false;
                        break;
                    // A list element seen before either section has started is ignored.
                    case "list":
                        if (mIsInGuides) {
                            mGuideRestoredPurchases.add(parseGuideRestoredPurchase(attributes, mLanguage));
                        } else if (mIsInPackages) {
                            mPackageRestoredPurchases.add(parsePackageRestoredPurchase(attributes, mLanguage));
                        }
                        break;
                    default:
                }
            }
        };
    }

    private PackageRestoredPurchase parsePackageRestoredPurchase(Attributes attributes, Language language) {
        // The timestamp is in seconds, with 0 as the fallback passed to parseLong. A value of 0
        // yields a null date; otherwise 90, for example, becomes new Date(90000).
        long timestamp = parseLong(attributes.getValue("timestamp"), 0);
        return new PackageRestoredPurchase(language, attributes.getValue("name"),
                parseLong(attributes.getValue("linked_user_id"), 0),
                attributes.getValue("linked_user_email"),
                parseLong(attributes.getValue("mobile_sale_id"), 0),
                timestamp == 0 ? null : new Date(timestamp * 1000));
    }

    private GuideRestoredPurchase parseGuideRestoredPurchase(Attributes attributes, Language language) {
        long timestamp = parseLong(attributes.getValue("timestamp"), 0);
        // Built like the package case, plus guide_id and a location type label looked up from
        // location_type_id, both falling back to 0.
        return new GuideRestoredPurchase(parseInt(attributes.getValue("guide_id"), 0), language,
                LocationTypeLabel.fromId(parseInt(attributes.getValue("location_type_id"), 0)),
                attributes.getValue("name"),
                parseLong(attributes.getValue("linked_user_id"), 0),
                attributes.getValue("linked_user_email"),
                parseLong(attributes.getValue("mobile_sale_id"), 0),
                timestamp == 0 ? null : new Date(timestamp * 1000));
    }

    public List<GuideRestoredPurchase> getGuideRestoredPurchases() {
        return mGuideRestoredPurchases;
    }

    public List<PackageRestoredPurchase> getPackageRestoredPurchases() {
        return mPackageRestoredPurchases;
    }
}
