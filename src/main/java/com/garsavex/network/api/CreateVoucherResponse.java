package com.garsavex.network.api;

import com.garsavex.network.TwHttpResponse;

import org.xml.sax.Attributes;

/**
 * @see CreateVoucherRequest
 */
public class CreateVoucherResponse extends XmlResponse {

    /**
     * The previewUrl pointing to a page previewing the created voucher.
     */
    private String      mPreviewUrl;
    private long        mVoucherId;
    private final boolean mPreview;

    /**
     * Default constructor.
     *
     * @param httpResponse The HTTPResponse, as received by the server
     * @param error The error object, if any
     */
    CreateVoucherResponse(CreateVoucherRequest createVoucherRequest, TwHttpResponse httpResponse, Exception error) {
        super(createVoucherRequest, httpResponse, error);
        //Get and cache the preview setting of the request which generated this response
        mPreview = createVoucherRequest.isPreview();
    }

    @Override
    public SAXContentHandler newContentHandler() {
        return new SAXContentHandler() {

            @Override
            protected void doStartElement(String uri, String localName, String name, Attributes attributes) {
                super.doStartElement(uri, localName, name, attributes);

                if (!"response".equals(localName)) {
                    return;
                }

                // Stays null if the attribute is missing or no "response" element was seen.
                mPreviewUrl = attributes.getValue("preview_link");
                // Defaults to 0 when voucher_id is missing or does not parse as a long.
                mVoucherId  = parseLong(attributes.getValue("voucher_id"), 0);
            }
        };
    }

    public boolean isPreview() {
        return mPreview;
    }

    public long getVoucherId() {
        return mVoucherId;
    }

    /**
     * @return The previewUrl pointing to a page previewing the created voucher.
     */
    public String getPreviewUrl() {
        return mPreviewUrl;
    }
}
