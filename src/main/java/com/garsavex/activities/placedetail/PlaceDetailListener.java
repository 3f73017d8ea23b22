/*
 * Each call names its item, so the host can match a late result to the page it came from.
 */
package com.garsavex.activities.placedetail;

/**
 * The host of PlaceDetailActivity's pages: a page tells it the title and colour it loaded for its
 * item, which the host shows while that item's page is the selected one.
 */
public interface PlaceDetailListener {

    void onTitleLoaded(PlaceDetailItem caller, String title);

    void onColorLoaded(PlaceDetailItem caller, int color);
}
