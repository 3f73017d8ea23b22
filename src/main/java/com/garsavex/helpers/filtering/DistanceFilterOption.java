/*
 * Immutable distance filter value kept as a fraction of a maximum range, so one option fits both
 * metric and imperial units. getRangeMeters scales the fraction against either 1500 meters or 5280
 * feet converted to meters, and equals and hashCode both work on the rounded fraction.
 */
package com.garsavex.helpers.filtering;

import com.garsavex.helpers.DistanceUnit;

public class DistanceFilterOption implements PlaceFilterOption
{
    public static final int MAXIMUM_RANGE_FEET = 5280;
    public static final int MAXIMUM_RANGE_METERS = 1500;

    public static final int MINIMUM_RANGE_FEET = 300;
    public static final int MINIMUM_RANGE_METERS = 100;

    public static final int RANGE_STEP_SIZE_METERS = 5;
    public static final int RANGE_STEP_SIZE_FEET = 20;

    /**
     * Default option covering the whole maximum range, a fraction of 1.0.
     */
    public static final DistanceFilterOption DEFAULT = new DistanceFilterOption(1.0);

    /**
     * A fraction of the maximum value, rounded to two decimal places.
     */
    public final double fractionOfMax;


    public DistanceFilterOption(double fractionOfMax)
    {
        // The cast applies to the rounded long before the division, so the division is in double:
        // 0.456 becomes round(45.6) = 46, then 0.46.
        this.fractionOfMax = (double) Math.round(fractionOfMax * 100) / 100;
    }


    public double getRangeMeters(boolean metric)
    {
        double max = (metric ? MAXIMUM_RANGE_METERS : DistanceUnit.METERS.convert(MAXIMUM_RANGE_FEET, DistanceUnit.FEET));
        return max * fractionOfMax;
    }


    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }

        if (o == null || getClass() != o.getClass())
        {
            return false;
        }

        DistanceFilterOption that = (DistanceFilterOption) o;
        // Double.compare treats NaN as equal to itself and 0.0 and -0.0 as different, which
        // matches the bit-based hashCode below.
        return (Double.compare(that.fractionOfMax, fractionOfMax) == 0);
    }


    @Override
    public int hashCode()
    {
        long temp = Double.doubleToLongBits(fractionOfMax);
        return (int) (temp ^ (temp >>> 32));
    }


    @Override
    public String toString()
    {
        return "DistanceFilterOption{" +
               "fractionOfMax=" + fractionOfMax +
               '}';
    }
}
