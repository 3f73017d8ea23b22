/*
 * Supplies a UserDevice's last-synced date as the property that ObjectPropertyExtractor callers
 * read.
 */
package com.garsavex.helpers;

import com.garsavex.account.UserDevice;

import java.util.Date;

public class UserDeviceSyncDatePropertyExtractor implements ObjectPropertyExtractor<UserDevice, Date> {

    @Override
    public Date extract(UserDevice userDevice) {
        return userDevice.getLastSynced();
    }
}
