/*
 * Smooths a stream of compass angles: average() keeps one running value and pulls it toward each
 * new reading by a weighted mean, leaving it unchanged when the change is 1 or less. When old and
 * new readings lie more than 180 apart, both are mirrored about ±90 before blending and the result
 * is mirrored back, so the blend moves across the ±180 seam.
 */
package com.garsavex.map;

/**
 * Smoothes compass values by calculating the
 * weighted average values of previous and current
 * values
 */
public final class CompassSmoother
{
	private static final double WEIGHT_NEW_VALUE = 5.0;

	private static final double WEIGHT_OLD_VALUE = 95.0;

	private static final double MOTION_THRESHOLD = 8.0;

	private static final double RASTER = 1.0;

	/**
	 * Double.MAX_VALUE marks that no reading has been seen yet, so the first call returns its
	 * input as is.
	 */
	private double currValue = Double.MAX_VALUE;

	public double average(double value)
	{
		if (currValue == Double.MAX_VALUE)
		{
			currValue = value;
		} else
		{
			double diff = Math.abs(currValue - value);

			if (diff > 180.0)
			{
				// Example: current 170, new -170 gives diff 340 and 20 after the wrap. The
				// mirrored values are 10 and -10, the blend gives about 4.07, and mirroring back
				// gives about 175.93.
				currValue = translateToNegative(adapt(360.0 - diff, translateToPositive(currValue), translateToPositive(value)));
			} else
			{
				currValue = adapt(diff, currValue, value);
			}
		}

		return currValue;
	}

	private double adapt(double diff, double oldVal, double newVal)
	{
		if (diff > MOTION_THRESHOLD)
		{
			// Jumps above the threshold weight the new value 40 (5 × 8) against 95, divided by
			// their sum 135. For example, old 10 and new -10 give (950 - 400) / 135 ≈ 4.07.
			oldVal = (oldVal * WEIGHT_OLD_VALUE + newVal * WEIGHT_NEW_VALUE * MOTION_THRESHOLD) / 135.0;
		} else if (diff > RASTER)
		{
			oldVal = (oldVal * WEIGHT_OLD_VALUE + newVal * WEIGHT_NEW_VALUE) / 100.0;
		}
		return oldVal;
	}

	private double translateToNegative(double value)
	{
		if (value > 0)
		{
			value = 90 - value + 90;
		} else if (value < 0)
		{
			value = (-90) - value + (-90);
		}
		return value;
	}

	private double translateToPositive(double bearing)
	{
		if (bearing > 90)
		{
			bearing = 90 - (bearing - 90);
		} else if (bearing < -90)
		{
			bearing = (-90) - (bearing + 90);
		}

		return bearing;
	}
}
