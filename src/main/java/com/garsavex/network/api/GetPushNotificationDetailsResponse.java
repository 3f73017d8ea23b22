/*
 * Reads a push notification's message, URL and type ID, along with the server's error code, from
 * an XML reply. The SAX handler writes straight into this response's fields, and the getters
 * return whatever was parsed.
 */
package com.garsavex.network.api;

import com.garsavex.network.TwHttpResponse;

import org.xml.sax.Attributes;

public class GetPushNotificationDetailsResponse extends XmlResponse {

	private static final String ATTR_MESSAGE = "message";
	private static final String ATTR_URL = "url";
	private static final String ATTR_TYPE_ID = "type_id";
	private static final String ELEMENT_PUSH_NOTIFICATION = "push_notification";

	// Error codes
	private static final String ATTR_ERROR_CODE = "err_code";
	public static final String ATTR_ERROR_STR = "err_str";

	private String mMessage;
	private String mUrl;
	private int mTypeId;
	/**
	 * Holds -1 until a response element is parsed, and -1 is also the default passed when err_code
	 * is absent.
	 */
	private int mErrorCode = -1;

	GetPushNotificationDetailsResponse(ApiRequest request, TwHttpResponse response, Exception e) {
		super(request, response, e);
	}

	@Override
	public SAXContentHandler newContentHandler() {

		return new SAXContentHandler() {
			@Override
			protected void doStartElement(String uri, String localName, String qName, Attributes attributes) {
				if (ELEMENT_PUSH_NOTIFICATION.equals(localName)) {
					mMessage = attributes.getValue(ATTR_MESSAGE);
					mUrl = attributes.getValue(ATTR_URL);
					String typeId = attributes.getValue(ATTR_TYPE_ID);
					// type_id is only parsed when present, so without it mTypeId keeps its Java
					// default of 0.
					if (typeId != null) {
						mTypeId = parseInt(typeId, 0);
					}
				}
				if ("response".equals(localName)) {
					mErrorCode = parseInt(attributes.getValue(ATTR_ERROR_CODE), -1);
				}
			}
		};
	}

	public int getErrorCode() {
		return mErrorCode;
	}

	public void setErrorCode(int errorCode) {
		mErrorCode = errorCode;
	}

	/**
	 * Overrides the inherited getMessage to return the notification text, which is null when no
	 * push_notification element was seen.
	 */
	@Override
	public String getMessage() {
		return mMessage;
	}

	public String getUrl() {
		return mUrl;
	}

	public int getTypeId() {
		return mTypeId;
	}
}
