package com.garsavex.map;

/**
 * List item shown while search results are loading.
 */
public final class MapSearchListLoadingIndicator implements MapSearchListItem {
}
