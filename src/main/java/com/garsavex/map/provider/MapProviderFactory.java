/*
 * Keeps at most one MapProvider in a static field, chosen by the provider name stored in user
 * preferences. On each getMapProvider call, the held provider's name is compared with the stored
 * one. A live provider with a different name is destroyed and dropped, and a new one is built only
 * when the field is empty. setConfiguredMapProviderName writes the stored name, so a change takes
 * effect on the next getMapProvider call.
 */
package com.garsavex.map.provider;

import android.content.Context;

import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.map.provider.zentatec.ZentatecMapProvider;

/**
 * Provider factory class.
 */
public final class MapProviderFactory {
    /**
     * Volatile, so a provider written by setCurrentProvider on one thread is seen by
     * getMapProvider reads on another.
     */
    private static volatile MapProvider mCurrentProvider;

    private MapProviderFactory() {
    }

    public enum MapProviderName {
        /**
         * The supported flag gates construction: while no provider is held, selecting OSMDROID
         * throws UnsupportedProviderException.
         */
        OSMDROID(0x00000001, false),
        ZENTATEC(0x00000002, true);

        public final int id;
        public final boolean supported;

        private MapProviderName(int name, boolean supported) {
            this.id = name;
            this.supported = supported;
        }
    }

    /**
     * Obtains the given map provider object
     *
     * @return the map provider object
     */
    public static MapProvider getMapProvider(Context context) {
        if (context == null) {
            throw new NullPointerException("The context you pass here must not be null!");
        }

        MapProviderName selectedMapProviderName = UserSharedPreferences.get().getMapProviderName();

        // Destroyed providers skip this check. A destroyed ZENTATEC provider held while OSMDROID
        // is selected stays in place, and the unsupported check below is never reached for it.
        if (mCurrentProvider != null
                && !mCurrentProvider.isDestroyed()
                && !mCurrentProvider.getProviderName().equals(selectedMapProviderName)) {
            mCurrentProvider.destroy();
            setCurrentProvider(null);
        }

        // A new provider is built only when none is currently held. A provider that exists,
        // even a destroyed one, is returned as is.
        if (mCurrentProvider == null) {
            if (selectedMapProviderName == null) {
                // Reached when preferences return no provider name.
                throw new NoProviderSelectedException();
            }

            if (!selectedMapProviderName.supported) {
                throw new UnsupportedProviderException(selectedMapProviderName);
            }

            // ZENTATEC is the only case that builds a provider. Any other supported name leaves
            // the current provider unchanged.
            switch (selectedMapProviderName) {
                case ZENTATEC:
                    setCurrentProvider(new ZentatecMapProvider(context));
                    break;
                default:
                    break;
            }
        }

        // May still be null if the selected name is supported but has no case in the switch above.
        return mCurrentProvider;
    }

    private synchronized static void setCurrentProvider(MapProvider provider) {
        MapProviderFactory.mCurrentProvider = provider;
    }

    /**
     * Sets the configured map provider
     *
     * @param mapProviderName
     */
    public static void setConfiguredMapProviderName(MapProviderName mapProviderName) {
        // Stores the enum constant's name(), which getMapProvider reads back through
        // getMapProviderName. A null argument throws NullPointerException here, before anything is
        // stored.
        UserSharedPreferences.get().setMapProviderName(mapProviderName.name());
    }

    public static MapProviderName getSelectedMapProviderName() {
        return UserSharedPreferences.get().getMapProviderName();
    }

    private static class NoProviderSelectedException extends IllegalStateException {
        private static final long serialVersionUID = 156427078416794544L;

        @Override
        public String getMessage() {
            return "No provider was selected! Make sure the key \"default_map_provider_name\" has been set in config_common.xml and that it matches one of the members of the MapProviderName enum!}";
        }
    }

    private static class UnsupportedProviderException extends IllegalStateException {
        private static final long serialVersionUID = 156427078416794544L;
        private final MapProviderName providerName;

        private UnsupportedProviderException(MapProviderName name) {
            providerName = name;
        }

        @Override
        public String getMessage() {
            return "The provider with the name " + providerName + " is no longer supported!" +
                    "Please make sure that the provider name set in config_common.xml matches one of the supported members of the MapProviderName enum!";
        }
    }
}
