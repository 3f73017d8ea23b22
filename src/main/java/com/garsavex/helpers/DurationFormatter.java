/*
 * Formats a non-negative duration as text in whichever TimeUnit suits its size, using thresholds
 * with whole-number start values. Builder, which needs a Context, collects thresholds starting
 * with a zero threshold. The constructor sorts them once by start value in the smallest unit used,
 * and format tries them in that order, printing the first one reached, floored to its decimals.
 * Symbols for seconds and longer are looked up through the stored Context each time format runs.
 */
package com.garsavex.helpers;

import android.content.Context;

import com.garsavex.R;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class DurationFormatter {
    private final List<DurationFormatterThreshold> mThresholds;
    private final Context context;

    private DurationFormatter(List<DurationFormatterThreshold> thresholds, Context context) {
        this.context = context;
        this.mThresholds = thresholds;

        Set<TimeUnit> unitsUsed = new HashSet<TimeUnit>();
        for (DurationFormatterThreshold threshold : thresholds) {
            unitsUsed.add(threshold.getTimeUnit());
        }
        List<TimeUnit> allUnits = new ArrayList<TimeUnit>(Arrays.asList(TimeUnit.values()));
        allUnits.retainAll(unitsUsed); // enum order runs from smallest to largest unit

        final TimeUnit smallestUnit = allUnits.get(0);
        Collections.sort(mThresholds, ComparatorFactory.newDoubleComparator(new ThresholdConvertedValueExtractor(smallestUnit), false));
    }

    public String format(long value, TimeUnit unit) {
        if (value < 0) { throw new IllegalArgumentException("Value must be positive!"); }
        if (unit == null) { throw new IllegalArgumentException("Unit must not be null!"); }

        // Null only if no threshold is reached, which cannot happen with the Builder's zero
        // threshold and a non-negative value.
        String result = null;
        for (DurationFormatterThreshold threshold : mThresholds){
            // TimeUnit.convert returns a whole count truncated toward zero, so the next lines add
            // back the leftover as a fraction.
            double converted = threshold.getTimeUnit().convert(value, unit);
            double minor = value - (unit.convert((long) converted, threshold.getTimeUnit()));
            // Counts the source units in one threshold unit. It is 0 when the threshold unit is
            // smaller than the source unit; there is then no leftover and the division is skipped.
            // For example, 5400 SECONDS to HOURS gives 1 with a leftover of 5400 - 3600 = 1800 and
            // a divisor of 3600, so 1.5.
            double minorDivisor = unit.convert(1, threshold.getTimeUnit());
            if (minorDivisor > 0) { converted += minor / minorDivisor; }
            if (converted < threshold.getValue()) { continue; }
            // Flooring keeps whole units at zero decimals: 90 seconds becomes 1.5 minutes, printed
            // as 1 with the minutes symbol.
            result = BigDecimal.valueOf(converted).setScale(threshold.getDecimalPlaces(), BigDecimal.ROUND_FLOOR)
                    + " " + getUnitSymbol(threshold.getTimeUnit());
            break;
        }

        return result;
    }

    // move this to the enum?
    private String getUnitSymbol(TimeUnit unit) {
        // Sub-second units use fixed symbols, while seconds and longer use localised strings from
        // the Context.
        String symbol;
        switch (unit) {
            case NANOSECONDS: symbol = "ns";
                break;
            case MICROSECONDS: symbol = "\u03BCs";
                break;
            case MILLISECONDS: symbol = "ms";
                break;
            case SECONDS: symbol = context.getString(R.string.seconds_short);
                break;
            case MINUTES: symbol = context.getString(R.string.minutes_short);
                break;
            case HOURS: symbol = context.getString(R.string.hours_short);
                break;
            case DAYS: symbol = context.getString(R.string.days_short);
                break;
            default:
                throw new IllegalArgumentException("Unhandled unit: " + unit);
        }
        return symbol;
    }

    private static class ThresholdConvertedValueExtractor implements DoublePropertyExtractor<DurationFormatterThreshold> {
        private TimeUnit mSmallestUnit;

        private ThresholdConvertedValueExtractor(TimeUnit smallestUnit) {
            mSmallestUnit = smallestUnit;
        }

        @Override
        public double extract(DurationFormatterThreshold object) {
            // Converting to the smallest used unit only multiplies, so nothing is truncated; for
            // example, 1 HOURS with SECONDS as the smallest unit gives 3600.
            return mSmallestUnit.convert(object.getValue(), object.getTimeUnit());
        }
    }

    /**
     * One step of the scale: from mValue upward in mTimeUnit, values are shown with mDecimalPlaces
     * digits. The constructor rejects a null unit, a negative start and decimals outside 0 to 4.
     */
    private static class DurationFormatterThreshold {
        private TimeUnit mTimeUnit;
        private long mValue;
        private int mDecimalPlaces;

        private DurationFormatterThreshold(long value, TimeUnit unit, int decimalPlaces) {
            if (unit == null) { throw new IllegalArgumentException("Must specify a TimeUnit for the threshold!"); }
            if (value < 0) { throw new IllegalArgumentException("The minimum allowed threshold start value is 0!"); }
            if (decimalPlaces < 0 || decimalPlaces > 4) { throw new IllegalArgumentException("The supported number of decimal places is 0..4!"); }
            mTimeUnit = unit;
            mValue = value;
            mDecimalPlaces = decimalPlaces;
        }

        public TimeUnit getTimeUnit() {
            return mTimeUnit;
        }

        public long getValue() {
            return mValue;
        }

        public int getDecimalPlaces() {
            return mDecimalPlaces;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            DurationFormatterThreshold that = (DurationFormatterThreshold) o;

            return Double.compare(that.mValue, mValue) == 0 && mDecimalPlaces == that.mDecimalPlaces && mTimeUnit == that.mTimeUnit;

        }

        @Override
        public int hashCode() {
            int result;
            long temp;
            temp = Double.doubleToLongBits(mValue);
            result = (int) (temp ^ (temp >>> 32));
            result = 31 * result + mTimeUnit.hashCode();
            result = 31 * result + mDecimalPlaces;
            return result;
        }

        @Override
        public String toString() {
            return "DistanceFormatterThreshold{" +
                    "mValue=" + mValue +
                    ", mTimeUnit=" + mTimeUnit +
                    ", mDecimalPlaces=" + mDecimalPlaces +
                    '}';
        }
    }

    public static class Builder {
        private List<DurationFormatterThreshold> mThresholds;
        private final Context context;

        private Builder(Context context) {
            this.context = context;
            mThresholds = new ArrayList<DurationFormatterThreshold>();
        }

        public Builder(TimeUnit initialUnit, int initialDecimalPlaces, Context context) {
            this(context);
            // The zero threshold in the initial unit catches any value below all other thresholds.
            addThreshold(0, initialUnit, initialDecimalPlaces);
        }

        public Builder addThreshold(long value, TimeUnit unit, int decimalPlaces) {
            DurationFormatterThreshold threshold = new DurationFormatterThreshold(value, unit, decimalPlaces);
            mThresholds.add(threshold);
            return this;
        }

        public DurationFormatter build() {
            // Single use: the formatter keeps and sorts this same list, so the reference is
            // dropped after building and a second build throws.
            if (mThresholds == null) { throw new IllegalStateException("Already built, please use a new Builder!"); }

            DurationFormatter formatter = new DurationFormatter(mThresholds, context);
            mThresholds = null;
            return formatter;
        }
    }

    /**
     * Example results: 45 seconds gives 45 with the seconds symbol, 5400 seconds gives 1.5 hours,
     * and 36 hours gives 1.5 days.
     */
    public static DurationFormatter getDefault(Context context) {
        return new DurationFormatter.Builder(TimeUnit.SECONDS, 0, context)
                .addThreshold(1, TimeUnit.MINUTES, 0)
                .addThreshold(1, TimeUnit.HOURS, 1)
                .addThreshold(1, TimeUnit.DAYS, 1)
                .build();
    }
}
