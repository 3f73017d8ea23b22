/*
 * Holds a user's profile fields and privacy consents as final values, with a nested Builder for
 * creating or modifying a copy. The constructor turns blank first and last names into null. The
 * getters, getFullName and the newsletter check all read those stored values. A Builder can start
 * empty or from an existing UserData, has its fields changed through chained setters, and produces
 * a new instance from build, which supplies an empty list when no consents were set. Equality and
 * hashing cover every field.
 */
package com.garsavex.account;

import com.garsavex.activities.privacy.PrivacyConsent;
import com.garsavex.activities.privacy.PrivacyConsentType;
import com.garsavex.helpers.CollectionUtils;
import com.garsavex.helpers.filtering.Predicate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class UserData implements Serializable {

    private final String mUsername;
    private final String mEmail;
    private final String mFirstName;
    private final String mLastName;
    private final Date mDateOfBirth;
    private final String mProfilePictureUrl;
    private final String mPasswordHint;
    private final boolean mHasPassword;

    /**
     * Read by isSubscribedToNewsletter, and used by equals and hashCode.
     */
    private final List<PrivacyConsent> userPrivacyConsents;
    public UserData(String username, String email, String firstName, String lastName, Date dateOfBirth, String profilePictureUrl,
                    String passwordHint, boolean hasPassword, List<PrivacyConsent> userPrivacyConsents) {
        mUsername = username;
        mEmail = email;
        // A first name that is empty or only whitespace is stored as null. For example, "  "
        // becomes null, so getFullName treats it as missing.
        mFirstName = firstName == null || firstName.trim().isEmpty() ? null : firstName;
        mLastName = lastName == null || lastName.trim().isEmpty() ? null : lastName;
        mDateOfBirth = dateOfBirth;
        mProfilePictureUrl = profilePictureUrl;
        mPasswordHint = passwordHint;
        mHasPassword = hasPassword;
        this.userPrivacyConsents = userPrivacyConsents;
    }

    public String getUsername() {
        return mUsername;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public String getLastName() {
        return mLastName;
    }

    /**
     * Joins the parts that are present with a single space. For example, "Ann" and "Lee" give "Ann
     * Lee", "Ann" with no last name gives "Ann", and when both are missing the result is null.
     */
    public String getFullName() {
        if (mFirstName != null && mLastName != null) {
            return mFirstName + " " + mLastName;
        } else if (mFirstName != null) {
            return mFirstName;
        } else if (mLastName != null) {
            return mLastName;
        } else {
            return null;
        }
    }

    public Date getDateOfBirth() {
        return mDateOfBirth;
    }

    public String getProfilePictureUrl() {
        return mProfilePictureUrl;
    }

    public String getPasswordHint() {
        return mPasswordHint;
    }

    public boolean hasPassword() {
        return mHasPassword;
    }

    /**
     * Returns true when CollectionUtils.find returns a non-null element, where the predicate
     * accepts a consent whose type is NEWSLETTER and that is granted. A newsletter consent that is
     * present but not granted does not count.
     */
    public boolean isSubscribedToNewsletter() {
        return CollectionUtils.find(userPrivacyConsents, new Predicate<PrivacyConsent>() {
            @Override
            public boolean apply(PrivacyConsent element) {
                return element.type == PrivacyConsentType.NEWSLETTER
                        && element.granted;
            }
        }) != null;
    }

    public List<PrivacyConsent> getUserPrivacyConsents() {
        return userPrivacyConsents;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final UserData userData = (UserData) o;

        // Username and email are compared with direct equals calls, so both must be non-null for
        // equals to work. The other fields are compared in a way that allows null.
        return mHasPassword == userData.mHasPassword
                && (userPrivacyConsents != null ? userPrivacyConsents.equals(userData.userPrivacyConsents) : userData.userPrivacyConsents == null)
                && mUsername.equals(userData.mUsername)
                && mEmail.equals(userData.mEmail)
                && (mFirstName != null ? mFirstName.equals(userData.mFirstName) : userData.mFirstName == null)
                && (mLastName != null ? mLastName.equals(userData.mLastName) : userData.mLastName == null)
                && (mDateOfBirth != null ? mDateOfBirth.equals(userData.mDateOfBirth) : userData.mDateOfBirth == null)
                && (mProfilePictureUrl != null ? mProfilePictureUrl.equals(userData.mProfilePictureUrl) : userData.mProfilePictureUrl == null)
                && (mPasswordHint != null ? mPasswordHint.equals(userData.mPasswordHint) : userData.mPasswordHint == null);

    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, each folded in with multiplier 31 and with null counted
        // as 0. Equal objects therefore get equal hashes. Username and email must be non-null here
        // as well.
        int result = mUsername.hashCode();
        result = 31 * result + mEmail.hashCode();
        result = 31 * result + (mFirstName != null ? mFirstName.hashCode() : 0);
        result = 31 * result + (mLastName != null ? mLastName.hashCode() : 0);
        result = 31 * result + (mDateOfBirth != null ? mDateOfBirth.hashCode() : 0);
        result = 31 * result + (mProfilePictureUrl != null ? mProfilePictureUrl.hashCode() : 0);
        result = 31 * result + (mPasswordHint != null ? mPasswordHint.hashCode() : 0);
        result = 31 * result + (mHasPassword ? 1 : 0);
        result = 31 * result + (userPrivacyConsents != null ? userPrivacyConsents.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // The password hint is not included in this text.
        return "UserData{" +
                "mUsername='" + mUsername + '\'' +
                ", mEmail='" + mEmail + '\'' +
                ", mFirstName='" + mFirstName + '\'' +
                ", mLastName='" + mLastName + '\'' +
                ", mDateOfBirth=" + mDateOfBirth +
                ", mProfilePictureUrl='" + mProfilePictureUrl + '\'' +
                ", mHasPassword=" + mHasPassword +
                ", userPrivacyConsents=" + userPrivacyConsents +
                '}';
    }

    /**
     * Setters return the builder so calls can be chained. Blank names set here are still turned
     * into null by the UserData constructor during build.
     */
    public static final class Builder {

        private String mUsername;
        private String mEmail;
        private String mFirstName;
        private String mLastName;
        private Date mDateOfBirth;
        private String mProfilePictureUrl;
        private String mPasswordHint;
        private boolean mHasPassword;
        private List<PrivacyConsent> privacyConsents;

        public Builder() {
        }

        /**
         * Copies every field from the given instance, including its consent list reference, so
         * build without further changes gives an equal UserData.
         */
        public Builder(final UserData userData) {
            this.mUsername = userData.getUsername();
            this.mEmail = userData.getEmail();
            this.mFirstName = userData.getFirstName();
            this.mLastName = userData.getLastName();
            this.mDateOfBirth = userData.getDateOfBirth();
            this.mProfilePictureUrl = userData.getProfilePictureUrl();
            this.mPasswordHint = userData.getPasswordHint();
            this.mHasPassword = userData.hasPassword();
            this.privacyConsents = userData.userPrivacyConsents;
        }

        public UserData build() {
            // A null consent list is replaced by a new empty ArrayList, so the
            // isSubscribedToNewsletter search always receives a list when the instance comes from
            // the Builder.
            return new UserData(mUsername, mEmail, mFirstName, mLastName, mDateOfBirth, mProfilePictureUrl,
                    mPasswordHint, mHasPassword, privacyConsents == null ? new ArrayList<PrivacyConsent>() : privacyConsents);
        }

        public Builder setUsername(final String username) {
            mUsername = username;
            return this;
        }

        public Builder setEmail(final String email) {
            mEmail = email;
            return this;
        }

        public Builder setFirstName(final String firstName) {
            mFirstName = firstName;
            return this;
        }

        public Builder setLastName(final String lastName) {
            mLastName = lastName;
            return this;
        }

        public Builder setDateOfBirth(final Date dateOfBirth) {
            mDateOfBirth = dateOfBirth;
            return this;
        }

        public Builder setProfilePictureUrl(final String profilePictureUrl) {
            mProfilePictureUrl = profilePictureUrl;
            return this;
        }

        public Builder setPasswordHint(final String passwordHint) {
            mPasswordHint = passwordHint;
            return this;
        }

        public Builder setHasPassword(final boolean hasPassword) {
            mHasPassword = hasPassword;
            return this;
        }

        public Builder setPrivacyConsents(final List<PrivacyConsent> privacyConsents) {
            this.privacyConsents = privacyConsents;
            return this;
        }
    }

}
