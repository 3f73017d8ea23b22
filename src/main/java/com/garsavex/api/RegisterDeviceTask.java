/*
 * Runs ApiManager.registerDevice on a background thread with the hash, Context and Language
 * captured at construction, discarding the response.
 */
package com.garsavex.api;

import android.content.Context;
import android.os.AsyncTask;

import com.garsavex.models.Language;

public class RegisterDeviceTask extends AsyncTask<Void, Void, String> {

    private Context mContext;
    private Language mLanguage;
    private final String mInvalidUaHash;

    public RegisterDeviceTask(final String invalidUaHash, final Context context, final Language language) {
        this.mInvalidUaHash = invalidUaHash;
        this.mContext = context;
        this.mLanguage = language;
    }

    @Override
    protected String doInBackground(final Void... params) {
        ApiManager.getInstance().registerDevice(mInvalidUaHash, mContext, mLanguage);
        // Clearing these after the call means the finished task no longer holds the Context, which
        // matters if it is an Activity. doInBackground always returns null.
        mContext = null;
        mLanguage = null;
        return null;
    }

}
