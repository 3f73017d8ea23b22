/*
 * Models an account: the identity provider, a numeric id, profile data held in a UserData, a
 * device list and an active device limit. Profile getters delegate to the held UserData. The copy
 * constructors rebuild a User from an existing one, replacing either the devices and limit or the
 * profile data and keeping the rest. Equality and hashing use only the numeric id, so two Users
 * with the same id match even when their data or devices differ.
 */
package com.garsavex.account;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public final class User implements Serializable {

    private final IdentityProvider mProvider;

    private final long mId;

    private final UserData mUserData;

    private final List<UserDevice> mDevices;

    private final int mActiveDeviceLimit;

    /**
     * The device list is copied into a new ArrayList and wrapped as unmodifiable, so later changes
     * to the caller's list do not reach this User. A null list becomes an empty one.
     */
    public User(IdentityProvider provider, long id, UserData userData, List<UserDevice> devices, int activeDeviceLimit) {
        mProvider = provider;
        mId = id;
        mUserData = userData;
        mDevices = Collections.unmodifiableList(devices != null ? new ArrayList<>(devices)
                : Collections.<UserDevice>emptyList());
        mActiveDeviceLimit = activeDeviceLimit;
    }

    /**
     * Builds a User with no devices and an active device limit of zero.
     */
    public User(IdentityProvider provider, long id, UserData userData) {
        this(provider, id, userData, Collections.<UserDevice>emptyList(), 0);
    }

    /**
     * Constructor that creates copies of immutable objects.
     *
     * @param devices           The devices of the user
     * @param activeDeviceLimit The active device limit
     */
    public User(User user, List<UserDevice> devices, int activeDeviceLimit) {
        // Keeps the provider, id and profile data of the given user and takes the new devices and
        // limit.
        this(user.getIdentityProvider(), user.getId(), user.getUserData(), devices, activeDeviceLimit);
    }

    /**
     * Constructor that creates copies of immutable objects.
     */
    public User(User user, UserData userData) {
        // Replaces only the profile data. The existing device list is passed back through the main
        // constructor, which copies it again.
        this(user.getIdentityProvider(),
                user.getId(),
                userData,
                user.getImmutableDeviceList(),
                user.getActiveDeviceLimit());
    }

    /**
     * Constructor that creates copies of immutable objects.
     */
    public User(User user) {
        this(user.getIdentityProvider(),
                user.getId(),
                user.getUserData(),
                user.getImmutableDeviceList(),
                user.getActiveDeviceLimit());
    }

    public IdentityProvider getIdentityProvider() {
        return mProvider;
    }

    public long getId() {
        return mId;
    }

    public String getUsername() {
        return mUserData.getUsername();
    }

    public String getFullName() {
        return mUserData.getFullName();
    }

    public String getEmail() {
        return mUserData.getEmail();
    }

    public String getFirstName() {
        return mUserData.getFirstName();
    }

    public String getLastName() {
        return mUserData.getLastName();
    }

    public Date getDateOfBirth() {
        return mUserData.getDateOfBirth();
    }

    public String getProfilePictureUrl() {
        return mUserData.getProfilePictureUrl();
    }

    public String getPasswordHint() {
        return mUserData.getPasswordHint();
    }

    public boolean hasPassword() {
        return mUserData.hasPassword();
    }

    public boolean isSubscribedToNewsletter() {
        return mUserData.isSubscribedToNewsletter();
    }

    public UserData getUserData() {
        return mUserData;
    }

    /**
     * Returns the unmodifiable wrapper built in the constructor, so calls that change the list
     * fail instead of altering this User.
     */
    public List<UserDevice> getImmutableDeviceList() {
        return mDevices;
    }

    public int getActiveDeviceLimit() {
        return mActiveDeviceLimit;
    }

    /**
     * Compares the id alone, consistent with hashCode. The exact class check means a subclass
     * instance is never equal.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final User user = (User) o;

        return mId == user.mId;

    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits by XOR of its high and low halves. For example, id 5
        // hashes to 5, and id 2^32 hashes to 1.
        return (int) (mId ^ (mId >>> 32));
    }

    @Override
    public String toString() {
        // Prints the provider's unique name rather than the provider object itself.
        return "User{" +
                "mProvider=" + mProvider.getUniqueProviderName() +
                ", mId=" + mId +
                ", mUserData=" + mUserData +
                ", mDevices=" + mDevices +
                ", mActiveDeviceLimit=" + mActiveDeviceLimit +
                '}';
    }

}
