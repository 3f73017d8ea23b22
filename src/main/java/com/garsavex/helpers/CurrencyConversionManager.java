package com.garsavex.helpers;

import com.j256.ormlite.stmt.QueryBuilder;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseType;
import com.garsavex.models.ExchangeRates;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.SQLException;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

/**
 * Every conversion goes through EUR using rates stored in the core database; EUR itself always has
 * a rate of 1.0 without a lookup.
 */
public class CurrencyConversionManager implements CurrencyConverter
{
	private CurrencyConversionManager()
	{}

	public static CurrencyConverter getInstance()
	{
		return LazyHolder.INSTANCE;
	}

	/**
	 * Converts money from a source set of currency to a target set of currency using given rounding mode.
	 *
	 * @param sourceCurrency - the source currency
	 * @param targetCurrency - the target currency
	 * @param sourceAmount   - the amount of money in the source currency
	 * @param roundingMode   - the rounding to be used for the conversion
	 *
	 * @return the converted money
	 *
	 * @throws UnsupportedOperationException when conversion cannot be performed for given arguments
	 */
	@Override
	public BigDecimal convert(Currency sourceCurrency, Currency targetCurrency, double sourceAmount,
							  RoundingMode roundingMode)
		throws UnsupportedOperationException
	{
		// Conversion takes two steps, and the intermediate EUR amount is rounded to 2 digits
		// before the second step. For example, 1 JPY at a rate of 130 per EUR gives 0.0077 EUR,
		// which rounds to 0.01, and converting that back gives 1 JPY at scale 0.
		double amountInEuro = toEuro(sourceCurrency, sourceAmount, roundingMode).doubleValue();
		return fromEuro(targetCurrency, amountInEuro, roundingMode);
	}

	/**
	 * Converts money from a source set of currency to a target set of currency using the default rounding mode.
	 *
	 * @param sourceCurrency - the source currency
	 * @param targetCurrency - the target currency
	 * @param sourceAmount   - the amount of money in the source currency
	 *
	 * @return the converted money
	 *
	 * @throws UnsupportedOperationException when conversion cannot be performed for given arguments
	 */
	@Override
	public BigDecimal convert(Currency sourceCurrency, Currency targetCurrency, double sourceAmount)
		throws UnsupportedOperationException
	{
		return convert(sourceCurrency, targetCurrency, sourceAmount, DEFAULT_ROUNDING_MODE);
	}

	/**
	 * Converts given amount of money in the Euro currency to the given set of currency using given rounding mode.
	 *
	 * @param targetCurrency - the target currency
	 * @param sourceAmount   - the amount of money in Euro
	 * @param roundingMode   - the rounding to be used for the conversion
	 *
	 * @return the converted money to the target currency
	 *
	 * @throws UnsupportedOperationException when conversion cannot be performed for given arguments
	 */
	@Override
	public BigDecimal fromEuro(Currency targetCurrency, double sourceAmount, RoundingMode roundingMode)
	{
		// The result gets the target currency's fraction digits, e.g. scale 2 for USD and 0 for
		// JPY.
		double exchangeRate = getExchangeRateFromEuro(targetCurrency);

		//we first multiply in double precision and then place the decimal points in BigDecimal's scale
		return BigDecimal.valueOf(sourceAmount * exchangeRate)
			.setScale(targetCurrency.getDefaultFractionDigits(), roundingMode);
	}

	/**
	 * Converts to given amount of money in the Euro currency from the given set of currency using given rounding mode.
	 *
	 * @param sourceCurrency - the source currency
	 * @param sourceAmount   - the amount of money in the source currency
	 * @param roundingMode   - the rounding to be used for the conversion
	 *
	 * @return the converted money to the Euro
	 *
	 * @throws UnsupportedOperationException when conversion cannot be performed for given arguments
	 */
	@Override
	public BigDecimal toEuro(Currency sourceCurrency, double sourceAmount,
							 RoundingMode roundingMode)
		throws UnsupportedOperationException
	{
		double exchangeRate = getExchangeRateToEuro(sourceCurrency);

		//we first multiply in double precision and then place the decimal points in BigDecimal's scale
		return BigDecimal.valueOf(sourceAmount * exchangeRate)
			.setScale(CURRENCY_EUR.getDefaultFractionDigits(), roundingMode);
	}

