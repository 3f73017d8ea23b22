package com.garsavex.helpers;

/**
 * The kind of device the app runs on.
 */
public enum FormFactor {
    PHONE,
    TABLET,
    TV,
    WATCH,
    CAR
}
