/*
 * Declares conversion of a double amount into a BigDecimal in three shapes: between any two
 * currencies, from euro, and to euro. Each shape accepts either Currency objects or ISO code
 * strings, and either an explicit rounding mode or none.
 */
package com.garsavex.helpers;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Currency;

/**
 * Converts amounts of money between currencies. Methods throw UnsupportedOperationException when
 * no exchange rate is known, and those taking ISO codes throw IllegalArgumentException for a code
 * that is not ISO 4217.
 */
public interface CurrencyConverter {
    /**
     * A shared euro Currency instance, available to every implementation and caller.
     */
    Currency CURRENCY_EUR = Currency.getInstance("EUR");

    /**
     * Rounds half up: 2.345 rounded to two places becomes 2.35, and -2.345 becomes -2.35.
     */
    RoundingMode DEFAULT_ROUNDING_MODE = RoundingMode.HALF_UP;

    BigDecimal convert(Currency sourceCurrency, Currency targetCurrency, double sourceAmount, RoundingMode roundingMode);

    BigDecimal convert(Currency sourceCurrency, Currency targetCurrency, double sourceAmount);

    BigDecimal convert(String sourceCurrencyCode, String targetCurrencyCode, double sourceAmount);

    BigDecimal convert(String sourceCurrencyCode, String targetCurrencyCode, double sourceAmount, RoundingMode roundingMode);

    BigDecimal fromEuro(Currency targetCurrency, double sourceAmount, RoundingMode roundingMode);

    BigDecimal fromEuro(Currency targetCurrency, double sourceAmount);

    BigDecimal fromEuro(String targetCurrencyCode, double sourceAmount);

    BigDecimal fromEuro(String targetCurrencyCode, double sourceAmount, RoundingMode roundingMode);

    BigDecimal toEuro(Currency sourceCurrency, double sourceAmount, RoundingMode roundingMode);

    BigDecimal toEuro(Currency sourceCurrency, double sourceAmount);

    BigDecimal toEuro(String sourceCurrencyCode, double sourceAmount);

    BigDecimal toEuro(String sourceCurrencyCode, double sourceAmount, RoundingMode roundingMode);
}
