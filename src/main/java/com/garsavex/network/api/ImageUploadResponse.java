/*
 * Reads the upload id from the id attribute of the fileupload element in the XML reply.
 */
package com.garsavex.network.api;

import com.garsavex.network.TwHttpResponse;

import org.xml.sax.Attributes;

public class ImageUploadResponse extends XmlResponse {

	private static final String ELEMENT_FILE_UPLOAD = "fileupload";
	
	private static final String ATTRIBUTE_ID = "id";
	/**
	 * Stays 0 when the reply has no fileupload element or the id is missing or not a number.
	 */
	private long mFileUploadId = 0;

	ImageUploadResponse(final ApiRequest<? extends ApiResponse> request, final TwHttpResponse response, final Exception error) {
		super(request, response, error);
	}

	@Override
	public SAXContentHandler newContentHandler() {
		return new SAXContentHandler() {

			@Override
			protected void doStartElement(String uri, String localName, String qName, Attributes attributes) {
				if (ELEMENT_FILE_UPLOAD.equals(localName)) {
					mFileUploadId = parseInt(attributes.getValue(ATTRIBUTE_ID), 0);
				}
			}
		};
	}

	public long getFileUploadId() {
		return mFileUploadId;
	}

}