	/**
	 * Converts money from a source set of currency to a target set of currency using the default rounding mode.
	 *
	 * @param sourceCurrencyCode - the source currency iso code
	 * @param targetCurrencyCode - the target currency iso code
	 * @param sourceAmount       - the amount of money in the source currency
	 *
	 * @return the converted money
	 *
	 * @throws UnsupportedOperationException when conversion cannot be performed for given arguments
	 * @throws IllegalArgumentException      if any of the arguments is of a wrong format
	 */
	@Override
	public BigDecimal convert(String sourceCurrencyCode, String targetCurrencyCode, double sourceAmount)
		throws UnsupportedOperationException
	{
		return convert(sourceCurrencyCode, targetCurrencyCode, sourceAmount, DEFAULT_ROUNDING_MODE);
	}

	/**
	 * Converts money from a source set of currency to a target set of currency using given rounding mode.
	 *
	 * @param sourceCurrencyCode - the source currency iso code
	 * @param targetCurrencyCode - the target currency iso code
	 * @param sourceAmount       - the amount of money in the source currency
	 * @param roundingMode       - the rounding to be used for the conversion
	 *
	 * @return the converted money
	 *
	 * @throws UnsupportedOperationException when conversion cannot be performed for given arguments
	 * @throws IllegalArgumentException      if any of the arguments is of a wrong format
	 */
	@Override
	public BigDecimal convert(String sourceCurrencyCode, String targetCurrencyCode, double sourceAmount,
							  RoundingMode roundingMode)
		throws UnsupportedOperationException
	{
		// Currency.getInstance throws IllegalArgumentException for codes that are not ISO 4217 and
		// NullPointerException for null.
		return convert(Currency.getInstance(sourceCurrencyCode), Currency.getInstance(targetCurrencyCode),
			sourceAmount, roundingMode);
	}

	/**
	 * Converts given amount of money in the Euro currency to the given set of currency using the default rounding mode.
	 *
	 * @param targetCurrencyCode - the target currency
	 * @param sourceAmount       - the amount of money in Euro
	 *
	 * @return the converted money to the target currency
	 *
	 * @throws UnsupportedOperationException when conversion cannot be performed for given arguments
	 */
	@Override
	public BigDecimal fromEuro(Currency targetCurrencyCode, double sourceAmount)
		throws UnsupportedOperationException
	{
		return fromEuro(targetCurrencyCode, sourceAmount, DEFAULT_ROUNDING_MODE);
	}

	/**
	 * Converts given amount of money in the Euro currency to the given set of currency using the default rounding mode.
	 *
	 * @param targetCurrencyCode - the target currency iso code
	 * @param sourceAmount       - the amount of money in Euro
	 *
	 * @return the converted money to the target currency
	 *
	 * @throws UnsupportedOperationException when conversion cannot be performed for given arguments
	 * @throws IllegalArgumentException      if any of the arguments is of a wrong format
	 */
	@Override
	public BigDecimal fromEuro(String targetCurrencyCode, double sourceAmount)
		throws UnsupportedOperationException
	{
		return fromEuro(targetCurrencyCode, sourceAmount, DEFAULT_ROUNDING_MODE);
	}

	/**
	 * Converts given amount of money in the Euro currency to the given set of currency using given rounding mode.
	 *
	 * @param targetCurrencyCode - the target currency iso code
	 * @param sourceAmount       - the amount of money in Euro
	 * @param roundingMode       - the rounding to be used for the conversion
	 *
	 * @return the converted money to the target currency
	 *
	 * @throws UnsupportedOperationException when conversion cannot be performed for given arguments
	 * @throws IllegalArgumentException      if any of the arguments is of a wrong format
	 */
	@Override
	public BigDecimal fromEuro(String targetCurrencyCode, double sourceAmount, RoundingMode roundingMode)
		throws UnsupportedOperationException
	{
		return fromEuro(Currency.getInstance(targetCurrencyCode), sourceAmount, roundingMode);
	}

	/**
	 * Converts to given amount of money in the Euro currency from the given set of currency using the default rounding mode.
	 *
	 * @param sourceCurrency - the source currency
	 * @param sourceAmount   - the amount of money in the source currency
	 *
	 * @return the converted money to the Euro
	 *
	 * @throws UnsupportedOperationException when conversion cannot be performed for given arguments
	 */
	@Override
	public BigDecimal toEuro(Currency sourceCurrency, double sourceAmount)
		throws UnsupportedOperationException
	{
		return toEuro(sourceCurrency, sourceAmount, DEFAULT_ROUNDING_MODE);
	}

