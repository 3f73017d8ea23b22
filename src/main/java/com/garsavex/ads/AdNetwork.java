package com.garsavex.ads;

import com.garsavex.ads.admob.AdMobAdProvider;

public enum AdNetwork {
    /**
     * Represents the state where there is no ad network to provide ad. It can be used as a
     * placeholder.
     */
    NONE(null),

    // Add ad networks here, `default` handler should return `NONE`.

    /** Google AdMob. */
    ADMOB(AdMobAdProvider.class);

    private Class<? extends AdProvider> mProviderType;

    AdNetwork(Class<? extends AdProvider> providerType) {
        mProviderType = providerType;
    }

    /**
     * Returns a new ad provider instance of its type.
     *
     * @return a new instance of its {@link AdProvider} type.
     * @throws IllegalStateException if the type instantiation throws any exceptions.
     */
    public AdProvider newProviderInstance() {
        // NONE has no provider type, so it has to be rejected before the reflective call below.
        if (this == NONE) {
            throw new IllegalStateException("Attempting to instantiate provider for AdNetwork NONE!");
        }

        try {
            return mProviderType.newInstance();
        } catch (Exception e) {
            // Any reflection error, such as a missing public no-argument constructor, is rethrown
            // without the original cause.
            throw new IllegalStateException("Could not instantiate provider for AdNetwork " + name() + ".");
        }
    }

    /**
     *
     * @param nameOrNull identifier string of this enum, could be generated using {@link #name()}.
     * @return an ad network enum constant matching the provided identifier, or else {@link #NONE}.
     */
    public static AdNetwork fromName(String nameOrNull) {
        if (nameOrNull == null) {
            return NONE;
        }

        // Both "DFP" and "ADMOB" give ADMOB. Names are case sensitive, and any other name gives
        // NONE.
        switch (nameOrNull) {
            case "DFP":
            case "ADMOB": return ADMOB;

                // Add ad networks here, as NONE is used as default.

            default: return NONE;
        }
    }
}
