/*
 * ORMLite row for one currency conversion, holding the source and target currency and a float
 * rate. The uniqueCombo flags allow at most one row per from/to pair, and canBeNull forbids a row
 * without both currencies.
 */
package com.garsavex.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "ExchangeRates")
public class ExchangeRates implements Serializable {

    public static final String COLUMN_CURRENCY_FROM = "currency_from";
    public static final String COLUMN_CURRENCY_TO = "currency_to";
    public static final String COLUMN_EXCHANGE_RATE = "exchange_rate";

    /**
     * The currency pair columns form a composite unique key, so the same pair can't be stored
     * twice.
     */
    private static final long serialVersionUID = -5546676359843828844L;
    @DatabaseField(columnName = COLUMN_CURRENCY_FROM, canBeNull = false, uniqueCombo = true)
    private String mCurrencyFrom;
    @DatabaseField(columnName = COLUMN_CURRENCY_TO, canBeNull = false, uniqueCombo = true)
    private String mCurrencyTo;
    /**
     * Stored as a float with no conversion; a row with no set rate stores 0.
     */
    @DatabaseField(columnName = COLUMN_EXCHANGE_RATE)
    private float mExchangeRate;

    public String getCurrencyFrom() {
        return mCurrencyFrom;
    }

    public void setCurrencyFrom(String mCurrencyFrom) {
        this.mCurrencyFrom = mCurrencyFrom;
    }

    public String getCurrencyTo() {
        return mCurrencyTo;
    }

    public void setCurrencyTo(String mCurrencyTo) {
        this.mCurrencyTo = mCurrencyTo;
    }

    public float getExchangeRate() {
        return mExchangeRate;
    }

    public void setExchangeRate(float mExchangeRate) {
        this.mExchangeRate = mExchangeRate;
    }

}
