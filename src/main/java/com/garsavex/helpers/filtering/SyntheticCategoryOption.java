/*
 * Synthetic category choices, currently a single value for all categories.
 */
package com.garsavex.helpers.filtering;

public enum SyntheticCategoryOption {
    ALL_CATEGORIES,
}
