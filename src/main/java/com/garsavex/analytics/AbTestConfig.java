package com.garsavex.analytics;

import com.garsavex.DataController;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Singleton reached through get(). initialize() must run before getVariant, getActiveTests,
 * setEnabled or getAllKeysAndValues, or the null source and map throw.
 */
public final class AbTestConfig
{
    public static final String KEY_BANNER_VS_NATIVE_ADS = "bannerVsNativeAds2";

    private volatile AbTestSource abTestSource;
    private boolean isEnabled;

    /**
     * The known A/B test keys mapped to their valid values. When an A/B test
     * is not active, the default value is returned when querying the value.
     */
    private Map< String, List< String > > ACTIVE_AB_TESTING_KEYS_AND_VALUES;

    public void initialize( final AbTestSource abTestSource )
    {
        // Each call to initialize replaces the key map with a new one holding the known tests.
        ACTIVE_AB_TESTING_KEYS_AND_VALUES = new LinkedHashMap<>();
        ACTIVE_AB_TESTING_KEYS_AND_VALUES.put( KEY_BANNER_VS_NATIVE_ADS, Arrays.asList( "A", "B" ) );

        this.abTestSource = abTestSource;
    }

    public static AbTestConfig get()
    {
        return LazyHolder.INSTANCE;
    }

    public String getVariant( final String key )
    {
        return getVariant( key, "" );
    }

    public String getVariant( final String key,
                              final String defaultVariant )
    {
        // A stored override takes precedence over the source. An empty override counts as unset.
        String variant = DataController.getInstance().getUserSharedPreferences().getAbTestingOverride( key );

        if( variant.isEmpty() )
        {
            variant = abTestSource.get( key );
        }

        // An empty variant from both the override and the source falls back to defaultVariant. The
        // one-argument overload passes "", so it returns "" in that case.
        return variant.isEmpty() ? defaultVariant : variant;
    }

    /**
     * Override the ab testing value. If set to an empty value, then the
     * variant from the A/B test source is used.
     *
     * @param key
     *         The key. e.g: {@link #KEY_BANNER_VS_NATIVE_ADS}
     *
     * @param variant
     *         The value to use. See {@link #ACTIVE_AB_TESTING_KEYS_AND_VALUES}
     *         for valid keys and values.
     */
    public void setOverride( final String key,
                             final String variant )
    {
        DataController.getInstance().getUserSharedPreferences().setAbTestingOverride( key, variant );
    }

    public Map< String, List< String > > getAllKeysAndValues()
    {
        return ACTIVE_AB_TESTING_KEYS_AND_VALUES;
    }

    public Map< String, String > getActiveTests()
    {
        final Map< String, String > testsAndValues = new LinkedHashMap<>();

        final Set< String > keys = ACTIVE_AB_TESTING_KEYS_AND_VALUES.keySet();

        // Only keys for which the source reports a non-empty value are included, in the map's
        // insertion order.
        for( final String key : keys )
        {
            final String value = abTestSource.get( key );

            if( !value.isEmpty() )
            {
                testsAndValues.put( key, value );
            }
        }

        return testsAndValues;
    }

    public void setEnabled( final boolean enabled )
    {
        // The local flag and the source's own state are updated together so isEnabled() reflects
        // what was passed to the source.
        isEnabled = enabled;
        abTestSource.setEnabled( enabled );
    }

    public boolean isEnabled()
    {
        return isEnabled;
    }

    private static final class LazyHolder
    {
        private static final AbTestConfig INSTANCE = new AbTestConfig();
    }
}
