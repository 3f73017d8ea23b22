package com.garsavex.helpers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.garsavex.AppState;
import com.garsavex.DataController;
import com.garsavex.R;
import com.garsavex.extensions.android.context.Contexts;
import com.garsavex.models.DeviceInfo;
import com.garsavex.models.Language;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Process-wide singleton that picks the app language once on initialize() and re-applies it
 * whenever the configuration changes.
 */
public class LanguageManager
{
    public static final String KEY_INTENT_FORCE_LANGUAGE = "intent_force_language";

    private static final Language APP_FALLBACK_LANGUAGE = Language.en;

    private static final List<Language> ALL_SUPPORTED_LANGUAGES = Arrays.asList(Language.values());

    /**
     * The holder keeps an application context only, so the static reference does not pin an
     * activity.
     */
    @SuppressLint("StaticFieldLeak")
    private static final class LazyHolder // Inner static class for thread-safe lazy-initialization
    {
        private static final LanguageManager INSTANCE = new LanguageManager();
    }

    private Context mApplicationContext;
    private volatile Language mAppLanguage;
    private volatile AppLanguageSource mLanguageSource;

    private LanguageManager()
    {
        // Registered for the whole process lifetime and never unregistered, so onEventMainThread
        // keeps receiving configuration changes.
        EventBus.getDefault().register(this);
    }

    public static LanguageManager getInstance()
    {
        return LazyHolder.INSTANCE;
    }

    /**
     * Must be called before any other method; the language fields stay null until then and
     * getAppLanguage() would return null.
     */
    public void initialize(Context applicationContext)
    {
        mApplicationContext = applicationContext.getApplicationContext();

        determineAppLanguage();
    }

    /**
     * Priority is user preference, then device language if the config allows it, then first
     * enabled language, then the fallback.
     */
    private void determineAppLanguage()
    {
        Language appLanguage;

        // Check if a user specified a preference
        if ((appLanguage = getUserPreferredLanguage()) != null)
        {
            // user preference found, apply app language
            applyApplicationLanguage(appLanguage, AppLanguageSource.USER);
            return;
        }

        // A null enabled list means every supported language is enabled, not that none are.
        List<Language> enabledLanguages = getConfigEnabledLanguages();
        Language deviceLanguage = getDeviceBasedLanguage();

        // If the current locale is not supported at all or allowed by the config, we set the language to the default one instead
        if (deviceLanguage == null && enabledLanguages == null)
        {
            appLanguage = getFallbackLanguage();
            TwLog.i(getClass(), "The current language of the device is not supported by the app, falling back to the default app language: " + appLanguage.name().toUpperCase(Locale.US));
            applyApplicationLanguage(appLanguage, AppLanguageSource.DEFAULT_FALLBACK);
        }
        else if ((deviceLanguage != null) && (enabledLanguages == null || enabledLanguages.contains(deviceLanguage)))
        {
            // The current locale is supported by the app and either no enabled languages list exists or the current locale is in it
            applyApplicationLanguage(deviceLanguage, AppLanguageSource.DEVICE);
        }
        else
        {
            // The current locale is supported by the app, but not in the enabled languages list, enforce the first enabled language
            appLanguage = enabledLanguages.get(0); // enabledLanguages is never empty when not null
            TwLog.i(getClass(), "The current language of the device is not enabled by the configuration, falling back to the first enabled language: " + appLanguage.name().toUpperCase(Locale.US));
            applyApplicationLanguage(appLanguage, AppLanguageSource.CONFIG_FORCE);
        }
    }

