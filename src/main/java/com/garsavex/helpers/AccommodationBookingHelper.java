/*
 * Static helpers for accommodation booking: they map a booking provider to its colours and logo
 * drawables, fill a booking URL template by replacing placeholder tokens, and format prices.
 * getFormattedBookingUrl builds a tracking label from the event source, the guide's full or
 * preview state, the form factor and the active A/B tests. It then inserts the preferred currency,
 * picks check-in and check-out dates, and writes them back to user preferences, so the stored
 * dates carry over between calls. The class cannot be instantiated.
 */
package com.garsavex.helpers;

import android.content.Context;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.garsavex.DataController;
import com.garsavex.R;
import com.garsavex.analytics.AbTestConfig;
import com.garsavex.analytics.AccommodationEventLabel;
import com.garsavex.guide.GuideDataModel;
import com.garsavex.guide.GuideManager;
import com.garsavex.models.AccommodationBookingProvider;
import com.garsavex.models.DeviceInfo;

import java.math.RoundingMode;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public final class AccommodationBookingHelper {

    /**
     * Throws even when reached through reflection, so the class stays purely static.
     */
    private AccommodationBookingHelper() {
        throw new IllegalAccessError("This class should not be instantiated!");
    }

    /**
     * Only BOOKING_COM has its own background colour and every other provider gets lightest grey;
     * a null provider makes the enum switch throw NullPointerException.
     */
    @ColorInt
    public static int getBackgroundColor(@NonNull final AccommodationBookingProvider accomBookingProvider, @NonNull final Context context) {
        switch (accomBookingProvider) {
            case BOOKING_COM:
                return ContextCompat.getColor(context, R.color.accommodation_booking_provider_booking_com_background);
            default:
                return ContextCompat.getColor(context, R.color.lightest_grey);
        }
    }

    /**
     * Same pattern as the background: BOOKING_COM gets its own accent and all others get the app
     * accent colour.
     */
    @ColorInt
    public static int getAccentColor(@NonNull final AccommodationBookingProvider accomBookingProvider, @NonNull final Context context) {
        switch (accomBookingProvider) {
            case BOOKING_COM:
                return ContextCompat.getColor(context, R.color.accommodation_booking_provider_booking_com_accent);
            default:
                return ContextCompat.getColor(context, R.color.color_accent);
        }
    }

    /**
     * ARUBA and HOTELS_COMBINED use the same drawable for dark and light; providers with no logo
     * get the empty drawable instead of an invalid id.
     */
    @DrawableRes
    public static int getDarkLogoResId(@NonNull final AccommodationBookingProvider accomBookingProvider) {
        switch (accomBookingProvider) {
            case BOOKING_COM:
                return R.drawable.ic_accommodation_booking_provider_booking_com_dark;

            case ARUBA:
                return R.drawable.ic_accommodation_booking_provider_visit_aruba;

            case HOTELS_COMBINED:
                return R.drawable.ic_accommodation_booking_provider_hotels_combined;

            default:
                return R.drawable.empty;
        }
    }

    @DrawableRes
    public static int getLightLogoResId(@NonNull final AccommodationBookingProvider accomBookingProvider) {
        switch (accomBookingProvider) {
            case BOOKING_COM:
                return R.drawable.ic_accommodation_booking_provider_booking_com_light;

            case ARUBA:
                return R.drawable.ic_accommodation_booking_provider_visit_aruba;

            case HOTELS_COMBINED:
                return R.drawable.ic_accommodation_booking_provider_hotels_combined;

            default:
                return R.drawable.empty;
        }
    }

    /**
     * Placeholder tokens in the URL template. String.replace swaps every occurrence, and a token
     * with no value to fill it stays in the URL as is.
     */
    private static final String BOOKING_URL_PARAMETER_TW_LABEL = "TW_LABEL";
    private static final String BOOKING_URL_PARAMETER_TW_CURRENCY = "TW_CURRENCY";
    private static final String BOOKING_URL_PARAMETER_TW_CI_DAY = "TW_CI_DAY";
    private static final String BOOKING_URL_PARAMETER_TW_CI_MONTH = "TW_CI_MONTH";
    private static final String BOOKING_URL_PARAMETER_TW_CI_YEAR = "TW_CI_YEAR";
    private static final String BOOKING_URL_PARAMETER_TW_CO_DAY = "TW_CO_DAY";
    private static final String BOOKING_URL_PARAMETER_TW_CO_MONTH = "TW_CO_MONTH";
    private static final String BOOKING_URL_PARAMETER_TW_CO_YEAR = "TW_CO_YEAR";

    @NonNull
    @SuppressWarnings("ConstantConditions")
    public static String getFormattedBookingUrl(@NonNull final String bookingUrl,
                                                @Nullable final AccommodationEventLabel source,
                                                final int guideId,
                                                @Nullable final Date checkInDate,
                                                @Nullable final Date checkOutDate,
                                                @NonNull final Context context) {
        // The annotation is not enforced at runtime, so null is rejected explicitly; the warning
        // suppression covers this check against a @NonNull parameter.
        if (bookingUrl == null) throw new IllegalArgumentException("URL must not be null!");
        String formattedUrl = bookingUrl;

        // TW_LABEL is filled only when a source is given.
        if (source != null) {
            final GuideManager guideManager = GuideManager.getInstance();
            final GuideDataModel guideDataModel = guideManager.getCurrentGuideList().getGuideDataModel(guideId);
            // The suffix is _FULL when isValue() is true and _PREVIEW when false, and it is
            // omitted when the guide id is not in the current guide list.
            String formattedSource = source.toString() + (guideDataModel != null ? (guideDataModel.isValue() ? "_FULL" : "_PREVIEW") : "")
                    + context.getString(R.string.accommodation_booking_source_postfix);

            // Tablets add "_tablet_" and an underscore always follows, then each active test
            // appears as key_test_value joined by underscores. For example, source HOTEL on a
            // tablet with test ("color","b") gives HOTEL_FULL, then the postfix, then
            // _tablet__color_test_b.
            formattedSource += (DeviceInfo.getFormFactor() == FormFactor.TABLET ? "_tablet_" : "") + "_"
                    + StringUtils.join(
                    CollectionUtils.flatMap(AbTestConfig.get().getActiveTests(),
                            new Mapper<Map.Entry<String, String>, String>() {
                                @Override
                                public String apply(final Map.Entry<String, String> entry) {
                                    return entry.getKey() + "_test_" + entry.getValue();
                                }
                            }),
                    "_");

            // Replace label without shortening it
            formattedUrl = formattedUrl.replace(BOOKING_URL_PARAMETER_TW_LABEL, formattedSource.toUpperCase(Locale.US));
        }

        final String preferredCurrencyCode = DataController.getInstance().getUserSharedPreferences().getPreferredCurrencyCode();
        // With no preferred currency, the TW_CURRENCY token is left in the URL.
        if (preferredCurrencyCode != null) {
            formattedUrl = formattedUrl.replace(BOOKING_URL_PARAMETER_TW_CURRENCY, preferredCurrencyCode);
        }

        // Use the given dates if both are set, otherwise re-apply the stored ones
        // (falling back to today / the day after the check-in when they are missing or outdated).
        final UserSharedPreferences userSharedPreferences = DataController.getInstance().getUserSharedPreferences();
        final Date usedCheckInDate, usedCheckOutDate;

        // Caller dates are used only as a pair; if either one is null, both fall back to the
        // stored values.
        if (checkInDate != null && checkOutDate != null) {
            usedCheckInDate = checkInDate;
            usedCheckOutDate = checkOutDate;
        } else {
            final long now = System.currentTimeMillis();
            long storedCheckInDate = userSharedPreferences.getPreferredAccommodationBookingCheckInDate();

            // A stored 0 means unset, so the check-in defaults to now.
            if (storedCheckInDate == 0) {
                storedCheckInDate = now;
            }

            // Converting milliseconds to days truncates to whole days since the epoch, so
            // staleness is judged by UTC day. A check-in stored yesterday gives a smaller day
            // number than now, which resets it to now.
            final long truncatedCheckInDate = TimeUnit.DAYS.convert(storedCheckInDate, TimeUnit.MILLISECONDS);
            final long truncatedNow = TimeUnit.DAYS.convert(now, TimeUnit.MILLISECONDS);

            if (truncatedCheckInDate < truncatedNow) {
                userSharedPreferences.setPreferredAccommodationBookingCheckInDate(0);
                storedCheckInDate = now;
            }

            usedCheckInDate = new Date(storedCheckInDate);

            long storedCheckOutDate = userSharedPreferences.getPreferredAccommodationBookingCheckOutDate();

            if (storedCheckOutDate == 0) {
                // An unset check-out defaults to exactly 86,400,000 ms after the check-in.
                storedCheckOutDate = storedCheckInDate + TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS);
            }

            final long truncatedCheckOutDate = TimeUnit.DAYS.convert(storedCheckOutDate, TimeUnit.MILLISECONDS);
            // This compares against the effective check-in, which may have just been moved to now.
            // A check-out on an earlier day is moved to check-in plus one day, while a check-out
            // on the same day is kept.
            final long truncatedUsedCheckInDate = TimeUnit.DAYS.convert(storedCheckInDate, TimeUnit.MILLISECONDS);

            if (truncatedCheckOutDate < truncatedUsedCheckInDate) {
                storedCheckOutDate = storedCheckInDate + TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS);
                userSharedPreferences.setPreferredAccommodationBookingCheckOutDate(0);
            }

            usedCheckOutDate = new Date(storedCheckOutDate);
        }

        // The chosen dates are saved on both paths, caller-supplied ones included, so a later call
        // without dates reuses them.
        userSharedPreferences.setPreferredAccommodationBookingCheckInDate(usedCheckInDate.getTime());
        userSharedPreferences.setPreferredAccommodationBookingCheckOutDate(usedCheckOutDate.getTime());

        // The calendar uses the device's default time zone and locale, so the day written to the
        // URL can differ from the UTC day used in the checks above.
        final Calendar calendar = GregorianCalendar.getInstance();

        calendar.setTime(usedCheckInDate);

        // Calendar.MONTH is zero-based, hence the +1, so March gives 3. The values are not
        // zero-padded, so day 5 is written as 5.
        formattedUrl = formattedUrl
                .replace(BOOKING_URL_PARAMETER_TW_CI_DAY, String.valueOf(calendar.get(Calendar.DATE)))
                .replace(BOOKING_URL_PARAMETER_TW_CI_MONTH, String.valueOf(calendar.get(Calendar.MONTH) + 1))
                .replace(BOOKING_URL_PARAMETER_TW_CI_YEAR, String.valueOf(calendar.get(Calendar.YEAR)));

        calendar.setTime(usedCheckOutDate);

        formattedUrl = formattedUrl
                .replace(BOOKING_URL_PARAMETER_TW_CO_DAY, String.valueOf(calendar.get(Calendar.DATE)))
                .replace(BOOKING_URL_PARAMETER_TW_CO_MONTH, String.valueOf(calendar.get(Calendar.MONTH) + 1))
                .replace(BOOKING_URL_PARAMETER_TW_CO_YEAR, String.valueOf(calendar.get(Calendar.YEAR)));

        return formattedUrl;
    }

    /**
     * Passes null dates so the stored or default dates are used.
     */
    @NonNull
    public static String getFormattedBookingUrl(@NonNull final String bookingUrl, @Nullable final AccommodationEventLabel source, final int guideId, @NonNull final Context context) {
        return getFormattedBookingUrl(bookingUrl, source, guideId, null, null, context);
    }

    @NonNull
    public static String getFormattedPrice(final double price, @NonNull final String currencyCode, @NonNull final Context context, final boolean flooredEuroResult) {
        // A zero price, or a null or blank currency code, yields an empty string rather than a
        // formatted zero.
        if (price == 0 || currencyCode == null || currencyCode.trim().isEmpty()) return "";

        // Euro prices go through the euro-as-local formatter, and only that path uses
        // flooredEuroResult.
        if (currencyCode.equals(CurrencyConverter.CURRENCY_EUR.getCurrencyCode())) {
            return PriceDecorationHelper.formatEuroPriceAsLocal(price, context, flooredEuroResult);
        }

        // Other currencies are rounded up with CEILING.
        return PriceDecorationHelper.formatPrice(price, currencyCode, RoundingMode.CEILING, true);
    }
}
