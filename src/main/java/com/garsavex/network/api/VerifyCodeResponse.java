package com.garsavex.network.api;

import com.garsavex.network.TwHttpResponse;

import org.xml.sax.Attributes;

/**
 * Response that holds the users informations.
 */
public class VerifyCodeResponse
extends XmlResponse {
    /**
     * The user id.
     */
    private long mUserId;
    /**
     * The user name.
     */
    private String mUserName;
    /**
     * The password hint.
     */
    private String mPasswordHint;


    /**
     * Creates a new response for the specified request and http response.
     *
     * @param request      The request, used for cancellation checking.
     * @param httpResponse The http response.
     * @param exception    The exeception that might have occurred.
     */
    VerifyCodeResponse(ApiRequest<? extends ApiResponse> request, TwHttpResponse httpResponse, Exception exception) {
        super(request, httpResponse, exception);
    } //VerifyCodeResponse


    /**
     * Getter.
     *
     * @return see field
     */
    public long getUserId() {
        return mUserId;
    } //getUserId


    /**
     * Getter.
     *
     * @return see field
     */
    public String getUserName() {
        return mUserName;
    } //getUserName


    /**
     * Getter.
     *
     * @return see field
     */
    public String getPasswordHint() {
        return mPasswordHint;
    } //getPasswordHint


    @Override
    public SAXContentHandler newContentHandler() {
        return new SAXContentHandler() {
            @Override
            protected void doStartElement(String uri, String localName, String qName, Attributes attributes) {
                // This override does not call super.doStartElement; only the root's user
                // attributes are read. Absent user_id gives 0, absent strings stay null.
                if ("response".equals(localName)) {
                    mUserId = parseLong(attributes.getValue("user_id"), 0);
                    mUserName = attributes.getValue("username");
                    mPasswordHint = attributes.getValue("password_hint");
                } //if
            } //doStartElement
        };
    } //newContentHandler
} //VerifyCodeResponse
