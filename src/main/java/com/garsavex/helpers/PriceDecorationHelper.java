package com.garsavex.helpers;

import android.content.Context;

import com.garsavex.DataController;
import com.garsavex.R;
import com.garsavex.models.Language;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * Utility class for displaying product prices and other rounded numbers following
 * the user's preferred currency.
 */
public class PriceDecorationHelper {

    /**
     * Currencies with their own display symbol; the enum name must equal the stored currency code.
     */
    private enum AvailableCurrency {

        EUR("€"), USD("US$"), GBP("£"), CHF("CHF"), AUD("A$"), CAD("C$");

        private String mSymbol;

        AvailableCurrency(String symbol) {
            mSymbol = symbol;
        }

        /**
         * Returns this currency symbol.
         *
         * @return the currency symbol for this currency.
         */
        public String getSymbol() {
            return mSymbol;
        }

    }

    //
    // STATIC FIELDS
    //

    /** A map storing currency formats which can be reused directly for better performances. */
    private static final Map<String, DecimalFormat> CURRENCY_CONVERSION_FORMAT_CACHE = new HashMap<>();

    /**
     * Returns a {@link String} representing a euro price in the local currency, rounded up to an integer.
     *
     * @param euroPrice the euro price to convert to the local currency.
     * @param context a valid context.
     * @param decimalDigitsExpected specifies if the formatted price should show two fraction digits.
     *
     * @return a {@link String} representing the euro price in the local currency rounded to integer
     *         or {@code null} if {@code euroPrice} is {@code null}.
     */
    public static String formatEuroPriceAsLocal(final Double euroPrice, final Context context, final boolean decimalDigitsExpected) {
        // Zero is shown as the free label rather than a formatted amount.
        if (null == euroPrice) {
            return null;
        }
        if (0 == euroPrice) {
            return context.getString(R.string.guided_tour_price_level_free);
        }
        // we don't use 'ROUND_HALF_UP' but 'CEILING'. when the price would for example be 0.49 EUR,
        // 'ROUND_HALF_UP' would display 0 (euros), while 'CEILING' will display 1,
        // because we never want to display zero as price here.
        // → so let's pick up the preferred currency code ...
        String preferredCurrencyCode = DataController.getInstance().getUserSharedPreferences().getPreferredCurrencyCode();
        // Unknown or missing preferred codes fall back to USD before conversion.
        AvailableCurrency currency = AvailableCurrency.USD; // default currency ...
        for (AvailableCurrency c : AvailableCurrency.values()) {
            if (c.name().equals(preferredCurrencyCode)) {
                currency = c; // we matched the currency for real
                break;
            }
        }
        // → ... and let's try to convert euros to this preferred currency:
        BigDecimal localPrice;
        try {
            // Example: 0.49 EUR converted with ceiling never shows as 0; it becomes 1 after the
            // integer rounding below.
            localPrice = CurrencyConversionManager.getInstance().fromEuro(
                    currency.name(),
                    euroPrice,
                    RoundingMode.CEILING // always round UP and NEVER round DOWN
            );
        } catch (UnsupportedOperationException ignored) {
            // we fall back to EUR usage if that doesn't succeed,
            // so let's log and __use euro as fallback currency__
            TwLog.e(PriceDecorationHelper.class, "Can't convert from EUR to: " + currency);
            // we fall back to the conversion from EUR to EUR:
            localPrice = new BigDecimal(euroPrice);
            // ... also, we use EUR as fallback currency for symbol display
            currency = AvailableCurrency.EUR;
        }

        // round the converted price to an integer
        final double roundedPrice = localPrice.setScale(0, RoundingMode.CEILING).doubleValue();

        final Language language = LanguageManager.getInstance().getAppLanguage();

        // Lookup the cache to find the desired format.
        final String formatCacheKey = newCurrencyFormatCacheKey(currency.name(), language, decimalDigitsExpected, null);
        DecimalFormat format = CURRENCY_CONVERSION_FORMAT_CACHE.get(formatCacheKey);

        if (null == format) { // The format wasn't cached.
            format = newCurrencyFormat(currency.getSymbol(), language, decimalDigitsExpected, null);
            CURRENCY_CONVERSION_FORMAT_CACHE.put(formatCacheKey, format);
        }

        return format.format(roundedPrice);
    }

