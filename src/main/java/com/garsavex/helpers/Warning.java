package com.garsavex.helpers;

/**
 * A one-time warning whose display UserSharedPreferences remembers by name. No caller in this
 * program names one yet.
 */
public enum Warning {
}