    private void applyApplicationLanguage(Language appLanguage, AppLanguageSource languageSource)
    {
        // Read before the setters so a runtime change can be told apart from the first assignment,
        // where oldLanguage is null.
        Language oldLanguage = getAppLanguage();
        setAppLanguage(appLanguage);
        setLanguageSource(languageSource);

        TwLog.i(getClass(), "Setting the application language:" +
                        "\nLanguage: " + appLanguage.name().toUpperCase(Locale.US) +
                        "\nSource: " + languageSource
        );

        Locale appLocale = appLanguage.getLocale();
        // Both the application context resources and the JVM default locale are updated, so string
        // lookups and locale-sensitive formatting agree.
        Contexts.setPrimaryLocale(mApplicationContext, appLocale);
        Locale.setDefault(appLocale);

        // Identity comparison is enough because Language is an enum; re-applying the same language
        // only resets the locales and starts no task.
        if (oldLanguage != null && oldLanguage != appLanguage)
        {
            // The language changed at runtime, fire a background task to apply the new language
            new OnLanguageChangedTask(appLanguage, mApplicationContext)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private synchronized void setAppLanguage(Language appLanguage)
    {
        mAppLanguage = appLanguage;
    }

    private synchronized void setLanguageSource(AppLanguageSource languageSource)
    {
        mLanguageSource = languageSource;
    }

    /**
     * A system configuration change can reset the locale back to the device one, so the stored
     * language and source are applied again.
     */
    @SuppressWarnings("unused")
    public void onEventMainThread(AppState.ConfigurationChangeEvent configurationChangeEvent)
    {
        applyApplicationLanguage(mAppLanguage, mLanguageSource);
    }

    @Nullable
    private static Language getIntentForcedLanguage(Intent intent)
    {
        final Bundle extras = intent != null ? intent.getExtras() : null;
        if (extras == null)
        {
            return null;
        }

        String forcedLanguageName = extras.getString(KEY_INTENT_FORCE_LANGUAGE);
        if (TextUtils.isEmpty(forcedLanguageName))
        {
            return null;
        }

        // An unknown name here is a programming error, so it fails hard instead of being ignored.
        Language forcedLanguage = Language.nullableValueOf(forcedLanguageName);
        if (forcedLanguage == null)
        {
            // Ensure a valid language is passed in internally
            throw new IllegalStateException("Invalid intent forced language passed: " + forcedLanguageName);
        }

        return forcedLanguage;
    }

    @Nullable
    private Language getUserPreferredLanguage()
    {
        String userLanguageKey = DataController.getInstance().getUserSharedPreferences().getUserLanguageKey();

        // Language.valueOf throws IllegalArgumentException if the stored key no longer matches an
        // enum constant.
        return userLanguageKey != null ? Language.valueOf(userLanguageKey) : null;
    }

    @Nullable
    private List<Language> getConfigEnabledLanguages()
    {
        String enabledLanguagesString = mApplicationContext.getString(R.string.languages_enabled);

        // Entries are split on commas without trimming, so "en, de" would yield " de" and throw
        // below.
        String[] languageNames = TextUtils.isEmpty(enabledLanguagesString) ? null : enabledLanguagesString.split(",");

        if (languageNames == null || languageNames.length == 0)
        {
            // Either the array does not exist or contains zero elements - assume all languages are enabled.
            return null;
        }

        TwLog.i(Language.class, "The following languages are enabled by the config: " + enabledLanguagesString.toUpperCase(Locale.US));

        List<Language> enabledLanguages = new ArrayList<>();

        for (String name : languageNames)
        {
            try
            {
                enabledLanguages.add(Language.valueOf(name));
            }
            catch (IllegalArgumentException e)
            {
                // A wrong key in the resource stops startup rather than silently dropping a
                // language.
                throw new IllegalStateException("Invalid language key configured in enabled languages array: " + name);
            }
        }

        // Return the list as soon as a supported language is missing from it; null means all languages are enabled
        for (Language l : ALL_SUPPORTED_LANGUAGES)
        {
            if (!enabledLanguages.contains(l))
            {
                return enabledLanguages;
            }
        }

        return null;
    }

    @Nullable
    private Language getDeviceBasedLanguage()
    {
        Locale deviceLocale = DeviceInfo.getSystemLocale();

        String language = deviceLocale.getLanguage();

        // Matches on the ISO language code only, so a region such as "en_GB" maps to the same
        // Language as "en".
        return Language.nullableValueOf(language);
    }

    private Language getFallbackLanguage()
    {
        return APP_FALLBACK_LANGUAGE;
    }

    /**
     * Null until initialize() has run.
     */
    public Language getAppLanguage()
    {
        return mAppLanguage; // a default value is guaranteed by determineAppLanguage()
    }

    /**
     * Returns the list of enabled languages that appear in e.g. language sections.
     *
     * @return the list of enabled languages that appear in e.g. language sections.
     */
    public List<Language> getEnabledLanguages()
    {
        List<Language> enabledLanguages = getConfigEnabledLanguages();
        return enabledLanguages != null ? enabledLanguages : ALL_SUPPORTED_LANGUAGES; // Returns the global languages enum array if null is returned
    }

    /**
     * Explicitly sets and applies a preferred user language.
     */
    public void setUserPreferredLanguage(Language language)
    {
        DataController.getInstance().getUserSharedPreferences().setUserLanguage(language.name());

        applyApplicationLanguage(language, AppLanguageSource.USER);
    }

    public void setIntentForcedLanguage(Intent intent)
    {
        Language forcedLanguage = getIntentForcedLanguage(intent);

        // Once a language came from an intent it is not replaced by another intent-forced
        // language.
        if (forcedLanguage != null && mAppLanguage != forcedLanguage && mLanguageSource != AppLanguageSource.INTENT_FORCE)
        {
            applyApplicationLanguage(forcedLanguage, AppLanguageSource.INTENT_FORCE);
        }
    }

    // Creates a Context from the specified context with the app language's Locale set as the current one
    public Context newLocalizedContext(Context context)
    {
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(mAppLanguage.getLocale());
        return context.createConfigurationContext(configuration);
    }

    private enum AppLanguageSource
    {
        DEFAULT_FALLBACK,
        DEVICE,
        CONFIG_FORCE,
        INTENT_FORCE,
        USER
    }
}
