/*
 * Response for the upsell-intent request whose SAX handler ignores every start element, so the
 * reply body fills no fields of its own.
 */
package com.garsavex.network.api;

import com.garsavex.network.TwHttpResponse;

import org.xml.sax.Attributes;

public class SetUpsellIntentResponse extends XmlResponse {

	public SetUpsellIntentResponse(ApiRequest request, TwHttpResponse response, Exception caughtException) {
		super(request, response, caughtException);
	}

	@Override
	public SAXContentHandler newContentHandler() {
		return new SAXContentHandler() {
			@Override
			protected void doStartElement(String uri, String localName, String name, Attributes attributes) {

			}
		};
	}
}
