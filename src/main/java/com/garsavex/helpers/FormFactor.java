/*
 * toLowerCase uses Locale.US, so the names never change with the device locale; toTitleCase keeps
 * the first letter upper case, giving for example "Tablet".
 */
package com.garsavex.helpers;

import java.util.Locale;

/**
 * The kind of device the app runs on.
 */
public enum FormFactor {
    PHONE,
    TABLET,
    TV,
    WATCH,
    CAR;

    public String toLowerCase() {
        return name().toLowerCase(Locale.US);
    }

    public String toTitleCase() {
        return name().charAt(0) + toLowerCase().substring(1);
    }
}
