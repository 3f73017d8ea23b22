package com.garsavex.map;

/**
 * Common interface for the search list-items.
 */
public interface MapSearchListItem {}