    /**
     * Returns a key used to store the currency format into a {@link HashMap} using {@code currencyCode},
     * {@code language}, {@code decimalDigitsExpected} and {@code roundingMode} as unique identifiers.
     *
     * @param currencyCode the code of the currency format; may be {@code null}.
     * @param language the language belonging to the currency.
     * @param decimalDigitsExpected whether the currency formatter should display the decimal digits.
     * @param roundingMode the rounding mode of the format; may be {@code null}.
     *
     * @return a {@link String} representing a key used to store the currency format into a {@link HashMap}.
     */
    private static String newCurrencyFormatCacheKey(final String currencyCode, final Language language, boolean decimalDigitsExpected, final RoundingMode roundingMode) {
        return currencyCode + "|" + language.name() + "|" + decimalDigitsExpected + "|" + roundingMode;
    }

    /**
     * Creates and returns a newly created currency format for the given {@code currencySymbol}, {@code language}
     * and {@code decimalDigitsExpected}.
     *
     * @param currencySymbol the {@link String} that will represent the currency.
     * @param language the local to be used for formatting the currency.
     * @param decimalDigitsExpected whether the currency format should display the decimal digits.
     * @param roundingMode the rounding mode used to round the price.
     *
     * @return a newly created {@link DecimalFormat} currency format.
     */
    private static DecimalFormat newCurrencyFormat(String currencySymbol, final Language language, boolean decimalDigitsExpected, RoundingMode roundingMode) {
        // Assumes the locale's currency instance is a DecimalFormat, or the cast fails.
        DecimalFormat format = (DecimalFormat) NumberFormat.getCurrencyInstance(language.getLocale());
        DecimalFormatSymbols decimalFormatSymbols = format.getDecimalFormatSymbols();
        // Replaces only the symbol; placement and separators follow the app language's locale.
        decimalFormatSymbols.setCurrencySymbol(currencySymbol);
        format.setDecimalFormatSymbols(decimalFormatSymbols);
        // Without a rounding mode the format keeps DecimalFormat's default half-even rounding.
        if (null != roundingMode) {
            format.setRoundingMode(roundingMode);
        }
        // At most two fraction digits; when decimals are not wanted, a whole number shows none.
        format.setMaximumFractionDigits(2);
        format.setMinimumFractionDigits(decimalDigitsExpected
                ? 2
                : 0
        );
        return format;
    }

    /**
     * Formats a price as a currency.
     *
     * @param priceToFormat the price float to be formatted.
     * @param currencyCode the currency code in the ISO 4217 currency standard.
     * @param roundingMode the rounding mode used to round the price.
     * @param wantDecimals whether if the currency format should display the decimal digits.
     *
     * @return the corresponding price {@link String}.
     */
    public static String formatPrice(final Double priceToFormat, final String currencyCode, final RoundingMode roundingMode, final boolean wantDecimals) {
        // try to convert to currency code to a currency symbol:
        String currencySymbol = currencyCode;
        // Codes without an entry are used verbatim as the displayed symbol.
        for (AvailableCurrency c : AvailableCurrency.values()) {
            if (c.name().equals(currencyCode)) {
                currencySymbol = c.getSymbol();
                break;
            }
        }

        final Language language = LanguageManager.getInstance().getAppLanguage();

        // Lookup the cache to find the desired format.
        final String formatCacheKey = newCurrencyFormatCacheKey(currencyCode, language, wantDecimals, roundingMode);
        DecimalFormat format = CURRENCY_CONVERSION_FORMAT_CACHE.get(formatCacheKey);

        if (null == format) { // The format wasn't cached.
            format = newCurrencyFormat(currencySymbol, language, wantDecimals, roundingMode);
            CURRENCY_CONVERSION_FORMAT_CACHE.put(formatCacheKey, format);
        }

        // A null price is passed straight to the formatter, which cannot format it.
        return format.format(priceToFormat);
    }

}
