/*
 * Parses an XML device list into UserDevice objects plus the active-device limit. The SAX handler
 * appends one device for each list element and takes the limit from the devices element, storing
 * both in this response for the getters.
 */
package com.garsavex.network.api;

import com.garsavex.account.UserDevice;
import com.garsavex.helpers.Platform;
import com.garsavex.network.TwHttpResponse;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.xml.sax.Attributes;

public class GetUserDevicesResponse extends XmlResponse {

    /**
     * The devices element carries the device_limit attribute, and each list element is one device,
     * matched wherever it appears in the document.
     */
    static final String ELEMENT_DEVICE_LIST = "devices";   // element encapsulating a list of devices
    static final String ELEMENT_DEVICE = "list";

    private int mActiveDeviceLimit;
    private List<UserDevice> mDevices = new ArrayList<>();

    GetUserDevicesResponse(GetUserDevicesRequest request, TwHttpResponse response, Exception e) {
        super(request, response, e);
    }

    @Override
    public SAXContentHandler newContentHandler() {

        return new SAXContentHandler() {
            @Override
            protected void doStartElement(String uri, String localName, String qName, Attributes attributes) {
                if (ELEMENT_DEVICE.equals(localName)) {
                    mDevices.add(parseDevice(attributes));
                }
                if (ELEMENT_DEVICE_LIST.equals(localName)) {
                    mActiveDeviceLimit = parseActiveDeviceLimit(attributes);
                }
            }
        };
    }

    /**
     * Timestamps arrive as seconds since the epoch and are multiplied by 1000 for Date. For
     * example, a last_logged_in of 90 gives Date(90000), while 0 or a missing value leaves the
     * date null.
     */
    static UserDevice parseDevice(Attributes attributes) {
        Date lastLoggedIn = null;
        long secondsSinceEpoch1 = parseLong(attributes.getValue("last_logged_in"), 0L);
        if (secondsSinceEpoch1 != 0) {
            lastLoggedIn = new Date(1000L * secondsSinceEpoch1);
        }
        Date lastSynced = null;
        long secondsSinceEpoch2 = parseLong(attributes.getValue("last_synced"), 0L);
        if (secondsSinceEpoch2 != 0) {
            lastSynced = new Date(1000L * secondsSinceEpoch2);
        }

        Platform devicePlatform = Platform.fromId(parseInt(attributes.getValue("platform_id"), -1));
        // When platform_id maps to Platform.NONE, the partner_id attribute is tried instead, with
        // -1 passed as its default.
        if (devicePlatform == Platform.NONE) {
            int partnerId = parseInt(attributes.getValue("partner_id"), -1);
            devicePlatform = Platform.fromPartnerId(partnerId);
        }
        
        return new UserDevice(
                attributes.getValue("mobile_device_id"),
                devicePlatform,
                attributes.getValue("device_model"),
                lastLoggedIn, lastSynced,
                parseInt(attributes.getValue("active"), 0) == 1,
                parseInt(attributes.getValue("is_current_device"), 0) == 1);
    }

    static int parseActiveDeviceLimit(Attributes attributes) {
        return parseInt(attributes.getValue("device_limit"), 0);
    }

    public List<UserDevice> getDevices() {
        return mDevices;
    }

    public int getActiveDeviceLimit() {
        return mActiveDeviceLimit;
    }

}
