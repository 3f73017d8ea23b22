package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.R;
import com.garsavex.models.Language;
import com.garsavex.network.TextBody;
import com.garsavex.network.TwHttpResponse;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Form-encoded POST to the update user data method; only the given fields are sent, so the server
 * can tell unchanged fields from cleared ones.
 */
public class UpdateUserDataRequest
extends ApiRequest<UpdateUserDataResponse> {

    /**
     * Creates a new request for the user management service, update user data method.
     *
     * @param context         The <code>Context</code> of the calling <code>Activity</code>.
     * @param language        The <code>Language</code> to use at least for http request
     *                        resource string retrieval.
     * @param userId          The user id, only sent when positive.
     * @param code            The code, may be null.
     * @param username        The username to change, may be null.
     * @param oldPassword     The change password from old password
     * @param password        The change password to new password
     * @param firstName       The first name, may be null.
     * @param lastName        The last name, may be null.
     * @param dateOfBirth     The date of birth, sent as empty value when null.
     * @param newsletterCheck Send news via email yes/no, may be null.
     * @param dateOfBirthSet  Whether the dateOfBirth field shall be submitted.
     */
    public UpdateUserDataRequest(@NotNull Context context, @Nullable Language language,
                                 long userId, String code, String username, String oldPassword, String password,
                                 String firstName, String lastName, Date dateOfBirth, Boolean newsletterCheck,
                                 boolean dateOfBirthSet) {
        super(context, language);

        Map<String, Object> formParamMap = new HashMap<>();
        // Zero or negative ids are treated as unset and left out.
        if (userId > 0) {
            formParamMap.put("user_id", userId);
        } //if
        if (code != null) {
            formParamMap.put("code", code);
        }
        if (username != null) {
            formParamMap.put("username", username);
        }
        if (oldPassword != null) {
            formParamMap.put("old_password", oldPassword);
        }
        if (password != null) {
            formParamMap.put("password", password);
        }
        if (firstName != null) {
            formParamMap.put("firstname", firstName);
        } //if
        if (lastName != null) {
            formParamMap.put("lastname", lastName);
        }
        if (newsletterCheck != null) {
            // The flag is sent as 1 or 0; null leaves it out entirely.
            formParamMap.put("newsletter", newsletterCheck ? 1 : 0);
        } //if
        // The flag, not a null date, decides whether the field is sent, so a birth date can be
        // cleared by sending an empty value.
        if (dateOfBirthSet) {
            // Sent as Unix seconds, e.g. 946684800000 ms becomes 946684800; a null date sends "".
            formParamMap.put("date_of_birth", dateOfBirth != null ? dateOfBirth.getTime() / 1000L : "");
        } //if
        setRequestBody(TextBody.formBody(formParamMap));
    } //UpdateUserDataRequest


    @Override
    @NotNull
    protected String getHttpMethod() {
        return "POST";
    } //getHttpMethod


    @Override
    @NotNull
    public UpdateUserDataResponse buildResponse(@Nullable TwHttpResponse httpResponse, @Nullable Exception exception) {
        return new UpdateUserDataResponse(this, httpResponse, exception);
    } //buildResponse


    @Override
    protected int getMethodNameResourceId() {
        return R.string.network_api_user_mgmt_update_user_data;
    } //getMethodNameResourceId


    /**
     * Builder for this request.
     */
    public static class Builder {
        /**
         * The user id.
         */
        private long mUserId;
        /**
         * The code.
         */
        private String mCode;
        /**
         * The username.
         */
        private String mUsername;
        /**
         * The old password.
         */
        private String mOldPassword;
        /**
         * The password.
         */
        private String mPassword;
        /**
         * The first name.
         */
        private String mFirstName;
        /**
         * The last name.
         */
        private String mLastName;
        /**
         * The date of birth.
         */
        private Date mDateOfBirth;
        /**
         * Indicates whether the newsletter was checked or not.
         */
        private Boolean mNewsletterChecked;
        /**
         * Whether the dateOfBirth field shall be submitted.
         */
        private boolean mDateOfBirthSet;
        /**
         * The <code>Context</code> of the calling <code>Activity</code>.
         */
        private Context context;
        /**
         * The <code>Language</code> to use at least for http request
         * resource string retrieval.
         */
        private Language language;


        /**
         * Creates a new builder with the specified context.
         *
         * @param context  The <code>Context</code> of the calling <code>Activity</code>.
         * @param language The <code>Language</code> to use at least for http request
         *                 resource string retrieval.
         */
        public Builder(Context context, Language language) {
            this.context = context;
            this.language = language;
        } //Builder


        /**
         * Setter.
         *
         * @param userId see field
         */
        public void setUserId(long userId) {
            mUserId = userId;
        } //setUserId


        /**
         * Setter.
         *
         * @param code see field
         */
        public void setCode(String code) {
            mCode = code;
        } //setCode


        /**
         * Setter.
         *
         * @param username see field
         */
        public void setUsername(String username) {
            mUsername = username;
        } //setUsername


        /**
         * Setter.
         *
         * @param oldPassword see field
         */
        public void setOldPassword(String oldPassword) {
            mOldPassword = oldPassword;
        } //setOldPassword


        /**
         * Setter.
         *
         * @param password see field
         */
        public void setPassword(String password) {
            mPassword = password;
        } //setPassword


        /**
         * Setter.
         *
         * @param firstName see field
         */
        public void setFirstName(String firstName) {
            mFirstName = firstName;
        } //setFirstName


        /**
         * Setter.
         *
         * @param lastName see field
         */
        public void setLastName(String lastName) {
            mLastName = lastName;
        } //setLastName


        /**
         * Setter.
         *
         * @param dateOfBirth see field
         */
        public void setDateOfBirth(Date dateOfBirth) {
            mDateOfBirth = dateOfBirth;
            // Any call, including with null, marks the date for submission, so
            // setDateOfBirth(null) clears it on the server.
            mDateOfBirthSet = true;
        } //setDateOfBirth


        /**
         * Setter.
         *
         * @param checked see field
         */
        public void setNewsletterChecked(Boolean checked) {
            mNewsletterChecked = checked;
        } //setNewsletterChecked


        /**
         * Constructs a request with the passed in parameters.
         *
         * @return The newly created request.
         */
        public UpdateUserDataRequest build() {
            // Fields never set stay null or 0 and so are left out of the request, except the birth
            // date when it has been set.
            return new UpdateUserDataRequest(context, language, mUserId, mCode, mUsername,
                                             mOldPassword, mPassword, mFirstName, mLastName,
                                             mDateOfBirth, mNewsletterChecked, mDateOfBirthSet);
        } //build
    } //Builder
} //UpdateUserDataRequest
