/*
 * Parses the XML reply to a sign-in call with a SAX handler that reads three things: the user id
 * and code from the response element, one device from each list element, and the active device
 * limit from the devices element. The getters expose these results once parsing is done.
 */
package com.garsavex.network.api;

import com.garsavex.account.UserDevice;
import com.garsavex.network.TwHttpResponse;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

public class SignInResponse extends XmlResponse {

    private long mUserId;
    private String mCode;
    /**
     * Filled in document order, one entry per list element, with no de-duplication. getDevices
     * returns this same list, not a copy.
     */
    private List<UserDevice> mDevices = new ArrayList<>();
    private int mActiveDeviceLimit;

    protected SignInResponse(ApiRequest<? extends ApiResponse> request, TwHttpResponse response, Exception exception) {
        super(request, response, exception);
    }

    @Override
    public SAXContentHandler newContentHandler() {
        return new SAXContentHandler() {
            @Override
            protected void doStartElement(String uri, String localName, String qName, Attributes attributes) {
                switch (localName) {
                    case "response":
                        // user_id is passed to parseLong with 0 as its second argument. code stays
                        // null when the attribute is absent.
                        mUserId = parseLong(attributes.getValue("user_id"), 0);
                        mCode = attributes.getValue("code");
                        break;
                    case "list":
                        mDevices.add(GetUserDevicesResponse.parseDevice(attributes));
                        break;
                    case "devices":
                        mActiveDeviceLimit = GetUserDevicesResponse.parseActiveDeviceLimit(attributes);
                        break;
                    default: break;
                }
            }
        };
    }

    public long getUserId() {
        return mUserId;
    }

    public List<UserDevice> getDevices() {
        return mDevices;
    }

    public int getActiveDeviceLimit() {
        return mActiveDeviceLimit;
    }

    public String getCode() {
        return mCode;
    }
}
