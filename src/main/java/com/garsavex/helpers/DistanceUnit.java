/*
 * Converts distances between seven units, from centimetres up to miles; each constant overrides a
 * conversion to every unit. convert on the target unit calls the matching to-method on the source
 * unit: KILOMETERS.convert(2500, METERS) runs METERS.toKilometers(2500), which is 2500 / (C5 / C4)
 * = 2.5. The ratios come from each unit's length in centimetres. Enum order runs from smallest to
 * largest unit, which the formatters rely on when they pick the smallest unit used.
 */
package com.garsavex.helpers;

public enum DistanceUnit {
    /**
     * Centimeters (smallest unit)
     */
    CENTIMETERS {
        // The parameter named time holds a distance amount expressed in sourceUnit.
        public double convert(double time, DistanceUnit sourceUnit) {
            return sourceUnit.toCentimeters(time);
        }
        public double toCentimeters(double d) { return d; }
        // Going to a larger unit divides by the ratio of lengths, with no rounding or clamping;
        // for example, 254 cm / (2.54 / 1.0) is 100 inches.
        public double toInches(double d) { return d / (C1 / C0); }
        public double toFeet(double d) { return d / (C2 / C0); }
        public double toYards(double d) { return d / (C3 / C0); }
        public double toMeters(double d) { return d / (C4 / C0); }
        public double toKilometers(double d) { return d / (C5 / C0); }
        public double toMiles(double d) { return d / (C6 / C0); }
    },
    /**
     * Inches
     */
    INCHES {
        public double convert(double time, DistanceUnit sourceUnit) {
            return sourceUnit.toInches(time);
        }
        // Going to a smaller unit multiplies through x, which clamps large inputs and rounds to
        // four decimals; MAX divided by the ratio is the largest input whose product still fits in
        // a double.
        public double toCentimeters(double d) {return x(d, C1/C0, MAX/(C1/C0)); }
        public double toInches(double d) { return d; }
        public double toFeet(double d) { return d / (C2 / C1); }
        public double toYards(double d) { return d / (C3 / C1); }
        public double toMeters(double d) { return d / (C4 / C1); }
        public double toKilometers(double d) { return d / (C5 / C1); }
        public double toMiles(double d) { return d / (C6 / C1); }
    },
    /**
     * Feet
     */
    FEET {
        public double convert(double time, DistanceUnit sourceUnit) {
            return sourceUnit.toFeet(time);
        }
        public double toCentimeters(double d) {return x(d, C2/C0, MAX/(C2/C0)); }
        public double toInches(double d) { return x(d, C2/C1, MAX/(C2/C1)); }
        public double toFeet(double d) { return d; }
        public double toYards(double d) { return d / (C3 / C2); }
        public double toMeters(double d) { return d / (C4 / C2); }
        public double toKilometers(double d) { return d / (C5 / C2); }
        public double toMiles(double d) { return d / (C6 / C2); }
    },
    /**
     * Yards
     */
    YARDS {
        public double convert(double time, DistanceUnit sourceUnit) {
            return sourceUnit.toYards(time);
        }
        public double toCentimeters(double d) {return x(d, C3/C0, MAX/(C3/C0)); }
        public double toInches(double d) { return x(d, C3/C1, MAX/(C3/C1)); }
        public double toFeet(double d) { return x(d, C3/C2, MAX/(C3/C2)); }
        public double toYards(double d) { return d; }
        public double toMeters(double d) { return d / (C4 / C3); }
        public double toKilometers(double d) { return d / (C5 / C3); }
        public double toMiles(double d) { return d / (C6 / C3); }
    },
    /**
     * Meters
     */
    METERS {
        public double convert(double time, DistanceUnit sourceUnit) {
            return sourceUnit.toMeters(time);
        }
        public double toCentimeters(double d) {return x(d, C4/C0, MAX/(C4/C0)); }
        public double toInches(double d) { return x(d, C4/C1, MAX/(C4/C1)); }
        public double toFeet(double d) { return x(d, C4/C2, MAX/(C4/C2)); }
        public double toYards(double d) { return x(d, C4/C3, MAX/(C4/C3)); }
        public double toMeters(double d) { return d; }
        public double toKilometers(double d) { return d / (C5 / C4); }
        public double toMiles(double d) { return d / (C6 / C4); }
    },
    /**
     * Kilometers
     */
    KILOMETERS {
        public double convert(double time, DistanceUnit sourceUnit) {
            return sourceUnit.toKilometers(time);
        }
        public double toCentimeters(double d) {return x(d, C5/C0, MAX/(C5/C0)); }
        public double toInches(double d) { return x(d, C5/C1, MAX/(C5/C1)); }
        public double toFeet(double d) { return x(d, C5/C2, MAX/(C5/C2)); }
        public double toYards(double d) { return x(d, C5/C3, MAX/(C5/C3)); }
        public double toMeters(double d) { return x(d, C5/C4, MAX/(C5/C4)); }
        public double toKilometers(double d) { return d; }
        public double toMiles(double d) { return d / (C6 / C5); }
    },
    /**
     * Miles (largest unit)
     */
    MILES {
        public double convert(double time, DistanceUnit sourceUnit) {
            return sourceUnit.toMiles(time);
        }
        // MILES multiplies by C6 / Cn for every smaller unit; for example, toFeet(1) is x(1,
        // 160934 / 30.48, ...), which rounds to 5279.9869.
        public double toCentimeters(double d) {return x(d, C6/C0, MAX/(C6/C0)); }
        public double toInches(double d) { return x(d, C6/C1, MAX/(C6/C1)); }
        public double toFeet(double d) { return x(d, C6/C2, MAX/(C6/C2)); }
        public double toYards(double d) { return x(d, C6/C3, MAX/(C6/C3)); }
        public double toMeters(double d) { return x(d, C6/C4, MAX/(C6/C4)); }
        public double toKilometers(double d) { return x(d, C6/C5, MAX/(C6/C5)); }
        public double toMiles(double d) { return d; }
    };

