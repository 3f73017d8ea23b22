package com.garsavex.guide;

/**
 * Event published with the updated package list.
 */
public final class PackageListUpdatedEvent {

    private final PackageList mPackageList;

    public PackageListUpdatedEvent(PackageList packageList) {
        mPackageList = packageList;
    }

    /**
     * The updated package list.
     * @return package list
     */
    public PackageList getPackageList() {
        return mPackageList;
    }

}
