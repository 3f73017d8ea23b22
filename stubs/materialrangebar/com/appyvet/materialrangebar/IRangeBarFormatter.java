// Stand-in for com.appyvet.materialrangebar.IRangeBarFormatter (Material Range Bar 1.4.x): formats a
// tick value for display.
package com.appyvet.materialrangebar;

public interface IRangeBarFormatter {
    String format(String value);
}