    // length of each unit in centimeters
    private static final double C0 = 1.0;
    private static final double C1 = 2.54;
    private static final double C2 = 30.48;
    private static final double C3 = 91.44;
    private static final double C4 = 100.0;
    private static final double C5 = 100000.0;
    private static final double C6 = 160934.0;

    /**
     * Upper limit passed to x after being divided by each ratio, giving a per-conversion overflow
     * bound.
     */
    static final double MAX = Double.MAX_VALUE;

    // scales d by m, clamping on overflow and rounding to four decimal places
    static double x(double d, double m, double over) {
        // For example, a value above MAX / 100 in METERS.toCentimeters returns Double.MAX_VALUE
        // instead of overflowing to infinity.
        if (d > over) return Double.MAX_VALUE;
        if (d < -over) return Double.MIN_VALUE;
        // Rounds in steps of 0.0001: YARDS.toFeet(0.33333) gives 0.99999 / 0.0001 = 9999.9, which
        // rounds to 10000, so the result is 1.0 foot.
        return (double) Math.round(d * m / 0.0001) * 0.0001;
    }

    // the methods below are overridden by every constant
    public double convert(double time, DistanceUnit sourceUnit) {
        // Calls dispatch to the constant's own body; this base body runs only for a constant that
        // lacks an override.
        throw new AbstractMethodError();
    }

    public double toCentimeters(double amount) {
        throw new AbstractMethodError();
    }

    public double toInches(double amount) {
        throw new AbstractMethodError();
    }

    public double toFeet(double amount) {
        throw new AbstractMethodError();
    }

    public double toMeters(double amount) {
        throw new AbstractMethodError();
    }

    public double toYards(double amount) {
        throw new AbstractMethodError();
    }

    public double toKilometers(double amount) {
        throw new AbstractMethodError();
    }

    public double toMiles(double amount) {
        throw new AbstractMethodError();
    }

}
