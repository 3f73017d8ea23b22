/*
 * Collects device facts for the app through one lazily created singleton: telephony data, locale,
 * form factor, IP address and a stable client hash. initialize must run first, because every
 * method that reads the stored context or telephony manager fails with a NullPointerException
 * until then. getUaHash keeps an MD5 of the Android ID in user preferences. On first startup it
 * swaps that hash for an MD5 of the install ID when the hash is in a set of known invalid IDs.
 * That set is cached in a volatile field, loaded from an internal file or a bundled raw resource,
 * and refreshed from a remote text file by refreshInvalidClientIdsAsync.
 */
package com.garsavex.models;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.core.os.ConfigurationCompat;

import com.garsavex.DataController;
import com.garsavex.R;
import com.garsavex.api.ApiManager;
import com.garsavex.helpers.CollectionUtils;
import com.garsavex.helpers.FileHelper;
import com.garsavex.helpers.FormFactor;
import com.garsavex.helpers.LanguageManager;
import com.garsavex.helpers.Mapper;
import com.garsavex.helpers.StorageHelper;
import com.garsavex.helpers.StorageManager;
import com.garsavex.helpers.StringUtils;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.TwPair;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.network.ConnectionListener;
import com.garsavex.network.NetworkManager;
import com.garsavex.network.Request;
import com.garsavex.network.TextRequest;
import com.garsavex.network.TextResponse;

import java.io.File;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

public class DeviceInfo implements Serializable {

    public static final String MANUFACTURER_NAME_SONY = "Sony";

    /**
     * True when the os.arch property contains "64", e.g. "aarch64" gives true and "armv7l" gives
     * false; an empty or missing property gives false.
     */
    public static final boolean IS_64_BIT = !TextUtils.isEmpty(System.getProperty("os.arch")) &&
            System.getProperty("os.arch").contains("64");
    /**
     * Heap limit threshold depends on form factor: 96 MiB on tablets, 64 MiB otherwise, so an 80
     * MiB maxMemory counts as constrained on a tablet but not on a phone.
     */
    public static final boolean IS_MEMORY_CONSTRAINED = Runtime.getRuntime().maxMemory() <
            ((getFormFactor() == FormFactor.TABLET ? 96 : 64) * 1024 * 1024);
    /**
     * Both brand and manufacturer must equal "chromium" exactly; the comparison is case-sensitive.
     */
    public static final boolean IS_CHROME_OS = Build.BRAND.equals("chromium") &&
            Build.MANUFACTURER.equals("chromium");
    private static final String DIGEST_ALGORITHM = "MD5";
    /**
     * Turns empty lines into null so the set built from a split text file does not hold blank
     * entries.
     */
    private static final Mapper<String, String> NON_EMPTY_STRING_MAPPER =
            new Mapper<String, String>() {
                @Override
                public String apply(String value) {
                    return value.isEmpty() ? null : value;
                }
            };
    /**
     * Name of the file in internal storage that holds the last downloaded invalid-ID set as a
     * serialized object.
     */
    private static final String CACHED_INVALID_CLIENT_IDS_FILE_NAME = "invalid_user_client_ids.txt";
    private static final long serialVersionUID = 6591474027373601234L;

    private Context mApplicationContext;
    private TelephonyManager mTelephonyManager;
    /**
     * Written only through the synchronized setter, and read without a lock by
     * getCachedInvalidClientIds and the network callback; volatile makes a new set visible to
     * other threads.
     */
    private volatile Set<String> mCachedInvalidClientIds;

    private DeviceInfo () {

    }

    /**
     * The holder class is initialised on the first call, so the instance is created once and the
     * JVM's class initialisation makes that thread-safe.
     */
    public static DeviceInfo getInstance(){
        return LazyHolder.INSTANCE;
    }

