/*
 * Formats a non-negative distance as text in whichever unit suits its size, using thresholds that
 * each pair a start value and unit with a number of decimal places. Builder collects the
 * thresholds, starting with a zero threshold, and build passes them to the constructor, which
 * sorts them once by start value in the smallest unit used. format converts the input into each
 * threshold's unit in that order and prints the first threshold reached, floored to its decimals.
 * getDefaultForLocale supplies imperial thresholds for the US and metric ones elsewhere.
 */
package com.garsavex.helpers;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class DistanceFormatter {
    private List<DistanceFormatterThreshold> mThresholds;

    private DistanceFormatter(List<DistanceFormatterThreshold> thresholds) {
        this.mThresholds = thresholds;

        // Finds the smallest unit among the thresholds so every start value can be compared in one
        // unit; allUnits is not empty here because the public Builder constructor always adds its
        // initial threshold.
        Set<DistanceUnit> unitsUsed = new HashSet<DistanceUnit>();
        for (DistanceFormatterThreshold threshold : thresholds) {
            unitsUsed.add(threshold.getDistanceUnit());
        }
        List<DistanceUnit> allUnits = new ArrayList<DistanceUnit>(Arrays.asList(DistanceUnit.values()));
        allUnits.retainAll(unitsUsed); // enum order runs from smallest to largest unit

        final DistanceUnit smallestUnit = allUnits.get(0);
        // The sort order decides which threshold format tries first, since format stops at the
        // first one reached; the sort works in place on the Builder's own list.
        Collections.sort(mThresholds, ComparatorFactory.newDoubleComparator(new ThresholdConvertedValueExtractor(smallestUnit), false));
    }

    public String format(double value, DistanceUnit unit) {
        if (value < 0) { throw new IllegalArgumentException("Value must be positive!"); }
        if (unit == null) { throw new IllegalArgumentException("Unit must not be null!"); }

        // Stays null only if no threshold is reached; a Builder-made formatter has a zero
        // threshold, which any non-negative value reaches.
        String result = null;
        for (DistanceFormatterThreshold threshold : mThresholds){
            // Example with the US defaults checked from the largest threshold down: 500 feet is
            // about 0.095 miles, below both mile thresholds, then 166.67 yards, which reaches 10
            // yards and gives "166 yd".
            double converted = threshold.getDistanceUnit().convert(value, unit);
            if (converted < threshold.getValue()) { continue; }
            // ROUND_FLOOR drops digits instead of rounding, so 1.29 miles at one decimal prints as
            // 1.2, not 1.3.
            result = BigDecimal.valueOf(converted).setScale(threshold.getDecimalPlaces(), BigDecimal.ROUND_FLOOR)
                    + " " + getUnitSymbol(threshold.getDistanceUnit());
            break;
        }

        return result;
    }

    // move this to the enum?
    private String getUnitSymbol(DistanceUnit unit) {
        // Throws for a DistanceUnit constant that has no case here, so a new unit needs a symbol
        // added.
        String symbol;
        switch (unit) {
            case CENTIMETERS:
                symbol = "cm";
                break;
            case INCHES:
                symbol = "in";
                break;
            case FEET:
                symbol = "ft";
                break;
            case YARDS:
                symbol = "yd";
                break;
            case METERS:
                symbol = "m";
                break;
            case KILOMETERS:
                symbol = "km";
                break;
            case MILES:
                symbol = "mi";
                break;
            default:
                throw new IllegalArgumentException("Unhandled unit: " + unit);
        }
        return symbol;
    }

    /**
     * Gives a threshold's start value in the smallest unit used; for example, 10 yards with FEET
     * as the smallest unit is YARDS.toFeet(10), which is 30 feet.
     */
    private static class ThresholdConvertedValueExtractor implements DoublePropertyExtractor<DistanceFormatterThreshold> {
        private DistanceUnit mSmallestUnit;

        private ThresholdConvertedValueExtractor(DistanceUnit smallestUnit) {
            mSmallestUnit = smallestUnit;
        }

        @Override
        public double extract(DistanceFormatterThreshold object) {
            return mSmallestUnit.convert(object.getValue(), object.getDistanceUnit());
        }
    }

    /**
     * One step of the scale: values from mValue upward, in mDistanceUnit, are shown with
     * mDecimalPlaces digits. The constructor rejects a null unit, a negative start and decimals
     * outside 0 to 4.
     */
    private static class DistanceFormatterThreshold {
        private DistanceUnit mDistanceUnit;
        private double mValue;
        private int mDecimalPlaces;

        private DistanceFormatterThreshold(double value, DistanceUnit unit, int decimalPlaces) {
            if (unit == null) { throw new IllegalArgumentException("Must specify a DistanceUnit for the threshold!"); }
            if (value < 0) { throw new IllegalArgumentException("The minimum allowed threshold start value is 0!"); }
            if (decimalPlaces < 0 || decimalPlaces > 4) { throw new IllegalArgumentException("The supported number of decimal places is 0..4!"); }
            mDistanceUnit = unit;
            mValue = value;
            mDecimalPlaces = decimalPlaces;
        }

        public DistanceUnit getDistanceUnit() {
            return mDistanceUnit;
        }

        public double getValue() {
            return mValue;
        }

        public int getDecimalPlaces() {
            return mDecimalPlaces;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            DistanceFormatterThreshold that = (DistanceFormatterThreshold) o;

            return Double.compare(that.mValue, mValue) == 0 && mDecimalPlaces == that.mDecimalPlaces && mDistanceUnit == that.mDistanceUnit;

        }

        @Override
        public int hashCode() {
            int result;
            long temp;
            temp = Double.doubleToLongBits(mValue);
            result = (int) (temp ^ (temp >>> 32));
            result = 31 * result + mDistanceUnit.hashCode();
            result = 31 * result + mDecimalPlaces;
            return result;
        }

        @Override
        public String toString() {
            return "DistanceFormatterThreshold{" +
                    "mValue=" + mValue +
                    ", mDistanceUnit=" + mDistanceUnit +
                    ", mDecimalPlaces=" + mDecimalPlaces +
                    '}';
        }
    }

    public static class Builder {
        private List<DistanceFormatterThreshold> mThresholds;

        private Builder() {
            mThresholds = new ArrayList<DistanceFormatterThreshold>();
        }

        public Builder(DistanceUnit initialUnit, int initialDecimalPlaces) {
            this();
            // The zero threshold in the initial unit catches every value below all other
            // thresholds.
            addThreshold(0, initialUnit, initialDecimalPlaces);
        }

        public Builder addThreshold(double value, DistanceUnit unit, int decimalPlaces) {
            DistanceFormatterThreshold threshold = new DistanceFormatterThreshold(value, unit, decimalPlaces);
            mThresholds.add(threshold);
            return this;
        }

        public DistanceFormatter build() {
            // mThresholds is set to null after building because the formatter keeps and sorts that
            // same list; a second build throws, and a later addThreshold fails on the null list.
            if (mThresholds == null) { throw new IllegalStateException("Already built, please use a new Builder!"); }

            DistanceFormatter formatter = new DistanceFormatter(mThresholds);
            mThresholds = null;
            return formatter;
        }
    }

    public static DistanceFormatter getDefaultForLocale(Locale locale) {
        // Country codes are compared ignoring case, and every other country gets metric. For
        // example, 1500 metres is 1.5 km and reaches the 1 km threshold at one decimal, while 800
        // metres falls through to "800 m".
        if (locale.getCountry().toLowerCase().equals(Locale.US.getCountry().toLowerCase())) {
            return new DistanceFormatter.Builder(DistanceUnit.FEET, 0)
                    .addThreshold(10, DistanceUnit.YARDS, 0)
                    .addThreshold(0.25, DistanceUnit.MILES, 1)
                    .addThreshold(20, DistanceUnit.MILES, 0)
                    .build();
        } else {
            return new DistanceFormatter.Builder(DistanceUnit.METERS, 0)
                    .addThreshold(1, DistanceUnit.KILOMETERS, 1)
                    .addThreshold(20, DistanceUnit.KILOMETERS, 0)
                    .build();
        }
    }
}
