/*
 * Wraps a chapter row together with a Tour so that a tour can be listed like a chapter. Title,
 * image URL and external URL come from the Tour, while the prices and the discount are read from
 * facts in the guide's database. Building from a Tour alone copies a null chapter, so every
 * inherited field keeps its default, and marks the tour as related, which hides its formatted
 * price. Discount text is cached in mDiscountText: "" means not yet looked up, null means looked
 * up and absent, and any other value is the result.
 */
package com.garsavex.models;

import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseType;
import com.garsavex.helpers.CurrencyConverter;
import com.garsavex.helpers.TwLog;

import java.math.BigDecimal;
import java.sql.SQLException;

public class SscTourContainer extends ServerSideChapter {

    private Tour mTour;

    private boolean mRelatedTour;

    private String mDiscountText = "";
    private static final long serialVersionUID = 183058776843742948L;

    public SscTourContainer(ServerSideChapter chap, Tour tour) {
        super(chap);
        mTour = tour;
    }

    /**
     * Chains to the copy constructor with a null chapter, so the guide id and language stay at
     * their defaults.
     */
    public SscTourContainer(Tour tour) {
        this(null, tour);
        mRelatedTour = true;
    }

    public Tour getTour() {
        return mTour;
    }

    /**
     * Requires a non-null tour, as do getTitle and getExternalUrl, because getTour() is
     * dereferenced.
     */
    @Override
    public String getExternalImageUrl() {
        return getTour().imageUrl;
    }

    @Override
    public String getTitle() {
        return getTour().name;
    }

    /**
     * Prefers the tour's eurocent price and falls back to the TOUR_PRICE_SORT_EUROCENTS fact.
     * BigDecimal.valueOf(unscaled, digits) shifts the decimal point by the euro's fraction digits,
     * so 12345 with 2 digits becomes 123.45. Returns null when there is no price or when the
     * lookup or parsing fails.
     */
    public Double getRawEuroPrice() {
        try {
            Long rawEurocentsPrice = null;
            if (mTour != null) {
                rawEurocentsPrice = mTour.priceEurocents;
            } else {
                final Fact fact = DBHelperFactory
                        .getHelper(getGuideId(), DatabaseType.GUIDES).getFactDao()
                        .findFact(this, getLanguage(), FactType.TOUR_PRICE_SORT_EUROCENTS);
                if (fact != null) {
                    rawEurocentsPrice = Long.parseLong(fact.getValue());
                }
            }
            if (rawEurocentsPrice != null) {
                int digits = CurrencyConverter.CURRENCY_EUR.getDefaultFractionDigits();
                // convert cents to euros
                return BigDecimal.valueOf(rawEurocentsPrice, digits).doubleValue();
            }
        } catch (SQLException | NumberFormatException e) {
            TwLog.w(getClass(), "unable to get cents price fact from ssc", e);
        }
        return null;
    }

    /**
     * Only the initial "" triggers a lookup. Each branch then leaves null or the fact's value, so
     * later calls return the cache even after a failed query.
     */
    public String getDiscountText() {
        if (mDiscountText != null && mDiscountText.isEmpty()) {
            Location loc = getLocation();
            // A missing location id (0) or a missing language ends the lookup with a cached null,
            // without querying.
            if (loc == null || loc.getLocationId() == 0 || getLanguage() == null) {
                mDiscountText = null;
            } else {
                String tmp = null;
                mDiscountText = null;
                final Fact fact;
                try {
                    fact = DBHelperFactory
                            .getHelper(getGuideId(), DatabaseType.GUIDES).getFactDao()
                            .findFact(getLocation(), getLanguage(), FactType.DISCOUNT_PERCENT);

                    if (fact != null) {
                        tmp = fact.getValue();
                    }
                    // An empty fact value is treated as absent and leaves the cache at null.
                    if (tmp != null && !tmp.isEmpty()) {
                        mDiscountText = tmp;
                    }
                    return mDiscountText;
                } catch (SQLException e) {
                    TwLog.w(getClass(), "Unable to get discount fact for location " + getTitle() + ".", e);
                    return mDiscountText;
                }
            }
            return mDiscountText;
        } else {
            // either already have the value, or no more call doing this.
            return mDiscountText;
        }
    }

    /**
     * Returns "" for a related tour that has a tour attached. Otherwise it returns the RATES
     * fact's text, or null when that fact is missing or the query fails.
     */
    public String getFormattedEuroPrice() {
        if (mTour != null && mRelatedTour) {
            // related tours don't want to show their price.
            return "";
        }
        try {
            final Fact fact = DBHelperFactory
                    .getHelper(getGuideId(), DatabaseType.GUIDES).getFactDao()
                    .findFact(this, getLanguage(), FactType.RATES);

            if (fact != null) {
                return fact.getValue();
            }
        } catch (SQLException | NumberFormatException e) {
            TwLog.w(getClass(), "unable to get formatted price fact from ssc", e);
        }
        return null;
    }

    public String getExternalUrl() {
        return getTour().url;
    }

    public boolean isRelatedTour() {
        return mRelatedTour;
    }
}