	/**
	 * Converts to given amount of money in the Euro currency from the given set of currency using the default rounding mode.
	 *
	 * @param sourceCurrencyCode - the source currency iso code
	 * @param sourceAmount       - the amount of money in the source currency
	 *
	 * @return the converted money to the Euro
	 *
	 * @throws UnsupportedOperationException when conversion cannot be performed for given arguments
	 * @throws IllegalArgumentException      if any of the arguments is of a wrong format
	 */
	@Override
	public BigDecimal toEuro(String sourceCurrencyCode, double sourceAmount)
		throws UnsupportedOperationException
	{
		return toEuro(sourceCurrencyCode, sourceAmount, DEFAULT_ROUNDING_MODE);
	}

	/**
	 * Converts to given amount of money in the EUR currency from the given set of currency using given rounding mode.
	 *
	 * @param sourceCurrencyCode - the source currency iso code
	 * @param sourceAmount       - the amount of money in the source currency
	 * @param roundingMode       - the rounding to be used for the conversion
	 *
	 * @return the converted money to the Euro
	 *
	 * @throws UnsupportedOperationException when conversion cannot be performed for given arguments
	 * @throws IllegalArgumentException      if any of the arguments is of a wrong format
	 */
	@Override
	public BigDecimal toEuro(String sourceCurrencyCode, double sourceAmount,
							 RoundingMode roundingMode)
		throws UnsupportedOperationException
	{
		return toEuro(Currency.getInstance(sourceCurrencyCode), sourceAmount, roundingMode);
	}

	/**
	 * Returns the exchange rate from the EUR currency (1 EUR) to the given target CURRENCY.
	 *
	 * @param targetCurrency the target currency
	 *
	 * @return the exchange rate from EUR to the given target CURRENCY.
	 *
	 * @throws UnsupportedOperationException if exchange rate could not be found for the given target CURRENCY
	 */
	private double getExchangeRateFromEuro(Currency targetCurrency) throws UnsupportedOperationException
	{
		// An equals check lets EUR return 1.0 without touching the database.
		if (CURRENCY_EUR.equals(targetCurrency))
			return 1.0;

		try
		{
			QueryBuilder<ExchangeRates, Void> qb = DBHelperFactory.getHelper(DatabaseType.CORE)
				.getExchangeRatesDao().queryBuilder();

			// Only rows going from EUR are queried, and the target code is upper-cased so the
			// match does not depend on case.
			qb.where().eq("currency_from", CURRENCY_EUR.getCurrencyCode()).and()
				.eq("currency_to", targetCurrency.getCurrencyCode().toUpperCase(Locale.US));

			List<ExchangeRates> foundExchangeRates = qb.query();

			// If several rows match, the first row returned is used.
			if (!foundExchangeRates.isEmpty())
				return foundExchangeRates.get(0).getExchangeRate();
		}
		catch (SQLException e)
		{
			// An SQL failure is logged and then reported the same way as a missing rate, through
			// the exception thrown below.
			e.printStackTrace();
			TwLog.e(ExchangeRates.class, "Exchange rate for currency: " + targetCurrency + " was not found!");
		}

		throw new UnsupportedOperationException(
			"Can't find exchange rate from CURRENCY_EUR to " + targetCurrency);
	}

	/**
	 * Returns the exchange rate from the given target CURRENCY to the EUR currency.
	 *
	 * @param targetCurrency the target currency
	 *
	 * @return the exchange rate from the given target CURRENCY to EUR.
	 *
	 * @throws UnsupportedOperationException if exchange rate could not be found for the given target CURRENCY
	 */
	private double getExchangeRateToEuro(Currency targetCurrency) throws UnsupportedOperationException
	{
		if (CURRENCY_EUR.equals(targetCurrency))
			return 1.0;

		// The rate to EUR is the reciprocal of the stored rate from EUR. A stored rate of 0 gives
		// Infinity.
		return 1 / getExchangeRateFromEuro(targetCurrency);
	}

	private static final class LazyHolder
	{
		private static final CurrencyConversionManager INSTANCE = new CurrencyConversionManager();
	}
}