    /**
     * Only the first call takes effect; later calls keep the first context and telephony manager.
     */
    public void initialize(Context context) {
        if (mApplicationContext != null) {
            return;
        }

        mApplicationContext = context;
        mTelephonyManager =
                (TelephonyManager) mApplicationContext.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * Returns the stored hash, or a new MD5 of the Android ID if none is stored. On first startup,
     * a hash found in the invalid-ID set is replaced by an MD5 of the install ID. The result is
     * always written back to preferences.
     */
    public String getUaHash() {
        String invalidUaHash = null;
        UserSharedPreferences prefs = DataController.getInstance().getUserSharedPreferences();
        String uaHash = prefs.getUaHash();

        if (uaHash == null) {
            uaHash = generateUaHash();
        }

        // The replacement only happens on first startup, so a hash kept from earlier runs is never
        // swapped out later.
        if (prefs.isFirstStartup() &&
                getCachedInvalidClientIds().contains(uaHash)) {
            // the invalid hash is still registered, even if no replacement could be built
            invalidUaHash = uaHash;
            try {
                uaHash = StringUtils.digest(getInstallId().toString(), DIGEST_ALGORITHM);
            } catch (NoSuchAlgorithmException e) {
                TwLog.e(getClass(), "Could not MD5 digest install ID for ua_hash fallback!", e);
            }
        }

        // Stored before registering, so any later call reads the replacement and does not detect
        // the invalid hash again.
        prefs.setUaHash(uaHash);

        // The old hash is handed to registerDeviceAsync with the app language only when it was
        // found in the invalid set.
        if (invalidUaHash != null) {
            ApiManager.getInstance().registerDeviceAsync(
                    invalidUaHash,
                    mApplicationContext,
                    LanguageManager.getInstance().getAppLanguage());
        }

        return uaHash;
    }

    /**
     * Creates and stores a random UUID on the first call; later calls parse the stored string, so
     * the value stays the same across runs.
     */
    public UUID getInstallId() {
        UserSharedPreferences prefs = DataController.getInstance().getUserSharedPreferences();
        String installIdString = prefs.getInstallId();
        UUID installId;

        if (installIdString == null) {
            installId = UUID.randomUUID();
            installIdString = installId.toString();
        } else {
            // UUID.fromString throws IllegalArgumentException if the stored preference is not a
            // well-formed UUID.
            installId = UUID.fromString(installIdString);
        }

        prefs.setInstallId(installIdString);
        return installId;
    }

    @SuppressLint("HardwareIds")
    private String generateUaHash() {
        try {
            String hashBase = Settings.Secure.getString(mApplicationContext.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            return StringUtils.digest(hashBase, DIGEST_ALGORITHM);
        } catch (NoSuchAlgorithmException e) {
            TwLog.e(getClass(), "no such algorithm:" + DIGEST_ALGORITHM);
            return null;
        }
    }

    private Set<String> getCachedInvalidClientIds() {
        // A missing or empty cache triggers a reload from the internal file. If that file holds an
        // empty set, the field stays empty, the raw-resource fallback is skipped, and the next
        // call tries the file again.
        if (mCachedInvalidClientIds == null || mCachedInvalidClientIds.isEmpty()) {
            setCachedInvalidClientIds((Set<String>) FileHelper.loadObject(new File(StorageManager.getInstance().getInternalFilesDir(),
                    CACHED_INVALID_CLIENT_IDS_FILE_NAME)));
        }

        // Still null means the internal file could not supply a set, so the bundled resource is
        // split on '\n' and used instead.
        if (mCachedInvalidClientIds == null) {
            setCachedInvalidClientIds(CollectionUtils.mapUniqueNotNull(
                    Arrays.asList(StringUtils.split(StorageHelper.inputStreamToString(
                            mApplicationContext.getResources().openRawResource(R.raw.invalid_user_client_ids)),
                            '\n')),
                    NON_EMPTY_STRING_MAPPER));
        }

        return mCachedInvalidClientIds;
    }

    /**
     * Synchronized so that assignments from the network callback and from the loader don't
     * interleave.
     */
    private synchronized void setCachedInvalidClientIds(Set<String> list) {
        mCachedInvalidClientIds = list;
    }

    /**
     * Does nothing after first startup, because getUaHash only checks the set on first startup.
     */
    public void refreshInvalidClientIdsAsync() {
        if (!DataController.getInstance().getUserSharedPreferences().isFirstStartup()) {
            return;
        }

        final TextRequest request;

        try {
            request =
                    new TextRequest(mApplicationContext.getString(R.string.invalid_client_ids_file_url));
        } catch (MalformedURLException e) {
            TwLog.e(getClass(), "Could not create request for invalid client IDs!");
            return;
        }

        NetworkManager.getInstance().executeAsync(request, new ConnectionListener<TextResponse>() {
            @Override
            public void onStart(Request<TextResponse> request) {

            }

            @Override
            public void onError(Request<TextResponse> request, Exception e) {
                TwLog.e(DeviceInfo.this.getClass(), "Could not refresh invalid client IDs file!", e);
            }

            @Override
            public void onFinish(Request<TextResponse> request,
                                 TextResponse response) {
                // On a non-OK status the current cached set and file stay as they were.
                if (!response.isHttpStatusOk()) {
                    TwLog.e(DeviceInfo.this.getClass(),
                            "Could not refresh invalid client IDs file, got status: " +
                                    response.getHttpStatusCode());
                    return;
                }

                // The new set replaces the cache before it is written, so the write below persists
                // exactly this downloaded set for the next getCachedInvalidClientIds load.
                setCachedInvalidClientIds(CollectionUtils.mapUniqueNotNull(
                        Arrays.asList(StringUtils.split(response.getText(),
                                '\n')), NON_EMPTY_STRING_MAPPER));

                FileHelper.writeObject(mCachedInvalidClientIds,
                        new File(StorageManager.getInstance().getInternalFilesDir(),
                                CACHED_INVALID_CLIENT_IDS_FILE_NAME));
            }

            @Override
            public void onCancel(Request<TextResponse> request) {
            }
        });
    }

    /**
     * This and the following telephony getters return null instead of an empty string, so callers
     * only need a null check for "unknown".
     */
    public String getNetworkOperatorId() {
        String networkOperator = mTelephonyManager.getNetworkOperator();

        if (TextUtils.isEmpty(networkOperator)) {
            networkOperator = null;
        }

        return networkOperator;
    }

    public String getNetworkOperatorName() {
        String networkOperatorName = mTelephonyManager.getNetworkOperatorName();

        if (TextUtils.isEmpty(networkOperatorName)) {
            networkOperatorName = null;
        }

        return networkOperatorName;
    }

    public String getNetworkCountryIso() {
        String networkCountryIso = mTelephonyManager.getNetworkCountryIso();

        if (TextUtils.isEmpty(networkCountryIso)) {
            networkCountryIso = null;
        }

        return networkCountryIso;
    }

    public String getSimOperatorId() {
        String simOperatorId = mTelephonyManager.getSimOperator();

        if (TextUtils.isEmpty(simOperatorId)) {
            simOperatorId = null;
        }

        return simOperatorId;
    }

    public String getSimOperatorName() {
        String simOperatorName = mTelephonyManager.getSimOperatorName();

        if (TextUtils.isEmpty(simOperatorName)) {
            simOperatorName = null;
        }

        return simOperatorName;
    }

    public String getSimCountryIso() {
        String simCountryIso = mTelephonyManager.getSimCountryIso();

        if (TextUtils.isEmpty(simCountryIso)) {
            simCountryIso = null;
        }

        return simCountryIso;
    }

    /**
     * Country part of the first system locale, e.g. "US" for en_US; a language-only locale such as
     * "en" gives null.
     */
    public String getLocaleCountryIso() {
        String localeCountryIso = getSystemLocale().getCountry();

        if (TextUtils.isEmpty(localeCountryIso)) {
            localeCountryIso = null;
        }

        return localeCountryIso;
    }

    /**
     * Reads all four values up front, then prefers a complete pair, SIM before network, then a
     * lone ID, then a lone name. E.g. SIM ID "26201" with no SIM name and a full network pair
     * returns the network pair.
     */
    public TwPair<String, String> newMostCompleteOperatorIdAndNamePair() {
        String operatorId = getSimOperatorId();
        String operatorName = getSimOperatorName();
        String fallbackOperatorId = getNetworkOperatorId();
        String fallbackOperatorName = getNetworkOperatorName();

        if (operatorId != null && operatorName != null) {
            // 1. return full pair from the SIM card, which is the best case scenario
            return TwPair.of(operatorId, operatorName);
        } else if (fallbackOperatorId != null && fallbackOperatorName != null) {
            // 2. fallback to the pair from the network
            return TwPair.of(fallbackOperatorId, fallbackOperatorName);
        } else if (operatorId != null) {
            // 3. fallback to the operator ID from the SIM card
            return TwPair.of(operatorId, null);
        } else if (fallbackOperatorId != null) {
            // 4. fallback to the operator ID from the network
            return TwPair.of(fallbackOperatorId, null);
        } else if (operatorName != null) {
            // 5. fallback to the operator name from the SIM card
            return TwPair.of(null, operatorName);
        } else if (fallbackOperatorName != null) {
            // 6. fallback to the operator name from the network
            return TwPair.of(null, fallbackOperatorName);
        } else {
            // 7. we did not find a single meaningful value from the SIM card or
            // network, return an empty pair
            return TwPair.of(null, null);
        }
    }

    /**
     * Falls back from SIM country to network country to locale country, e.g. SIM "" and network
     * "de" returns "de"; null only when all three are empty.
     */
    public String getCountryIso() {
        String countryIso = mTelephonyManager.getSimCountryIso();

        if (TextUtils.isEmpty(countryIso)) {
            countryIso = mTelephonyManager.getNetworkCountryIso();
        }

        if (TextUtils.isEmpty(countryIso)) {
            countryIso = getSystemLocale().getCountry();
        }

        return TextUtils.isEmpty(countryIso) ? null : countryIso;
    }

    /**
     * Builds the device info block from two parallel lists: the name and the value at the same
     * index are paired, so both lists must be kept in the same order and length.
     */
    public String getDeviceInfoHtml(Context context) {

        List<String> deviceInfoName = new ArrayList<>();
        deviceInfoName.add(context.getString(R.string.feedback_param_platform));
        deviceInfoName.add(context.getString(R.string.feedback_param_form_factor));
        deviceInfoName.add(context.getString(R.string.feedback_param_user_client_id));
        deviceInfoName.add(context.getString(R.string.feedback_param_os_version));
        deviceInfoName.add(context.getString(R.string.feedback_param_app_version));
        deviceInfoName.add(context.getString(R.string.feedback_param_app_identifier));
        deviceInfoName.add(context.getString(R.string.feedback_param_device_model));
        deviceInfoName.add(context.getString(R.string.feedback_param_market_id));

        List<String> deviceInfoContent = new ArrayList<>();
        deviceInfoContent.add(context.getString(R.string.feedback_param_platform_android));
        deviceInfoContent.add(getFormFactor().toLowerCase());
        // Calls getUaHash, which may write preferences and start a device registration on first
        // startup.
        deviceInfoContent.add(DeviceInfo.getInstance().getUaHash());
        deviceInfoContent.add(String.valueOf(Build.VERSION.RELEASE));
        // The contains check is true, so nothing is appended and the entry is the version literal
        // as is.
        deviceInfoContent.add("6.13.5 (219)" + ("release".toLowerCase().contains("release") ? "" : " release"));
        deviceInfoContent.add("com.garsavex".replace("com.garsavex.", ""));
        deviceInfoContent.add(String.valueOf(Build.MODEL));
        deviceInfoContent.add(String.valueOf(context.getResources().getInteger(R.integer.market_id)));

        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("<br><br>");
        // Each label gets underscores replaced by spaces and is upper-cased with Locale.US, e.g.
        // "form_factor" becomes "FORM FACTOR".
        for (int i = 0, size = deviceInfoName.size(); i < size; ++i) {
            stringBuilder.append("<br>")
                    .append(deviceInfoName.get(i).replace("_", " ")
                            .toUpperCase(Locale.US))
                    .append("</i>")
                    .append(": ")
                    .append(deviceInfoContent.get(i));
        }

        return stringBuilder.toString();
    }

    /**
     * Uses the system configuration rather than an activity's, so the answer does not depend on
     * the current window.
     */
    public static FormFactor getFormFactor() {
        final Configuration configuration = Resources.getSystem().getConfiguration();

        // Car, watch and television UI modes win regardless of screen size; every other mode is
        // decided by screen metrics.
        switch (configuration.uiMode & Configuration.UI_MODE_TYPE_MASK) {
            case Configuration.UI_MODE_TYPE_CAR:
                return FormFactor.CAR;

            case Configuration.UI_MODE_TYPE_WATCH:
                return FormFactor.WATCH;

            case Configuration.UI_MODE_TYPE_TELEVISION:
                return FormFactor.TV;

            default:
                // Phone needs both a smallest width under 600dp and a layout size below LARGE,
                // e.g. 411dp NORMAL gives PHONE, while 600dp or a LARGE layout gives TABLET.
                if (configuration.smallestScreenWidthDp < 600 &&
                        (Resources.getSystem().getConfiguration().screenLayout &
                                Configuration.SCREENLAYOUT_SIZE_MASK) < Configuration.SCREENLAYOUT_SIZE_LARGE) {
                    return FormFactor.PHONE;
                } else {
                    return FormFactor.TABLET;
                }
        }
    }

    public static Locale getSystemLocale() {
        final Configuration configuration = Resources.getSystem().getConfiguration();
        // Returns the first, highest-priority locale of the system locale list.
        return ConfigurationCompat.getLocales(configuration).get(0);
    }

    /**
     * Returns the first non-loopback address in interface enumeration order, IPv4 or IPv6 alike,
     * or "" when enumeration fails or nothing is found.
     */
    public static String getIpAddress() {
        final List<NetworkInterface> interfaces;
        final String defaultIp = "";

        try {
            interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
        } catch (final Exception e) {
            TwLog.w(DeviceInfo.class, "Error while trying to retrieve IP address from device!", e);
            return defaultIp;
        }

        for (final NetworkInterface interfaceIp : interfaces) {
            final List<InetAddress> addresses = Collections.list(interfaceIp.getInetAddresses());

            for (final InetAddress address : addresses) {
                if (!address.isLoopbackAddress()) {
                    String hostAddress = address.getHostAddress();
                    final boolean isIPV4 = hostAddress.indexOf(':') < 0;

                    if (isIPV4) {
                        TwLog.i(DeviceInfo.class, "Found IPv4 address: " + hostAddress);
                        return hostAddress;
                    } else {
                        // Strips the scope suffix, e.g. "fe80::1%wlan0" becomes "fe80::1".
                        int indexOfZoneId = hostAddress.indexOf('%');
                        if (indexOfZoneId >= 0) {
                            hostAddress = hostAddress.substring(0, indexOfZoneId);
                        }

                        TwLog.i(DeviceInfo.class, "Found IPv6 address: " + hostAddress);
                        return hostAddress;
                    }
                }
            }
        }

        TwLog.i(DeviceInfo.class, "No IP address found for device!");
        return defaultIp;
    }

    /**
     * Needs initialize to have run; false only when the phone type is PHONE_TYPE_NONE.
     */
    public boolean supportsTelephony() {
        return mTelephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Holder idiom: the instance is created when getInstance first touches this class.
     */
    private static final class LazyHolder {
        private static DeviceInfo INSTANCE = new DeviceInfo();
    }
}
