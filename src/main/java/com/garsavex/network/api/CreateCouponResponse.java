/*
 * Reads a coupon-creation reply from XML. The SAX handler from newContentHandler looks only at the
 * response element. It copies that element's non-empty text attributes into a fresh
 * CreateCouponModel and its err_code into mErrorCode. Callers read the results through getModel
 * and getErrorCode after parsing has run. Until then, or if no response element appears, getModel
 * returns null and getErrorCode returns -1. setErrorCode lets a caller replace the parsed code
 * afterwards.
 */
package com.garsavex.network.api;

import com.garsavex.models.CreateCouponModel;
import com.garsavex.network.TwHttpResponse;

import org.xml.sax.Attributes;

public class CreateCouponResponse extends XmlResponse {

    /**
     * Attribute names read from the response element; each text attribute maps to one setter on
     * the model.
     */
    private static final String ATTR_APP_LINK              = "app_link";
    private static final String ATTR_COUPON                = "coupon";
    private static final String ATTR_INFO_TEXT             = "info_text";
    private static final String ATTR_DIALOG_TITLE_TEXT     = "dialog_title_text";
    private static final String ATTR_FACEBOOK_TEXT         = "facebook_text";
    private static final String ATTR_FACEBOOK_TITLE        = "facebook_title";
    private static final String ATTR_FACEBOOK_CAPTION      = "facebook_caption";
    private static final String ATTR_FACEBOOK_DESCRIPTION  = "facebook_description";
    private static final String ATTR_ERROR_CODE            = "err_code";
    public  static final String ATTR_ERROR_STR             = "err_str";

    /**
     * Created anew for each response element, so a second such element would replace the first
     * model; null until one is seen.
     */
    private              CreateCouponModel                  mModel;
    /**
     * Starts at -1 and is also the fallback passed when err_code is parsed.
     */
    private              int                                mErrorCode = -1;

    CreateCouponResponse(ApiRequest request, TwHttpResponse httpResponse, Exception error) {
        super(request, httpResponse, error);
    }

    @Override
    public SAXContentHandler newContentHandler() {
        return new SAXContentHandler() {
            @Override
            protected void doStartElement(String uri, String localName, String name, Attributes attributes) {
                // All other elements are ignored, so attributes anywhere else never reach the
                // model.
                if ("response".equals(localName)) {
                    mModel = new CreateCouponModel();

                    String appLink = attributes.getValue(ATTR_APP_LINK);
                    // Null and empty values are skipped, so a setter is only called with real text
                    // and the model otherwise keeps its own initial value for that field.
                    if (appLink != null && appLink.length() > 0) {
                        mModel.setAppLink(appLink);
                    }

                    String coupon = attributes.getValue(ATTR_COUPON);
                    if (coupon != null && coupon.length() > 0) {
                        mModel.setCoupon(coupon);
                    }

                    String infoText = attributes.getValue(ATTR_INFO_TEXT);
                    if (infoText != null && infoText.length() > 0) {
                        mModel.setInfoText(infoText);
                    }

                    String dialogTitleText = attributes.getValue(ATTR_DIALOG_TITLE_TEXT);
                    if (dialogTitleText != null && dialogTitleText.length() > 0) {
                        mModel.setDialogTitleText(dialogTitleText);
                    }

                    String facebookText = attributes.getValue(ATTR_FACEBOOK_TEXT);
                    if (facebookText != null && facebookText.length() > 0) {
                        mModel.setFacebookText(facebookText);
                    }

                    String facebookTitle = attributes.getValue(ATTR_FACEBOOK_TITLE);
                    if (facebookTitle != null && facebookTitle.length() > 0) {
                        mModel.setFacebookTitle(facebookTitle);
                    }

                    String facebookCaption = attributes.getValue(ATTR_FACEBOOK_CAPTION);
                    if (facebookCaption != null && facebookCaption.length() > 0) {
                        mModel.setFacebookCaption(facebookCaption);
                    }

                    String facebookDescription = attributes.getValue(ATTR_FACEBOOK_DESCRIPTION);
                    if (facebookDescription != null && facebookDescription.length() > 0) {
                        mModel.setFacebookDescription(facebookDescription);
                    }

                    // Unlike the text fields, this is assigned on every response element, with -1
                    // passed as the fallback to the parse helper.
                    mErrorCode = parseInt(attributes.getValue(ATTR_ERROR_CODE), -1);
                }
            }
        };
    }
    /**
     * @return The error code if coupon creation failed for some reason, or -1.
     */
    public int getErrorCode() {
        return mErrorCode;
    }

	/**
	 * Overrides the error code parsed from the response.
	 */
	public void setErrorCode(int errorCode) {
		// Writes the same field the handler assigns, so a later parse that meets a response
		// element overwrites this value.
		mErrorCode = errorCode;
	}

    public CreateCouponModel getModel() {
        return mModel;
    }
}
