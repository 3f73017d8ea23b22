package com.garsavex.api;

import android.content.Context;

import com.garsavex.models.Language;

/**
 * Device registration contract used by code that should not depend on ApiManager directly.
 */
public interface APIManagerInterface {

    /**
     * Registers the device in the background.
     * @param invalidUaHash the hash of the user account
     */
    void registerDeviceAsync(final String invalidUaHash, final Context context, final Language language);

}
