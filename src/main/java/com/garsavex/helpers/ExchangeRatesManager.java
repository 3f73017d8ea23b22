/*
 * Stores exchange rates from euros as ExchangeRates rows in the core database. The rates are
 * parsed from a string of currency:rate entries separated by semicolons, inside a transaction
 * where the helper supports one. A single shared instance is reached through getInstance.
 */
package com.garsavex.helpers;

import com.j256.ormlite.dao.Dao;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseHelper;
import com.garsavex.database.DatabaseType;
import com.garsavex.models.ExchangeRates;

import java.util.concurrent.Callable;

public class ExchangeRatesManager {
    /**
     * The holder class is initialised on the first getInstance call, so the instance is created
     * lazily and only once.
     */
    private static final class LazyHolder {
        private static final ExchangeRatesManager INSTANCE = new ExchangeRatesManager();
    }

    public static ExchangeRatesManager getInstance() {
        return LazyHolder.INSTANCE;
    }

    public void parseAndStoreEuroExchangeRates(final String exchangeRatesFromEuroCSV) throws Exception {
        DatabaseHelper helper = DBHelperFactory.getHelper(DatabaseType.CORE);
        final Dao<ExchangeRates, ?> exchangeRatesDao = helper.getExchangeRatesDao();

        helper.doInTransactionIfSupported(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                String[] ratePairs = exchangeRatesFromEuroCSV.split(";");
                for (String rate : ratePairs) {
                    // Skips empty entries, such as the one after a trailing semicolon.
                    if (rate.length() == 0) { continue; }

                    String[] parts = rate.split(":");
                    // An entry without exactly one colon is logged and stops the import without
                    // throwing; entries before it have already been passed to create.
                    if (parts.length != 2) {
                        TwLog.e(getClass(), "Importing exchange rates - inconsistent state: " + exchangeRatesFromEuroCSV + " specifically: " + rate);
                        return null;
                    }

                    ExchangeRates exchangeRates = new ExchangeRates();
                    exchangeRates.setCurrencyFrom("EUR");
                    exchangeRates.setCurrencyTo(parts[0]);
                    // A rate that is not a valid float makes parseFloat throw
                    // NumberFormatException out of call.
                    exchangeRates.setExchangeRate(Float.parseFloat(parts[1]));
                    exchangeRatesDao.create(exchangeRates);
                }
                return null;
            }
        });
    }
}
